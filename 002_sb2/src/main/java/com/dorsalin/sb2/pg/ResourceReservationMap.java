/*
 * Records which positions, transports and stretches of space are reserved over time, each as a map
 * from an integer id to a TimeBar of intervals tagged with this map's owner. Reservations are
 * added one at a time, merged from another map with add, moved in time with shift and compacted
 * with optimize. findCollision compares two maps id by id within each of the three kinds and
 * reports the earliest conflict as a Collision, or the shared noCollision value when there is
 * none.
 */
package com.dorsalin.sb2.pg;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class ResourceReservationMap {
	public enum CollisionType {
		noCollision, position, transport, space
	}

	/**
	 * Describes one conflict: the kind of resource, its id in val, the time of the conflict, the
	 * minimal right shift reported by TimeBar.check as length, and the owners of the two clashing
	 * intervals.
	 */
	public static class Collision {
		@Override
		public String toString() {
			return type == CollisionType.noCollision ? "no" : (type + " " + val + " at " + time + ", length " + length + ", owners ["
				+ owner1 + ", " + owner2 + "]");
		}

		public CollisionType getType() {
			return type;
		}

		public int getVal() {
			return val;
		}

		public long getTime() {
			return time;
		}

		public long getLength() {
			return length;
		}

		public Object getOwner1() {
			return owner1;
		}

		public Object getOwner2() {
			return owner2;
		}

		public Collision(CollisionType type, int val, long time, long length, Object owner1, Object owner2) {
			super();
			this.type = type;
			this.val = val;
			this.time = time;
			this.length = length;
			this.owner1 = owner1;
			this.owner2 = owner2;
		}

		private final CollisionType type;
		private final int val;
		private final long time;
		private final long length;
		private final Object owner1;
		private final Object owner2;
	}

	/**
	 * Only ids present in both maps are checked. Among failed checks the smallest time wins. On
	 * equal times the strict comparison keeps the first one found in map1's iteration order, which
	 * a HashMap does not fix. Returns null when nothing collides.
	 */
	private static Collision findCollision(CollisionType type, Map<Integer, TimeBar> map1, Map<Integer, TimeBar> map2) {
		Collision result = null;
		for (var entry : map1.entrySet()) {
			var bar2 = map2.get(entry.getKey());
			if (bar2 == null)
				continue;
			var bar1 = entry.getValue();
			var cr = TimeBar.check(bar1, bar2);
			if (!cr.isOk() && (result == null || result.time > cr.getTime()))
				result = new Collision(type, entry.getKey(), cr.getTime(), cr.getMinRightShift(), cr.getOwner1(), cr.getOwner2());
		}
		return result;
	}

	/**
	 * Merges the three per-kind results by earliest time; on a tie, position wins over transport
	 * and transport wins over space.
	 */
	public static Collision findCollision(ResourceReservationMap rrm1, ResourceReservationMap rrm2) {
		var cFirst = findCollision(CollisionType.position, rrm1.positions, rrm2.positions);
		var c = findCollision(CollisionType.transport, rrm1.transports, rrm2.transports);
		if (c != null && (cFirst == null || cFirst.time > c.time))
			cFirst = c;
		c = findCollision(CollisionType.space, rrm1.space, rrm2.space);
		if (c != null && (cFirst == null || cFirst.time > c.time))
			cFirst = c;
		return cFirst == null ? noCollision : cFirst;
	}

	private final Map<Integer, TimeBar> positions = new HashMap<>();
	private final Map<Integer, TimeBar> transports = new HashMap<>();
	private final Map<Integer, TimeBar> space = new HashMap<>();
	private final Object owner;

	/**
	 * Returned instead of null, so callers test getType() rather than checking for null.
	 */
	protected static Collision noCollision = new Collision(CollisionType.noCollision, 0, 0, 0, null, null);

	public ResourceReservationMap() {
		owner = null;
	}

	public ResourceReservationMap(Object owner) {
		this.owner = owner;
	}

	public void addPositionReservation(int position, long time, int length) {
		positions.compute(position, (p, tb) -> tb == null ? new TimeBar(time, length, owner) : tb.addInterval(time, length, owner));
	}

	public void addTransportReservation(int transport, long time, int length) {
		transports.compute(transport, (p, tb) -> tb == null ? new TimeBar(time, length, owner) : tb.addInterval(time, length, owner));
	}

	public void addSpaceReservation(int position, long time, int length) {
		space.compute(position, (p, tb) -> tb == null ? new TimeBar(time, length, owner) : tb.addInterval(time, length, owner));
	}

	/**
	 * Reserves every id between from and to inclusive, whatever their order; for example, from 5
	 * to 3 reserves 3, 4 and 5.
	 */
	public void addSpaceReservations(int from, int to, long time, int length) {
		for (int i = Math.min(from, to); i <= Math.max(from, to); i++)
			space.compute(i, (p, tb) -> tb == null ? new TimeBar(time, length, owner) : tb.addInterval(time, length, owner));
	}

	/**
	 * The copy has a null owner and holds the same TimeBar objects as this map instead of
	 * duplicates.
	 */
	@Override
	public ResourceReservationMap clone() {
		var rrm = new ResourceReservationMap();
		rrm.positions.putAll(positions);
		rrm.transports.putAll(transports);
		rrm.space.putAll(space);
		return rrm;
	}

	public void shift(int length) {
		positions.replaceAll((k, tb) -> tb.shift(length));
		transports.replaceAll((k, tb) -> tb.shift(length));
		space.replaceAll((k, tb) -> tb.shift(length));
	}

	/**
	 * Positions and space use TimeBar.shift, while transports use TimeBar.fixedShift with the same
	 * time and length.
	 */
	public void shift(long time, int length) {
		positions.replaceAll((k, tb) -> tb.shift(time, length));
		transports.replaceAll((k, tb) -> tb.fixedShift(time, length));
		space.replaceAll((k, tb) -> tb.shift(time, length));
	}

	/**
	 * Ids missing here take the other map's TimeBar object itself; ids already present are
	 * replaced by the result of TimeBar.add.
	 */
	public void add(ResourceReservationMap rrm) {
		for (var item : rrm.positions.entrySet()) {
			positions.compute(item.getKey(), (k, v) -> v == null ? item.getValue() : v.add(item.getValue()));
		}
		for (var item : rrm.space.entrySet()) {
			space.compute(item.getKey(), (k, v) -> v == null ? item.getValue() : v.add(item.getValue()));
		}
		for (var item : rrm.transports.entrySet()) {
			transports.compute(item.getKey(), (k, v) -> v == null ? item.getValue() : v.add(item.getValue()));
		}
	}

	public void optimize() {
		BiFunction<Integer, TimeBar, TimeBar> replace = (id, tb) -> tb.optimize();
		positions.replaceAll(replace);
		transports.replaceAll(replace);
		space.replaceAll(replace);
	}

	public Map<Integer, TimeBar> getPositions() {
		return positions;
	}

	public Map<Integer, TimeBar> getTransports() {
		return transports;
	}

	public Map<Integer, TimeBar> getSpace() {
		return space;
	}

	public Object getOwner() {
		return owner;
	}
}
