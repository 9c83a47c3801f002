/*
 * Base for sources of transport motion timing. Subclasses supply transport types, per-Key
 * durations, reservation building and lock zones, while the shared methods time MotionCommands and
 * write their transport, space and position reservations into a ResourceReservationMap. Key
 * gathers the fields that identify a motion, so planned commands, motion logs and statistics built
 * from the same values compare equal as records. The three-command makeReservations chains a take,
 * a move and a put back to back and reserves them as one transport job.
 */
package com.dorsalin.sb2.pg;

import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.telemetry.MotionLog;
import com.dorsalin.sb2.entity.telemetry.MotionStat;

public abstract class MotionDataProvider {

	public static record Key(int transport, int startPosition, int targetPosition, int delay, boolean load) {
		public Key(MotionCommand mc) {
			this(mc.getTransport(), mc.getStartPosition(), mc.getTargetPosition(), mc.getDelay(), mc.isLoad());
		}
		public Key(MotionLog ml) {
			this(ml.getTransport(), ml.getStartPosition(), ml.getTargetPosition(), ml.getDelay(), ml.isLoad());
		}
		public Key(MotionStat ms) {
			this(ms.getTransport(), ms.getStartPosition(), ms.getTargetPosition(), ms.getDelay(), ms.isLoad());
		}
		/**
		 * A Key with different start and target is a move; with equal positions the load flag
		 * tells a take (true) from a put (false).
		 */
		public boolean isMotion() {
			return startPosition != targetPosition;
		}
		public boolean isTake() {
			return startPosition == targetPosition && load;
		}
		public boolean isPut() {
			return startPosition == targetPosition && !load;
		}
	}
	
	public abstract Transport.Type getType(int transport);
	public abstract int getTime(Key key);
	public abstract int makeReservations(MotionCommand mcMove, ResourceReservationMap rrm);
	public abstract int getAoLockZone(int position);
	
	public void reloadConfig() {}

	public int getTime(MotionCommand cmd) {
		return getTime(new Key(cmd));
	}
	
	public void reserve(MotionCommand cmd, Transport.Type transportType, ResourceReservationMap rrm) {
		int time = (int)cmd.getProcessTime();
		long startTime = cmd.getStartTime().getTime();
		rrm.addTransportReservation(cmd.getTransport(), startTime, time);
		if (cmd.isMotionCommand()) {
			//#move
			if (transportType == Transport.Type.AO) {
				rrm.addSpaceReservations(cmd.getStartPosition(), cmd.getTargetPosition(), startTime, time);
			} else {
				rrm.addSpaceReservation(cmd.getStartPosition(), startTime, time);
				rrm.addSpaceReservation(cmd.getTargetPosition(), startTime, time);
				rrm.addPositionReservation(cmd.getStartPosition(), startTime, time);
				rrm.addPositionReservation(cmd.getTargetPosition(), startTime, time);
			}
		} else {
			//#take/put
			rrm.addSpaceReservation(cmd.getStartPosition(), startTime, time);
			rrm.addPositionReservation(cmd.getStartPosition(), startTime, time);
		}
	}
	
	protected int makeReservations(MotionCommand cmd, Transport.Type type, ResourceReservationMap rrm) {
		// Set motion time
		int time = getTime(cmd);
		cmd.updateProcessTime(time);
		reserve(cmd, type, rrm);
		return time;
	}

	public int makeReservations(MotionCommand mcTake, MotionCommand mcMove, MotionCommand mcPut, ResourceReservationMap rrm) {
		// Take
		int time = getTime(mcTake);
		mcTake.updateProcessTime(time);
		// Move
		mcMove.setStartTime(mcTake.getFinishTime());
		time = getTime(mcMove);
		mcMove.updateProcessTime(time);
		// Put
		mcPut.setStartTime(mcMove.getFinishTime());
		time = getTime(mcPut);
		mcPut.updateProcessTime(time);
		// Reservations
		rrm.addPositionReservation(mcTake.getStartPosition(), mcTake.getStartTime().getTime(), (int)mcTake.getProcessTime());
		// The transport is held for the summed duration: take 500, move 3000 and put 400 reserve
		// it for 3900 from the take's start, the same total this method returns.
		rrm.addTransportReservation(mcTake.getTransport(), mcTake.getStartTime().getTime(),
				(int)(mcTake.getProcessTime() + mcMove.getProcessTime() + mcPut.getProcessTime()));
		rrm.addSpaceReservations(mcMove.getStartPosition(), mcMove.getTargetPosition(), mcMove.getStartTime().getTime(), (int)mcMove.getProcessTime());
		rrm.addPositionReservation(mcPut.getStartPosition(), mcPut.getStartTime().getTime(), (int)mcPut.getProcessTime());
		return (int)(mcTake.getProcessTime() + mcMove.getProcessTime() + mcPut.getProcessTime());
	}

}
