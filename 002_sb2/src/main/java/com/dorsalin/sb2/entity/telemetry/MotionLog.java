/*
 * Persists one executed motion of a transport as a row of motion_log. The create factory copies
 * the motion parameters from a MotionCommand and stamps the date the command was received. The
 * measured start and motion times are not part of the command, so they stay 0 until setStartTime
 * and setMotionTime are called. MotionStat.create and MotionStat.add read these logs to build
 * running statistics for a motion.
 */
package com.dorsalin.sb2.entity.telemetry;

import com.dorsalin.sb2.entity.GeneratedIdEntity;
import com.dorsalin.sb2.entity.program.MotionCommand;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

@Entity
@Table(name = "motion_log")
public class MotionLog extends GeneratedIdEntity {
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
	 * Когда получена команда
	 */
	private Date date;
	/**
	 * Время запуска команды
	 */
	private int startTime;
	/**
	 * Время выполнения команды
	 */
	private int motionTime;

	/**
	 * Copies the transport, start and target positions, load flag and delay from the command; mc
	 * must be non-null because each of its getters is called.
	 */
	public static MotionLog create(MotionCommand mc, Date date) {
		var ml = new MotionLog();
		ml.setTransport(mc.getTransport());
		ml.setStartPosition(mc.getStartPosition());
		ml.setTargetPosition(mc.getTargetPosition());
		ml.setLoad(mc.isLoad());
		ml.setDelay(mc.getDelay());
		ml.setDate(date);
		return ml;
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

	public Date getDate() {
		return date;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getMotionTime() {
		return motionTime;
	}

	public void setTransport(int transport) {
		this.transport = transport;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public void setTargetPosition(int targetPosition) {
		this.targetPosition = targetPosition;
	}

	public void setLoad(boolean load) {
		this.load = load;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Measured after the command runs; MotionStat reads this value, so a log whose time was never
	 * set contributes 0 to the average.
	 */
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public void setMotionTime(int motionTime) {
		this.motionTime = motionTime;
	}
}
