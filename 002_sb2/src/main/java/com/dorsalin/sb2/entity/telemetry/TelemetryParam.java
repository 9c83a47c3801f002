/*
 * Persists a named telemetry parameter in telemetry_param, which TelemetryValue rows reference
 * through paramId. @DynamicUpdate makes Hibernate write only the changed columns on update.
 */
package com.dorsalin.sb2.entity.telemetry;

import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "telemetry_param")
public class TelemetryParam extends GeneratedIdEntity {
	private String name;

	public static TelemetryParam create(String name) {
		var tp = new TelemetryParam();
		tp.setName(name);
		return tp;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
