/*
 * Builds a timed command program for several containers at once. Each container's process graph is
 * expanded into every root-to-leaf path, and only the paths with the fewest AO interceptions are
 * kept. The search then tries every combination of one path per container. For each combination,
 * initWay lays the steps out on a timeline with resource reservations. alignParallelWays then
 * finds collisions between steps and with the request's base reservations. It settles them by
 * lengthening earlier process times (shiftWay) or by resetting a way (resolveLock), and then adds
 * service motions. The lowest-scoring combination that aligns becomes the response through
 * createResponse, and ProcessContext carries the score bound, timeout and lock-attempt count
 * through the search.
 */
package com.dorsalin.sb2.pg;

import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.device.Transport.Type;
import com.dorsalin.sb2.entity.program.CheckDestinationCommand;
import com.dorsalin.sb2.entity.program.Command;
import com.dorsalin.sb2.entity.program.ContainerProcessGraph;
import com.dorsalin.sb2.entity.program.ContainerProcessGraphNode;
import com.dorsalin.sb2.entity.program.DestinationNotifyCommand;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.pg.ContainerProcessWay.StepCommands;
import com.dorsalin.sb2.pg.ResourceReservationMap.Collision;
import com.dorsalin.sb2.pg.ResourceReservationMap.CollisionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalProgramGenerator implements ProgramGenerator {

	private static final Logger log = LoggerFactory.getLogger(LocalProgramGenerator.class);
	
	/**
	 * Must be set before generate runs. It supplies transport types, motion durations, reservation
	 * building and AO lock zones.
	 */
	private MotionDataProvider motionDataProvider;
	/**
	 * Supplies the time quantum for collision shifts and the destination-notify and
	 * check-destination deltas, which are read in seconds and multiplied by 1000.
	 */
	private Properties properties = new Properties();
	
	/**
	 * Holds one candidate way per graph, in request order, with the index each was taken from. The
	 * score is filled in only when alignment succeeds.
	 */
	private static class ParallelWays {
		List<ContainerProcessWay> ways;
		List<Integer> wayIndexes;
		float score;
	}
	
	/**
	 * Depth-first expansion: a node with null next steps ends a path and the way is stored.
	 * Otherwise each successor continues on its own clone of the way so far. For example, root A
	 * with successors B and C, both leaves, yields the two ways A-B and A-C.
	 */
	private void addWays(ContainerProcessGraphNode node, ContainerProcessWay way, List<ContainerProcessWay> result) {
		way.addStep(node);
		if (node.getNextSteps() == null) {
			result.add(way);
			return;
		}
		for (int i = 0; i < node.getNextSteps().length; i++) {
			ContainerProcessGraphNode nn = node.getNextSteps()[i];
			ContainerProcessWay w = way.clone();
			addWays(nn, w, result);
		}
	}
	
	/**
	 * Rebuilds a way's timeline from the graph start date, replacing every step's process command,
	 * reservations and motions. The first skipProcessTimeResetSteps steps keep the process time of
	 * their existing process command, so those steps must already have one; all later steps fall
	 * back to the node minimum.
	 */
	private void initWay(ContainerProcessGraph graph, ContainerProcessWay way, int skipProcessTimeResetSteps) {
		long time = graph.getStartDate().getTime();
		way.setRrm(new ResourceReservationMap());
		int prevPosition = 0;
		Integer prevTransfer = null;
		// The score is the graph's fixed addition, plus each node's fixed addition, plus a penalty
		// for process time kept above the minimum.
		float score = graph.getScoreFixAddition();
		ContainerProcessWay.StepCommands prevStepCommands = null;
		int step = 0;
		for (ContainerProcessWay.StepCommands sc : way.getSteps()) {
			int processTime = sc.getNode().getMinProcessTime();
			// Post-increment compares before counting, so a skip value of 2 keeps the process
			// times of steps 0 and 1.
			if (skipProcessTimeResetSteps > step++) {
				processTime = (int)sc.getProcessCommand().getProcessTime();
				// With 5000 ms kept, a 3000 ms minimum and a time factor of 2, the score grows by
				// 2000 * 0.001 * 2 = 4.
				score += (processTime-sc.getNode().getMinProcessTime()) * 0.001*sc.getNode().getScoreTimeFactor();
			}
			int position = sc.getNode().getPosition();
			// Each step gets its own map owned by the container id, so a collision can report
			// which container it belongs to.
			ResourceReservationMap rrm = new ResourceReservationMap(graph.getContainerId());

			sc.setRrm(rrm);
			sc.setWay(way);
			// Clears motions from any earlier pass; serve commands are rebuilt later by
			// createServiceMotions.
			sc.setMotionCommands(null);
			sc.setServeCommands(null);
			score += sc.getNode().getScoreFixAddition();

			Integer transfer = null;
			// A prevPosition of 0 means there is no previous step, so the first step and steps
			// that stay in place get no motion.
			if (prevPosition>0 && prevPosition != position) {
				sc.setMotionCommands(new ArrayList<>());
				// An AO transport carries the container itself with take, loaded move and put. The
				// timeline advances by the duration makeReservations returns.
				if (motionDataProvider.getType(sc.getNode().getTransport()) == Transport.Type.AO) {
					MotionCommand mcTake = MotionCommand.createTakeCommand(time, prevPosition, sc.getNode().getTransport(), sc.getNode().getRunoffTime());
					MotionCommand mcMoveLoad = MotionCommand.create(time, prevPosition, position, sc.getNode().getTransport(), true);
					MotionCommand mcPut = MotionCommand.createPutCommand(time, position, sc.getNode().getTransport());
					time += motionDataProvider.makeReservations(mcTake, mcMoveLoad, mcPut, rrm);
					sc.getMotionCommands().add(mcTake);
					sc.getMotionCommands().add(mcMoveLoad);
					sc.getMotionCommands().add(mcPut);
				} else {
					// Any other transport is a transfer with a single loaded move. The previous
					// step learns which transport follows it and gives up its space reservation at
					// the old position. prevStepCommands is non-null here because prevPosition is
					// positive only after a first step.
					sc.setTransfer(true);
					transfer = sc.getNode().getTransport();
					MotionCommand mcMoveLoad = MotionCommand.create(time, prevPosition, position, sc.getNode().getTransport(), true);
					time += motionDataProvider.makeReservations(mcMoveLoad, rrm);
					sc.getMotionCommands().add(mcMoveLoad);
					prevStepCommands.setNextTransfer(sc.getNode().getTransport());
					prevStepCommands.getRrm().getSpace().remove(prevPosition);
				}
			}
			
			sc.setPrevPosition(prevPosition);
			// Records the transfer transport that brought the container into the previous step, or
			// null if that step was not reached by transfer.
			sc.setPrevTransfer(prevTransfer);
			sc.setProcessCommand(ProcessCommand.create(position));
			sc.getProcessCommand().setStartTime(new Date(time));
			sc.getProcessCommand().updateProcessTime(processTime);
			sc.getProcessCommand().setPaIndex(sc.getNode().getPaIndex());
			
			// The position stays reserved for the whole process time. Adding processTime to time
			// afterwards makes the next step's motions start when this step ends.
			rrm.addPositionReservation(position, time, processTime);
			
			prevPosition = position;
			prevTransfer = transfer;
			prevStepCommands = sc;
			time += processTime;
		}
		way.setScore(score);
	}
	
	/**
	 * The graph itself is the root node of every way. After expansion, a step is marked as an AO
	 * interception when its AO transport differs from the AO transport of the step right before
	 * it. A step with a non-AO or null transport resets the comparison.
	 */
	private List<ContainerProcessWay> createProcessWays(ContainerProcessGraph graph) {
		List<ContainerProcessWay> result = new ArrayList<>();
		ContainerProcessWay way = new ContainerProcessWay(graph.getContainerId());
		way.setSteps(new ArrayList<>());
		way.setRrm(new ResourceReservationMap());
		
		addWays(graph, way, result);
		
		for (ContainerProcessWay w : result) {
			Integer prevAO = null;
			for (ContainerProcessWay.StepCommands sc : w.getSteps()) {
				Integer tId = sc.getNode().getTransport();
				Integer ao = null;			
				if (tId != null && motionDataProvider.getType(tId) == Transport.Type.AO) {
					ao = tId;
					if (prevAO != null && !ao.equals(prevAO)) {
						sc.setAoInterception(true);
					}
				}
				prevAO = ao;
			}
			w.setAoInterceptions((int)w.getSteps().stream().filter(sc -> sc.isAoInterception()).count());
		}
		
		// Keeps only the ways with the smallest interception count; counts of 0, 1 and 0 leave the
		// first and third ways.
		int minInterceptions = result.stream().map(w -> w.getAoInterceptions()).min(Integer::compare).get();
		result.removeIf(w -> w.getAoInterceptions()>minInterceptions);
		return result;
	}

	/**
	 * Gathers the process, motion and serve commands of every step, sorts them by time and formats
	 * them relative to startDate.
	 */
	private void logWay(ContainerProcessWay w, StringBuilder sb, Date startDate) {
		sb.append(w.getContainerId()).append(": ");
		List<Command> commands = new ArrayList<>();
		for (ContainerProcessWay.StepCommands step : w.getSteps()) {
			commands.add(step.getProcessCommand());
			if (step.getMotionCommands() != null) {
				commands.addAll(step.getMotionCommands());
			}
			if (step.getServeCommands() != null) {
				commands.addAll(step.getServeCommands());
			}
		}
		Collections.sort(commands, Command.timeComparator);
		sb.append(Command.logCommandsSequence(commands, startDate));
	}	
	
	private void logWay(ContainerProcessWay w, Date startDate) {
		// Skips building the string when trace output is off.
		if (!log.isTraceEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		logWay(w, sb, startDate);
		log.trace(sb.toString());
	}
	
	/**
	 * minScore is the best total score found so far and also bounds later alignments. timeout is
	 * an absolute epoch time in milliseconds. lockResolvingAttempts counts resolveLock calls for
	 * the current combination.
	 */
	private static class ProcessContext {
		private Float minScore;
		private Long timeout;
		private int lockResolvingAttempts;
		
		boolean isTimeout() {
			// A null timeout means there is no time limit.
			return timeout != null && System.currentTimeMillis()>=timeout;
		}
		
		void nextParallelWays() {
			lockResolvingAttempts = 0;
		}
	}
	
	/**
	 * Walks backward from stepIndex, letting each step absorb up to its max process time minus its
	 * current process time. way.shift is applied at that step's start time. For example, 3000 ms
	 * with 1000 ms of slack at step 2 and 5000 ms at step 1 shifts 1000 ms, then 2000 ms, and
	 * returns true. When the slack runs out it returns false, and the shifts already made stay
	 * applied.
	 */
	protected boolean shiftWay(int sumLength, int stepIndex, ContainerProcessWay way) {
		log.info("Shifthing way for container {} by {} ms from step index {}", way.getContainerId(), sumLength, stepIndex);
		for (int i = stepIndex; i>=0; i--) {
			ContainerProcessWay.StepCommands step = way.getSteps().get(i);
			int shift = (int)(step.getNode().getMaxProcessTime()-step.getProcessCommand().getProcessTime());
			shift = Math.min(sumLength, shift);
			if (shift>0) {
				long time = step.getProcessCommand().getStartTime().getTime(); 
				log.trace("Shifthing way for container {} by {} ms from {} (step {})", way.getContainerId(), shift, time, i);
				way.shift(time, shift);
				sumLength -= shift;
				if (sumLength == 0) {
					return true;
				}
			}
		}
		log.info("Shifting way for container {} failed", way.getContainerId());
		return false;
	}

	protected boolean shiftWay(Collision col, ContainerProcessWay way) {
		int timeQuantum = properties.getTimeQuantum();
		// Rounds the collision length up to the next multiple of the quantum, always strictly more
		// than the length. With a quantum of 1000, a length of 2500 gives 3000 and a length of
		// 3000 gives 4000.
		int timeShift = (int)(col.getLength()-col.getLength()%timeQuantum + timeQuantum);
		int si = way.getStep(col);
		// Shifting starts at the step before the collided one; a collision in step 0 is treated as
		// step 1, so step 0 absorbs it.
		if (si == 0) {
			si = 1;
		}
		log.info("Shifthing way for container {} by {} ms from {} (steps before {})", way.getContainerId(), timeShift, col.getTime(), si);
		return shiftWay(timeShift, si-1, way);
	}

	protected boolean increaseProcessTimeForInterception(int step, ContainerProcessWay way) {
		return false;
	}


	/**
	 * An AO transport and the span of positions it blocks, from its position up to that position
	 * plus its lock zone.
	 */
	static record TransportPosition(int id, int posFrom, int posTo) {
		
	}
	
	private TransportPosition getTransportPosition(int id, int position) {
		return new TransportPosition(id, position, position + motionDataProvider.getAoLockZone(position));
	}
	
	/**
	 * For each AO move, taken in time order, finds every other AO transport whose blocked span
	 * overlaps the move's span. The move's span runs from its lower position to its upper position
	 * plus the lock zone. Each such transport gets an empty move out of the way, with transport
	 * and space reservations. Returns null for an empty list and otherwise a possibly empty list.
	 */
	protected List<MotionCommand> createAoShiftCommands(StepCommands sc, List<MotionCommand> aoMotions, Map<Integer, Integer> transportPositions, ResourceReservationMap rrm) {
		if (aoMotions.size() == 0) {
			return null;
		}
		List<TransportPosition> tPositions = new ArrayList<>(transportPositions.size());
		List<MotionCommand> result = new ArrayList<>();
		
		for (MotionCommand mc : aoMotions) {
			
			tPositions.clear();
			// Spans are recomputed for each move because the position map is updated as transports
			// are moved aside.
			for (Map.Entry<Integer, Integer> tpos : transportPositions.entrySet()) {
				if (motionDataProvider.getType(tpos.getKey()) != Type.AO) {
					continue;
				}
				tPositions.add(getTransportPosition(tpos.getKey(), tpos.getValue()));
			}
			
			int minMotionPos = Math.min(mc.getStartPosition(), mc.getTargetPosition());
			int maxMotionPos = Math.max(mc.getStartPosition(), mc.getTargetPosition());
			maxMotionPos += motionDataProvider.getAoLockZone(maxMotionPos);
			for (TransportPosition tp : tPositions) {
				if (tp.id() == mc.getTransport()) {
					continue;
				}
				
				// Two spans are disjoint when the smaller end lies below the larger start. Spans
				// 10..14 and 3..8 give 8 < 10, so they are skipped.
				if (Math.min(tp.posTo(), maxMotionPos)<Math.max(tp.posFrom(), minMotionPos)) {
					continue;
				}
				
				int targetPosition;

				int lockSpaceFrom;				
				
				// A transport above the move's start goes to one past the move's locked upper end.
				// Otherwise it goes below the move's lower position.
				if (transportPositions.get(tp.id()) > mc.getStartPosition()) {
					targetPosition = maxMotionPos + 1;
					lockSpaceFrom = Math.max(mc.getStartPosition(), mc.getTargetPosition())+1;
				} else {
					lockSpaceFrom = minMotionPos-1;
					targetPosition = lockSpaceFrom;
					// Lowers the target until its lock zone no longer reaches lockSpaceFrom, or
					// until it reaches 0. With a lower position of 10 and a lock zone of 2
					// everywhere, 9 and 8 are rejected and 7 is chosen, since 7 + 2 = 9 is not
					// above 9.
					while (true) {
						if (targetPosition<=0) {
							break;
						}
						int lockedTo = targetPosition + motionDataProvider.getAoLockZone(targetPosition);
						if (lockedTo>lockSpaceFrom) {
							targetPosition--;
						} else {
							break;
						}
					}
				}
				
				// The shift starts at the AO move's finish time and is then moved back by its own
				// duration.
				MotionCommand shiftCommand = MotionCommand.create(mc.getFinishTime().getTime(), 
						transportPositions.get(tp.id()), targetPosition, tp.id(), 
						false);
				shiftCommand.updateProcessTime(motionDataProvider.getTime(shiftCommand));
				shiftCommand.shift((int)-shiftCommand.getProcessTime());
				rrm.addTransportReservation(tp.id(), shiftCommand.getStartTime().getTime(), (int)shiftCommand.getProcessTime());
				rrm.addSpaceReservations(lockSpaceFrom, targetPosition, shiftCommand.getStartTime().getTime(), (int)shiftCommand.getProcessTime());
				result.add(shiftCommand);
				// The shared map is updated so later moves and later steps see where this
				// transport now stands.
				transportPositions.put(shiftCommand.getTransport(), shiftCommand.getTargetPosition());
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a step's serve commands and their reservations in a fresh map with the same owner.
	 * transportPositions is read and changed, so steps must be passed in process start order with
	 * one shared map. Each transport the step uses must already be present in that map.
	 */
	protected void createServiceMotions(StepCommands sc, Map<Integer, Integer> transportPositions) {
		ResourceReservationMap rrm = new ResourceReservationMap(sc.getRrm().getOwner());
		List<MotionCommand> motionCommands = new ArrayList<>();
		if (sc.getMotionCommands()!=null && sc.getMotionCommands().size()>0) {
			int transport = sc.getMotionCommands().get(0).getTransport();
			int startMotionPosition = sc.getMotionCommands().get(0).getStartPosition();
			// The Integer from the map is unboxed for this comparison. The empty approach move
			// ends where the step's first motion starts, being moved back by its own duration.
			if (transportPositions.get(transport)!=startMotionPosition) {
				MotionCommand mcService = MotionCommand.create(sc.getMotionCommands().get(0).getStartTime().getTime(),
						transportPositions.get(transport), startMotionPosition, 
						transport, false);
				int motionTime = motionDataProvider.getTime(mcService);
				mcService.shift(-motionTime);
				// For an AO interception, only the transport is reserved, directly, instead of
				// going through makeReservations.
				if (sc.isAoInterception()) {
					int time = motionDataProvider.getTime(mcService);
					mcService.updateProcessTime(time);
					rrm.addTransportReservation(mcService.getTransport(), mcService.getStartTime().getTime(), time);
				} else {
					motionDataProvider.makeReservations(mcService, rrm);
				}
				motionCommands.add(mcService);
			}
			// After the step's own motions, the carrying transport is tracked at the step's
			// process position.
			transportPositions.put(transport, sc.getProcessCommand().getPosition());
		}		
		
		// When the next step is a transfer, this step's motions must include a move and a put, as
		// the AO branch of initWay creates.
		if (sc.getNextTransfer()!=null) {
			MotionCommand motionCommand = sc.getMotionCommands().stream().filter(mc -> mc.isMotionCommand()).findAny().get();
			MotionCommand putCommand = sc.getMotionCommands().stream().filter(mc -> mc.isPutCommand()).findAny().get();
			// The carrying transport backs off one position toward where it came from; a move from
			// 5 to 9 backs off to 8.
			int goAwayTarget = motionCommand.getTargetPosition()+(motionCommand.getStartPosition()<motionCommand.getTargetPosition()?-1:1);
			MotionCommand mcGoAway = MotionCommand.create(putCommand.getFinishTime().getTime(), 
					putCommand.getStartPosition(), goAwayTarget, 
					motionCommand.getTransport(), false);
			int goAwayTime = motionDataProvider.makeReservations(mcGoAway, rrm);
			rrm.getSpace().remove(sc.getNode().getPosition());
			if (transportPositions.get(sc.getNextTransfer())!=sc.getNode().getPosition()) {
				MotionCommand mcService = MotionCommand.create(putCommand.getStartTime().getTime(),
						transportPositions.get(sc.getNextTransfer()), sc.getNode().getPosition(), 
						sc.getNextTransfer(), false);
				int motionTime = motionDataProvider.getTime(mcService);
				// The transfer transport must arrive before the put starts, earlier by both its
				// own travel and the back-off time.
				mcService.shift(-motionTime-goAwayTime);
				motionDataProvider.makeReservations(mcService, rrm);
				motionCommands.add(mcService);				
				transportPositions.put(mcService.getTransport(), sc.getProcessCommand().getPosition());
			}
			motionCommands.add(mcGoAway);
			transportPositions.put(mcGoAway.getTransport(), mcGoAway.getTargetPosition());
		}
		
		if (sc.getNode().getTransport()!=null && sc.getMotionCommands()!=null &&
				motionDataProvider.getType(sc.getNode().getTransport())==Type.AO) {
			// Only AO move commands, from the step's motions and the serve motions built so far,
			// are checked for clearance, in time order.
			List<MotionCommand> aoMotions = new ArrayList<>(sc.getMotionCommands());
			aoMotions.addAll(motionCommands);
			aoMotions.removeIf(mc -> !mc.isMotionCommand() || motionDataProvider.getType(mc.getTransport())!=Type.AO);
			aoMotions.sort(Command.timeComparator);
			List<MotionCommand> shiftCommands = createAoShiftCommands(sc, aoMotions, transportPositions, rrm);
			if (shiftCommands!=null && shiftCommands.size()>0) {
				motionCommands.addAll(shiftCommands);
				motionCommands.sort(Command.timeComparator);
			}
		}
		
		if (sc.getPrevTransfer()!=null) {			
			// When the previous step was entered by transfer, its position's space is not held by
			// this step's service reservations.
			rrm.getSpace().remove(sc.getPrevPosition());
		}
		
		// Null rather than an empty list when nothing was added.
		sc.setServeCommands(motionCommands.size()>0?motionCommands:null);
		sc.setRrmService(rrm);
	}
	
	/**
	 * Two collisions with the same position, type, value, length and owners get the same key.
	 * Meeting a key twice shows that shifting is going in circles.
	 */
	private String getCollisionId(Collision col, StepCommands sc) {
		return sc.getProcessCommand().getPosition() + "-" + 
			    col.getType() + "-" + col.getVal() + "-" + col.getLength() + "-" + 
			    col.getOwner1() + "-" + col.getOwner2(); 
	}
	
	/**
	 * Breaks a repeated collision by resetting one of the two containers' ways and stretching it
	 * again. Both owners must be present and different. The post-increment test allows 21 attempts
	 * per combination, counting 0 through 20.
	 */
	private boolean resolveLock(ParallelWays pw, Collision col, ProcessContext context) {
		if (col.getOwner1() == null || col.getOwner2() == null || col.getOwner1().equals(col.getOwner2())) {
			log.info("Cannot resolve lock: owner1 {} and owner2 {}", col.getOwner1(), col.getOwner2());
			return false;
		} 
		if (context.lockResolvingAttempts++>20) {
			log.info("Lock resolving attempts exceeded");
			return false;
		}		
		
		ContainerProcessWay way = null;
		ContainerProcessWay fixedWay = null;
		// Scans from the last way backward. The first owner found is reshifted, and an earlier
		// second owner, if any, is fully reset.
		for (int i = pw.ways.size()-1 ; i>=0; i--) {
			if (Objects.equals(pw.ways.get(i).getContainerId(), col.getOwner1()) ||
				Objects.equals(pw.ways.get(i).getContainerId(), col.getOwner2())) {
				if (way!=null) {
					fixedWay = pw.ways.get(i);
					break;
				}
				way = pw.ways.get(i);
			}
		}
		if (way ==null) {
			log.info("Lock resolving failed");
			return false;
		}
		
		// The shift is the collision length, raised to at least 10000 ms, plus the extra process
		// time already given to steps starting before the collision. The first step is always
		// counted.
		int sumShift = (int)col.getLength();
		if (sumShift<10000) {
			sumShift = 10000;
		}
		float minTimeFactor = way.getSteps().get(0).getNode().getScoreTimeFactor();
		int bestShiftStepIndex = 0;
		for (int i = 0; i<way.getSteps().size(); i++) {
			ContainerProcessWay.StepCommands sc = way.getSteps().get(i);
			if (i>0) {
				if (sc.getProcessCommand().getStartTime().getTime()>=col.getTime()) {
					break;
				}
			}			
			sumShift += sc.getProcessCommand().getProcessTime() - sc.getNode().getMinProcessTime(); 
			// The strict comparison picks the earliest step with the lowest time factor, so the
			// cheapest step in score terms takes the shift.
			if (sc.getNode().getScoreTimeFactor()<minTimeFactor) {
				minTimeFactor = sc.getNode().getScoreTimeFactor();
				bestShiftStepIndex = i;
			}
		}
		
		log.info("Trying to resolve lock by shifting way for container {}, sum shift length {}", way.getContainerId(), sumShift);
		
		// The first step's node is the graph root, because addWays starts from the graph. Process
		// times before bestShiftStepIndex are kept and the rest go back to their minimums.
		initWay((ContainerProcessGraph)way.getSteps().get(0).getNode(), way, bestShiftStepIndex);
		if (fixedWay!=null) {
			initWay((ContainerProcessGraph)fixedWay.getSteps().get(0).getNode(), fixedWay, 0);
		}
		
		return shiftWay(sumShift, bestShiftStepIndex, way);
	}
	
	/**
	 * Loops until both phases pass without a collision. Phase one checks each step's reservations
	 * against the base reservations and all earlier steps. Phase two adds service motions in
	 * global start order. Any collision shifts a way and restarts from a fresh clone of the base
	 * map.
	 */
	protected boolean alignParallelWays(ParallelWays pw, ProgramGeneratorRequest task, ProcessContext context) {
		log.info("Trying to align parallel ways {}", pw.wayIndexes);
		ResourceReservationMap rrm;
		Collision col = null;
		List<StepCommands> steps = new ArrayList<>();
		Set<String> collisions = new HashSet<>();
		
		for (ContainerProcessWay w : pw.ways) {
			logWay(w, task.getDate());
			steps.addAll(w.getSteps());
		}
		
		while (true) {
			if (context.minScore!=null) {
				double sumScore = pw.ways.stream().map(w -> w.getScore()).collect(Collectors.summarizingDouble(f -> f)).getSum();
				// Stops early once this combination already scores worse than the best one found.
				if (sumScore>context.minScore) {
					log.info("Score limit exceeded");
					return false;
				}
			}
			if (context.isTimeout()) {
				return false;
			}
			
			rrm = task.getBaseReservations()==null?
					new ResourceReservationMap():
					task.getBaseReservations().clone();
			for (ContainerProcessWay way : pw.ways) {
				for (ContainerProcessWay.StepCommands sc : way.getSteps()) {
					col = ResourceReservationMap.findCollision(rrm, sc.getRrm());
					if (col.getType() != CollisionType.noCollision) {
						log.info("Collision found in way for container {}: {}", way.getContainerId(), col);
						// Set.add returns false for a key already seen, which marks a lock.
						if (!collisions.add(getCollisionId(col, sc))){
							log.info("Lock detected: dublicate collision {} ({})", getCollisionId(col, sc), col);
							if (resolveLock(pw, col, context)) {
								collisions.clear();
								break;
							} else {
								return false;
							}
						}
						
						if (!shiftWay(col, way)) {
							return false;
						}						
						logWay(way, task.getDate());
						// Only one collision is handled per pass; the next pass rechecks
						// everything against the changed timeline.
						break;
					}
					rrm.add(sc.getRrm());
				}
				if (col.getType() != CollisionType.noCollision) {
					break;
				}
			}			
						
			if (col.getType() == CollisionType.noCollision) {	
				log.info("Creating service motions");
				// A copy is made so each pass starts from the request's transport positions.
				Map<Integer, Integer> tp = new HashMap<>(task.getTransportPositions());
				
				Collections.sort(steps, (s1, s2) -> 
					Long.compare(s1.getProcessCommand().getStartTime().getTime(), s2.getProcessCommand().getStartTime().getTime()));
				
				sl : for (ContainerProcessWay.StepCommands sc : steps) {
					createServiceMotions(sc, tp);
					col = ResourceReservationMap.findCollision(rrm, sc.getRrmService());
					// A serve command that starts before the request date would lie in the past.
					// It is turned into a position collision with only this container as owner. If
					// service starts 2000 ms early, the collision length is 2000, which shiftWay
					// rounds to 3000 with a 1000 ms quantum.
					if (col.getType() == CollisionType.noCollision && sc.getServeCommands()!=null && 
							sc.getServeCommands().size() > 0 && 
							sc.getServeCommands().get(0).getStartTime().before(task.getDate())) {
						col = new Collision(CollisionType.position, sc.getProcessCommand().getPosition(),
								sc.getProcessCommand().getStartTime().getTime(), task.getDate().getTime() - sc.getServeCommands().get(0).getStartTime().getTime(),
								sc.getRrm().getOwner(), null);
					}
					if (col.getType() != CollisionType.noCollision) {
						// A container colliding with itself cannot be resolved by shifting, so
						// this combination fails.
						if (col.getOwner1()!=null && col.getOwner1().equals(col.getOwner2())) {
							log.info("Self collision detected on position {} (prev position {}): {}", sc.getNode().getPosition(), sc.getPrevPosition(), col);
							return false;
						}
						
						if (!collisions.add(getCollisionId(col, sc))) {
							log.info("Lock detected: dublicate collision {} ({})", getCollisionId(col, sc), col);
							if (resolveLock(pw, col, context)) {
								collisions.clear();
								break sl;
							} else {
								return false;
							}
						}
						
						log.info("Collision found in way for container {}: {}", sc.getWay().getContainerId(), col);
						
						// If this container's way has no slack left, the check is run the other
						// way round. The way of the original collision's first owner is then
						// shifted instead; cId is captured before col is reassigned.
						if (!shiftWay(col, sc.getWay())) {
							if (col.getOwner1() == null || col.getOwner2() == null) {
								return false;
							}
							Integer cId = (Integer)col.getOwner1();
							col = ResourceReservationMap.findCollision(sc.getRrmService(), rrm);
							if (!collisions.add(getCollisionId(col, sc))) {
								log.info("Lock detected: dublicate collision {}", col);
								if (resolveLock(pw, col, context)) {
									collisions.clear();
									break sl;
								} else {
									return false;
								}
							}				
							if (col.getType() != CollisionType.noCollision) {
								ContainerProcessWay otherWay = pw.ways.stream().filter(w -> cId.equals(w.getContainerId())).findAny().get();
								if (!shiftWay(col, otherWay)) {
									return false;
								}
							} else {
								throw new BusinessLogicException("Algorithm error");
							}
						}	
						logWay(sc.getWay(), task.getDate());
						break sl;
					} else {
						rrm.add(sc.getRrmService());	
					}					
				}
				// A collision in phase two restarts both phases, and service motions and
				// reservations are rebuilt on the next pass.
				if (col.getType() != CollisionType.noCollision) {
					continue;
				}
				pw.score = (float)pw.ways.stream().collect(Collectors.summarizingDouble(w -> w.getScore())).getSum();
				log.info("Base alignment of parallel ways {} finished, generating service commands, total score: {}", pw.wayIndexes, pw.score);
				return true;				
			}
		}
	}

	/**
	 * Adds a clone of each command; a null source adds nothing.
	 */
	protected void copyCommands(List<? extends Command> srcList, List<Command> targetList) {
		if (srcList == null) {
			return;
		}
		srcList.forEach(c -> targetList.add(c.clone()));
	}
	
	/**
	 * For each way, clones the serve, motion and process commands of every step. It adds a
	 * destination notice based on the last process command, moved no earlier than the request
	 * date. It also adds a destination check built from the earliest motion of the last step that
	 * is not a transfer, or whose previous step was not reached by transfer. The check is added
	 * only if it does not start before the request date. Commands end sorted by start time.
	 */
	protected ProgramGeneratorResponse createResponse(ParallelWays pw, ProgramGeneratorRequest request) {
		ProgramGeneratorResponse response = new ProgramGeneratorResponse();
		for (ContainerProcessWay way : pw.ways) {
			ProgramGeneratorResponse.ContainerCommands cc = response.createContainerCommands(way.getContainerId());
			for (ContainerProcessWay.StepCommands sc : way.getSteps()) {
				copyCommands(sc.getServeCommands(), cc.getCommands());
				copyCommands(sc.getMotionCommands(), cc.getCommands());
				cc.getCommands().add(sc.getProcessCommand().clone());
			}
			ContainerProcessWay.StepCommands lastStep = way.getSteps().get(way.getSteps().size()-1);
			DestinationNotifyCommand dnc = DestinationNotifyCommand.create(lastStep.getProcessCommand(), this.properties.getDestinationNotifyTime()*1000);
			if (dnc.getStartTime().before(request.getDate())) {
				dnc.setStartTime(request.getDate());
			}
			cc.getCommands().add(dnc);
			
			ContainerProcessWay.StepCommands lastSafeStep = null;
			for (int i = way.getSteps().size()-1; i>=0; i--) {
				if (!way.getSteps().get(i).isTransfer() || way.getSteps().get(i).getPrevTransfer() == null) {
					lastSafeStep = way.getSteps().get(i);
					break;
				}
			}
			if (lastSafeStep!=null && lastSafeStep.getMotionCommands()!=null) {
				MotionCommand mc = lastSafeStep.getMotionCommands().stream().sorted(Command.timeComparator).findFirst().get();
				CheckDestinationCommand cdc = CheckDestinationCommand.create(lastStep.getNode().getPosition(), mc, this.properties.getCheckDestinationTimeDelta()*1000);
				if (request.getDate().getTime()<=cdc.getStartTime().getTime()) {
					cc.getCommands().add(cdc);
				}
			}
			
			cc.getCommands().sort((c1, c2) -> Long.compare(c1.getStartTime().getTime(), c2.getStartTime().getTime()));
		}		
		
		return response;
	}
	
	/**
	 * Searches all combinations of one way per graph. Returns the response for the lowest-scoring
	 * combination that aligns, or null if none aligns before the search ends or times out.
	 */
	@Override
	public ProgramGeneratorResponse generate(ProgramGeneratorRequest task) {
		long startTime = System.currentTimeMillis();
		int checkedCombinations = 0;
		ProgramGeneratorResponse response = null;
		
		// базовые маршруты с минимальным временем пропуска по умолчанию, для каждой контейнеровозки, обратить внимание на АО перехваты
		List<List<ContainerProcessWay>> baseWays = task.getGraphs().stream().map(g -> createProcessWays(g)).collect(Collectors.toList());
		
		// перебираем маршруты
		int[] wayIndexes = new int[baseWays.size()];
		int[] betterWayIndexes = null;
		StringBuilder bestWay = null;
		
		boolean nextWay = true;
		ProcessContext context = new ProcessContext();
		context.timeout = task.getMaxCalculationTime()==null?null:(startTime+task.getMaxCalculationTime());
		
		while (nextWay) {	
			if (context.isTimeout()) {
				log.warn("Timeout!");
				break;
			}
			checkedCombinations++;
			ParallelWays pw = new ParallelWays();
			pw.ways = new ArrayList<>();
			pw.wayIndexes = new ArrayList<>();
			
			for (int i=0; i<task.getGraphs().size(); i++) {
				int wi = wayIndexes[i];
				pw.wayIndexes.add(wi);
				ContainerProcessWay way = baseWays.get(i).get(wi);
				// Way objects are reused across combinations, so each one is laid out again from
				// the graph before alignment.
				initWay(task.getGraphs().get(i), way, 0);				
				pw.ways.add(way);
			}
			
			if (alignParallelWays(pw, task, context)) {
				
				// протоколируем результат, запоминаем минимальный

				log.info("Result found for ways {} with score {}", pw.wayIndexes, pw.score);
				for (ContainerProcessWay way : pw.ways) {
					logWay(way, task.getDate());
				}
				// Short-circuit evaluation means minScore is read only after a first result has
				// set it, and only a strictly lower score replaces it.
				if (betterWayIndexes == null || context.minScore>pw.score) {
					betterWayIndexes = Arrays.copyOf(wayIndexes, wayIndexes.length);
					context.minScore = pw.score;
					bestWay = new StringBuilder();
					for (ContainerProcessWay way : pw.ways) {
						logWay(way, bestWay, task.getDate());
						bestWay.append('\n');
						response = createResponse(pw, task);
					}
				}
				
			}
			
			// следующая комбинация
			nextWay = false;
			// Steps the indexes like an odometer, with the first graph changing fastest. Way
			// counts of 2 and 3 give 00, 10, 01, 11, 02, 12, and the next step rolls every index
			// over and ends the loop.
			for (int i=0; i<wayIndexes.length; i++) {
				wayIndexes[i]++;
				if (wayIndexes[i] < baseWays.get(i).size()) {
					nextWay = true;
					break;
				}
				wayIndexes[i] = 0;
			}
			// Each combination gets a fresh budget of lock-resolving attempts.
			context.nextParallelWays();
		}
		
		log.info("{} combinations were checked. Better way indexes: {}, score: {}, total process time: {}",
				checkedCombinations, betterWayIndexes, context.minScore, System.currentTimeMillis()-startTime);
		log.info("Best way:\n{}", bestWay);
		
		return response;
	}

	public MotionDataProvider getMotionDataProvider() {
		return motionDataProvider;
	}

	/**
	 * Must be called before generate, which uses the provider for every transport lookup and
	 * timing.
	 */
	public void setMotionDataProvider(MotionDataProvider motionDataProvider) {
		this.motionDataProvider = motionDataProvider;
	}
	
	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

}
