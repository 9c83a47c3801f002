/*
 * Validates a generated program by replaying all container commands in start-time order. It checks
 * each container's own ordering and tracks where every transport stands and whether it carries a
 * load. Each command's reservations are built in a fresh map, which must not collide with the
 * reservations already accepted before it is merged into the program-wide map. Any violation stops
 * the check with an exception naming the offending command or resource.
 */
package com.dorsalin.sb2.pg;

import com.dorsalin.sb2.entity.program.Command;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.error.BusinessLogicException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProgramChecker {
	/**
	 * Equal start times pass; only a command starting strictly earlier than its predecessor fails.
	 */
	protected void checkStartCommandSequence(List<Command> commands) {
		Date date = null;
		for (Command c: commands) {
			if (date != null && date.after(c.getStartTime())) {
				throw new RuntimeException("Incorrect command sequence");
			}
			date = c.getStartTime();
		}
	}

	public void checkProgram(ProgramGeneratorResponse pgr, Map<Integer, Integer> transportPositions) {
		List<Command> commands = new ArrayList<>();
		pgr.getContainerCommands().forEach(p -> commands.addAll(p.getCommands()));
		
		log.info("Checking {} programs with {} commands", pgr.getContainerCommands().size(), commands.size());
		
		
		// First check the order of container commands
		for (ProgramGeneratorResponse.ContainerCommands cc: pgr.getContainerCommands()) {
			checkStartCommandSequence(cc.getCommands());
		}
		
		// Sort by start time
		commands.sort((c1, c2) -> Long.compare(c1.getStartTime().getTime(), c2.getStartTime().getTime()));
		
		log.info("Commands sequence: {}", commands);
		// Copied so the caller's starting positions stay unchanged while the replay moves
		// transports.
		Map<Integer, Integer> tp = new HashMap<>(transportPositions);
		Map<Integer, Boolean> loadOnTransports = new HashMap<>();
		// Check container sequences
		ResourceReservationMap rrmProgram = new ResourceReservationMap();
		for (Command c: commands) {
			ResourceReservationMap rrm = new ResourceReservationMap();
			if (c instanceof MotionCommand mc) {
				// A motion must start at the transport's current position, after which the
				// transport stands at the motion's target.
				if (tp.get(mc.getTransport()) != mc.getStartPosition())
					throw new BusinessLogicException("Wrong motion start position "+ mc.getStartPosition() + " for transport "+ mc.getTransport() + "; current position " + tp.get(mc.getTransport()) + " at " + mc.getStartTime().getTime());
				tp.put(mc.getTransport(), mc.getTargetPosition());
				rrm.addTransportReservation(mc.getTransport(), mc.getStartTime().getTime(), (int)mc.getProcessTime());
				if (!mc.isMotionCommand()) {
					rrm.addPositionReservation(mc.getStartPosition(), mc.getStartTime().getTime(), (int)mc.getProcessTime());
					rrm.addSpaceReservation(mc.getStartPosition(), mc.getStartTime().getTime(), (int)mc.getProcessTime());
					// Takes and puts must alternate per transport, starting unloaded: a first take
					// (load true) passes, while a put first or two takes in a row fail.
					if (loadOnTransports.getOrDefault(mc.getTransport(), false) == mc.isLoad()) {
						throw new BusinessLogicException("Loading sequence failed on command "+ mc);
					}
					loadOnTransports.put(mc.getTransport(), mc.isLoad());
				}
			} else
			if (c instanceof ProcessCommand pc) {
				rrm.addPositionReservation(pc.getPosition(), pc.getStartTime().getTime(), (int)pc.getProcessTime());
			}
			// Only collisions with earlier accepted commands are found, since the current
			// command's map is merged only after this check.
			ResourceReservationMap.Collision col = ResourceReservationMap.findCollision(rrmProgram, rrm);
			if (col.getType() != ResourceReservationMap.CollisionType.noCollision) {
				throw new BusinessLogicException("Resource "+ col.getType() + " " + col.getVal() + " collision found: " + col.getOwner1() + " and " + col.getOwner2() + " at " + col.getTime());
			}
			rrmProgram.add(rrm);
		}
		
	}
}
