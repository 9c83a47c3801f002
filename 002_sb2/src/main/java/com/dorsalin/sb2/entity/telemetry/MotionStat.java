/*
 * Keeps running statistics for one kind of motion in the motion_stat table, described by
 * transport, start and target positions, load flag and delay. create seeds the averages from a
 * first MotionLog with zero spread. add then folds in each further log with an exponential weight,
 * updating the mean and standard deviation of both the start time and the motion time, and moves
 * lastUpdate to the log's date. The setters are protected, so outside code changes a stat only
 * through these two methods.
 */
package com.dorsalin.sb2.entity.telemetry;

import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

@Entity
@Table(name = "motion_stat")
public class MotionStat extends GeneratedIdEntity {
	/**
	 * Номер транспорта
	 */
	private int transport;
	/**
	 * Начальная позиция
	 */
	private int startPosition;
	/**
	 * Целевая позиция
	 */
	private int targetPosition;
	/**
	 * Груженый ли контейнер
	 */
	private boolean load;
	/**
	 * Задержка перед началом движения
	 */
	private int delay;
	/**
	 * Когда обновлена информация
	 */
	private Date lastUpdate;

	/**
	 * Сколько занимает время перед стартом движения
	 */
	private float avgStartTime;
	/**
	 * Weighted standard deviation of the start time around avgStartTime; it is 0 right after
	 * create.
	 */
	private float stdDevStartTime;
	/**
	 * Сколько занимает время выполнение команды
	 */
	private float avgMotionTime;
	private float stdDevMotionTime;

	public static MotionStat create(MotionLog ml) {
		var ms = new MotionStat();
		ms.setTransport(ml.getTransport());
		ms.setStartPosition(ml.getStartPosition());
		ms.setTargetPosition(ml.getTargetPosition());
		ms.setLoad(ml.isLoad());
		ms.setDelay(ml.getDelay());
		ms.setLastUpdate(ml.getDate());
		ms.setAvgStartTime(ml.getStartTime());
		ms.setStdDevStartTime(0);
		ms.setAvgMotionTime(ml.getMotionTime());
		ms.setStdDevMotionTime(0);
		return ms;
	}

	/**
	 * weight is the share given to the new log: 0 leaves every statistic unchanged, and 1 replaces
	 * each average with the new value and each deviation with its distance from the old average.
	 * The deviation is taken from the average before it is updated, so these two steps depend on
	 * their order. Example: avg 10, std 0, start time 20 and weight 0.5 give dev -10, a new avg of
	 * 15 and a std of sqrt(0·0.5 + 100·0.5) ≈ 7.07.
	 */
	public MotionStat add(MotionLog ml, float weight) {
		float dev = getAvgStartTime() - ml.getStartTime();
		setAvgStartTime(getAvgStartTime() * (1 - weight) + ml.getStartTime() * weight);
		setStdDevStartTime((float) Math.sqrt(
			getStdDevStartTime() * getStdDevStartTime() * (1 - weight) + dev * dev * weight));

		dev = getAvgMotionTime() - ml.getMotionTime();
		setAvgMotionTime(getAvgMotionTime() * (1 - weight) + ml.getMotionTime() * weight);
		setStdDevMotionTime((float) Math.sqrt(
			getStdDevMotionTime() * getStdDevMotionTime() * (1 - weight) + dev * dev * weight));

		setLastUpdate(ml.getDate());
		return this;
	}

	public int getTransport() {
		return transport;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public int getTargetPosition() {
		return targetPosition;
	}

	public boolean isLoad() {
		return load;
	}

	public int getDelay() {
		return delay;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public float getAvgStartTime() {
		return avgStartTime;
	}

	public float getStdDevStartTime() {
		return stdDevStartTime;
	}

	public float getAvgMotionTime() {
		return avgMotionTime;
	}

	public float getStdDevMotionTime() {
		return stdDevMotionTime;
	}

	protected void setTransport(int transport) {
		this.transport = transport;
	}

	protected void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	protected void setTargetPosition(int targetPosition) {
		this.targetPosition = targetPosition;
	}

	protected void setLoad(boolean load) {
		this.load = load;
	}

	protected void setDelay(int delay) {
		this.delay = delay;
	}

	protected void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	protected void setAvgStartTime(float avgStartTime) {
		this.avgStartTime = avgStartTime;
	}

	protected void setStdDevStartTime(float stdDevStartTime) {
		this.stdDevStartTime = stdDevStartTime;
	}

	protected void setAvgMotionTime(float avgMotionTime) {
		this.avgMotionTime = avgMotionTime;
	}

	protected void setStdDevMotionTime(float stdDevMotionTime) {
		this.stdDevMotionTime = stdDevMotionTime;
	}
}
