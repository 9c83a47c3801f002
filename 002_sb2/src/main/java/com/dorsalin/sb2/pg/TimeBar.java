/*
 * Keeps a timeline of occupied spans, each an Interval with a begin, an end and an optional owner,
 * and answers whether new spans collide with it. Each TimeBar is immutable, so every edit (adding,
 * merging, shifting, joining) builds a new array and a new TimeBar. The sweep in check and the
 * single pass in checkInterval both rely on intervals being sorted by begin, which addInterval,
 * optimize and add restore with intervalsComparator. Results come back as CheckResult values, and
 * the shared okResult stands for "no collision".
 */
package com.dorsalin.sb2.pg;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class TimeBar {
    /**
     * One shared instance is returned for every collision-free answer, so callers must not rely on
     * getting a distinct object.
     */
    private static final CheckResult okResult = new CheckResult(true, 0, 0, null, null);
    public static final TimeBar empty = new TimeBar(new Interval[0]);

    private final Interval[] intervals;

    /**
     * Orders by begin only; Arrays.sort on objects is stable, so intervals with equal begins keep
     * their prior relative order.
     */
    private static Comparator<Interval> intervalsComparator = (Interval o1, Interval o2) ->
            Long.compare(o1.begin, o2.begin);


    // Walks both sorted interval lists and reports the first overlap found
    static CheckResult check(TimeBar tb1, TimeBar tb2) {
        if (tb1.intervals.length == 0 || tb2.intervals.length == 0) {
            return okResult;
        }

        int i = 0;
        int j = 0;

        while (tb1.intervals.length != i && tb2.intervals.length != j) {
            // tb1's interval ends at or before tb2's starts, so it cannot overlap this or any
            // later tb2 interval; advance i.
            if (tb1.intervals[i].end <= tb2.intervals[j].begin) {
                i++;
            } else if (tb1.intervals[i].begin < tb2.intervals[j].end) {
                long time = tb2.intervals[j].begin;
                long length = tb1.intervals[i].end - tb2.intervals[j].begin;
                return new CheckResult(false, time, length, tb1.intervals[i].owner, tb2.intervals[j].owner);
            } else {
                // tb2[j] ends at or before tb1[i] begins, so advance j instead.
                j++;
            }
        }
        return okResult;
    }


    @JsonCreator
    private TimeBar(@JsonProperty("intervals") Interval[] intervals) {
        this.intervals = intervals;
    }

    public TimeBar(long from, long length ) {
        intervals = new Interval[]{new Interval(from, from + length, null)};
    }

    public TimeBar(long from, long length, Object owner) {
        intervals = new Interval[]{new Interval(from, from + length, owner)};
    }

    // Finds how far the given interval must be moved right to clear all occupied intervals
    public CheckResult checkInterval(long from, long length) {
        if (intervals.length == 0) {
            return okResult;
        }
        long minRightShift = 0;
        Object owner = null;

        for (int i = 0; i < intervals.length; i++) {
            long iBegin = intervals[i].begin;
            long iEnd = intervals[i].end;
            // Comparisons are inclusive, so touching counts as a clash. The candidate is tested at
            // its already-shifted position, so in sorted order one pass can push it past several
            // intervals in a row.
            if (iEnd >= from + minRightShift && iBegin <= from + minRightShift + length) {
                owner = intervals[i].owner;
                // Moves the candidate to start one past this interval's end, e.g. interval
                // [10,20], from 15, length 3 gives shift 20-15+1=6, a new start of 21.
                minRightShift = iEnd - from + 1;
            }
        }
        // time reports the original from, and owner is the last interval that forced a shift.
        return minRightShift == 0 ? okResult : new CheckResult(false, from, minRightShift, owner, null);
    }


    public TimeBar addInterval(long from, long length, Object owner) {
        // Fast path only for a single interval: a same-owner span starting exactly at its end just
        // lengthens it, e.g. [0,10] owner A plus (10,5,A) gives [0,15].
        if (intervals.length == 1 && intervals[0].end == from && Objects.equals(intervals[0].owner, owner)) {
            return new TimeBar(new Interval[]{new Interval(intervals[0].begin, intervals[0].end + length, owner)});
        }

        Interval[] ni = Arrays.copyOf(intervals, intervals.length + 1);
        ni[intervals.length] = new Interval(from, from + length, owner);
        Arrays.sort(ni, intervalsComparator);
        return new TimeBar(ni);
    }

    public TimeBar optimize() {
        if (intervals.length < 2) {
            return this;
        }

        List<Interval> ri = new ArrayList<>();
        for(Interval interval: intervals) {
            boolean collision = false;
            for(int i = 0; i < ri.size(); i++) {
                if (Objects.equals(interval.owner, ri.get(i).owner)) {
                    long iBegin = ri.get(i).begin;
                    long iEnd = ri.get(i).end;
                    // Overlapping or merely touching spans of the same owner merge, e.g. [0,10]
                    // and [10,20] both owned by A become [0,20]; different owners never merge.
                    if (Math.min(iEnd, interval.end) >=  Math.max(iBegin, interval.begin)) {
                        // Each input merges into the first matching entry only, in one pass over
                        // the list.
                        ri.set(i, new Interval(Math.min(iBegin, interval.begin), Math.max(iEnd, interval.end), interval.owner));
                        collision = true;
                        break;
                    }
                }
            }
            if (!collision) {
                ri.add(interval);
            }
        }

        ri.sort(intervalsComparator);

        return new TimeBar(ri.toArray(new Interval[ri.size()]));
    }


    public TimeBar shift(int length) {
        Interval[] ni = new Interval[intervals.length];
        for (int i = 0; i < intervals.length; i++) {
            ni[i] = new Interval(intervals[i].begin + length, intervals[i].end + length, intervals[i].owner);
        }
        return new TimeBar(ni);
    }

    public TimeBar fixedShift(long from, int length) {
        Interval[] ni = new Interval[intervals.length];
        for (int i = 0; i < intervals.length; i++) {
            Interval ii;
            // Spans ending at or before from stay put; all others move whole, even one that
            // contains from.
            if (intervals[i].end <= from) {
                ii = intervals[i];
            } else {
                ii = new Interval(intervals[i].begin + length, intervals[i].end + length, intervals[i].owner);
            }
            ni[i] = ii;
        }

        return new TimeBar(ni);
    }

    public TimeBar shift(long from, int length) {
        Interval[] ni = new Interval[intervals.length];
        for (int i = 0; i < intervals.length; i++) {
            Interval ii;
            // Spans that straddle from keep their begin and only stretch their end. With from 15
            // and length 5, [10,20] becomes [10,25], [20,30] becomes [25,35], and [0,14] is
            // unchanged.
            if (intervals[i].end < from) {
                ii = intervals[i];
            } else {
                ii = new Interval(intervals[i].begin + (intervals[i].begin <= from ? 0 : length), intervals[i].end + length, intervals[i].owner);
            }
            ni[i] = ii;
        }

        return new TimeBar(ni);
    }


    public TimeBar add(TimeBar other) {
        if (intervals.length == 0) {
            // With one side empty the other TimeBar is returned as is, without copying.
            return other;
        }
        if (other.intervals.length == 0) {
            return this;
        }

        Interval[] ni = Arrays.copyOf(intervals, intervals.length + other.intervals.length);
        for (int i = 0; i < other.intervals.length; i++) {
            ni[ i + intervals.length ] = other.intervals[i];
        }
        // Concatenates and re-sorts without merging, so overlaps between the two bars are kept.
        Arrays.sort(ni, intervalsComparator);
        return new TimeBar(ni);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TimeBar:");
        if (intervals.length == 0) {
            sb.append("empty");
        } else {
            for (int i = 0; i < intervals.length; i++) {
                // Owners are not printed, only begin and end.
                sb.append("[").append(intervals[i].begin).append("-").append(intervals[i].end).append("]");
            }
        }
        return sb.toString();
    }

    public Interval[] getIntervals() {
        return intervals;
    }

    public static class CheckResult {
        private final boolean ok;
        private final long time;
        /**
         * Holds the overlap length when built by check and the needed shift when built by
         * checkInterval.
         */
        private final long minRightShift;
        private final Object owner1;
        private final Object owner2;

        public boolean isOk() {
            return ok;
        }

        public long getTime() {
            return time;
        }

        public long getMinRightShift() {
            return minRightShift;
        }

        public Object getOwner1() {
            return owner1;
        }

        public Object getOwner2() {
            return owner2;
        }

        public CheckResult(boolean ok, long time, long minRightShift, Object owner1, Object owner2) {
            this.ok = ok;
            this.time = time;
            this.minRightShift = minRightShift;
            this.owner1 = owner1;
            this.owner2 = owner2;
        }
    }

    public static class Interval {
        private final long begin;
        private final long end;
        /**
         * A null owner is left out of the JSON.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private final Object owner;


        @JsonCreator
        public Interval(@JsonProperty("begin") long begin, @JsonProperty("end") long end, @JsonProperty("owner") Object owner) {
            this.begin = begin;
            this.end = end;
            this.owner = owner;
        }

        public long getBegin() {
            return begin;
        }

        public long getEnd() {
            return end;
        }

        public Object getOwner() {
            return owner;
        }
    }
}
