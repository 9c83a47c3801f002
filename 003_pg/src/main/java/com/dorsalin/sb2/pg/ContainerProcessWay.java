/*
 * Represents one container's candidate route through process graph nodes as an ordered list of
 * steps, each holding its motion and serve commands, process command and resource reservations.
 * getStep maps a reported collision back to the earliest step whose own reservation maps hold the
 * conflicting interval. shift delays the way from a given time by stretching the step in progress
 * and moving later steps whole. clone gives a new step list that can grow on its own while still
 * sharing the existing StepCommands objects.
 */
package com.dorsalin.sb2.pg;

import com.dorsalin.sb2.entity.program.ContainerProcessGraphNode;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.error.BusinessLogicException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@RequiredArgsConstructor
public class ContainerProcessWay {
	@Getter
	@Setter
	public static class StepCommands {
		private ContainerProcessWay way;
		private int prevPosition;
		private boolean aoInterception;
		private boolean isTransfer;
		private Integer prevTransfer;
		private Integer nextTransfer;
		private ContainerProcessGraphNode node;
		private List<MotionCommand> serveCommands;
		private List<MotionCommand> motionCommands;
		private ProcessCommand processCommand;
		private ResourceReservationMap rrm;
		private ResourceReservationMap rrmService;
	}
	final private int containerId;

	/**
	 * Not set by the constructor; it must be assigned through the setter before addStep is called.
	 */
	private ArrayList<StepCommands> steps;
	private ResourceReservationMap rrm;
	private float score;
	private int aoInterceptions;

	public void addStep(ContainerProcessGraphNode node) {
		StepCommands sc = new StepCommands();
		sc.setNode(node);
		sc.setWay(this);
		steps.add(sc);
	}

	@Override
	protected ContainerProcessWay clone() {
		ContainerProcessWay clone = new ContainerProcessWay(containerId);
		clone.steps = new ArrayList<>(steps);
		clone.rrm = rrm.clone();
		clone.score = score;
		clone.aoInterceptions = aoInterceptions;
		return clone;
	}
	
	/**
	 * Picks the reservation map that matches the collision type, treating any type other than
	 * position or space as transport. It reports whether that map's time bar for the collided
	 * resource rejects the collision interval; a null map or an unreserved resource gives false.
	 */
	private boolean collisionReason(ResourceReservationMap rrm, ResourceReservationMap.Collision col) {
		if (rrm == null)
			return false;
		Map<Integer, TimeBar> resourceMap;
		if (col.getType() == ResourceReservationMap.CollisionType.position) {
			resourceMap = rrm.getPositions();
		} else
		if (col.getType() == ResourceReservationMap.CollisionType.space) {
			resourceMap = rrm.getSpace();
		} else {
			resourceMap = rrm.getTransports();
		}
		TimeBar tb = resourceMap.get(col.getVal());
		if (tb != null && !tb.checkInterval(col.getTime(), col.getLength()).isOk()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return the index of the first step whose reservations cause the collision
	 */
	public int getStep(ResourceReservationMap.Collision col) {
		for(int i = 0; i < getSteps().size(); i++) {
			StepCommands step = getSteps().get(i);
			if (collisionReason(step.getRrm(), col) || collisionReason(step.rrmService, col)) {
				return i;
			}
		}
		// Reaching here means no step's reservations hold the conflicting interval.
		throw new BusinessLogicException("Algorithm error exception");
	}

	public void shift(long time, int length) {
		for (StepCommands sc: steps) {
			// Steps finishing before time are untouched; a step finishing exactly at time counts
			// as in progress, since this test uses strict less-than.
			if (sc.getProcessCommand().getFinishTime().getTime() < time) {
				// Not affected
				continue;
			} else if (sc.getProcessCommand().getStartTime().getTime() <= time) {
				// Just add process time
				sc.getRrm().shift(time, length);
				sc.getProcessCommand().increaseProcessTime(length);
				// Stretching a process adds to the score: factor 1.5 and length 2000 add 1.5 *
				// 2000 * 0.001 = 3.0.
				score += sc.getNode().getScoreTimeFactor() * length * 0.001f;
			} else {
				// Full shift
				sc.getRrm().shift(length);
				if (sc.getMotionCommands() != null)
					sc.getMotionCommands().forEach(mc -> mc.shift(length));
				if (sc.getServeCommands() != null)
					sc.getServeCommands().forEach(mc -> mc.shift(length));
				sc.getProcessCommand().shift(length);
			}
		}
	}
	
}
