/*
 * Persists one timestamped float reading of a TelemetryParam in telemetry_value, linked
 * many-to-one through the paramId column. Because of @DynamicUpdate, Hibernate's UPDATE statements
 * include only the columns that changed.
 */
package com.dorsalin.sb2.entity.telemetry;

import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "telemetry_value")
public class TelemetryValue extends GeneratedIdEntity {
	@ManyToOne
	@JoinColumn(name = "paramId")
	private TelemetryParam param;
	private Date date;
	private float value;

	/**
	 * The arguments come as param, value, date, unlike the field order param, date, value, so call
	 * sites pass the float before the date.
	 */
	public static TelemetryValue create(TelemetryParam param, float val, Date date) {
		var tv = new TelemetryValue();
		tv.setParam(param);
		tv.setDate(date);
		tv.setValue(val);
		return tv;
	}

	public TelemetryParam getParam() {
		return param;
	}

	public Date getDate() {
		return date;
	}

	public float getValue() {
		return value;
	}

	public void setParam(TelemetryParam param) {
		this.param = param;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
