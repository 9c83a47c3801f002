/*
 * Declares a handler for incoming telemetry message strings and for motion command and motion
 * start and finish events by transport id. It also gives access to the current BathTelemetry
 * readings.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.program.MotionCommand;

import java.util.Collection;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

public interface TelemetryMessageProcessor {

	void flushPositionTelemetry(Position pos);

	void processMessage(String message);

	void onMotionCommandSent(MotionCommand command);

	void onMotionStarted(int transportId);

	void onMotionFinished(int transportId);

	Collection<BathTelemetry> getTelemetry();
	
	/**
	 * Getters are public but setters are protected. Outside the package and subclasses the
	 * readings are read-only, and the Float fields may be null.
	 */
	@Getter(value = AccessLevel.PUBLIC)
	@Setter(value = AccessLevel.PROTECTED)
	class BathTelemetry {
		private int id;
		private Float temp;
		private Float voltage;
		private Float current;
	}

}
