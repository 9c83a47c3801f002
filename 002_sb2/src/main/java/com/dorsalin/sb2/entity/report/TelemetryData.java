/*
 * A compact time series: one base timestamp plus parallel arrays of millisecond offsets and
 * values. It is built either from ready arrays or from a collection of timestamped telemetry
 * values.
 */
package com.dorsalin.sb2.entity.report;

import com.dorsalin.sb2.entity.telemetry.TelemetryValue;

import java.util.Collection;
import java.util.Date;

/**
 * Телеметрические данные привязанные ко времени.
 */
public class TelemetryData {
    private Date baseTime; // базовая временная метка
    private long[] time; // сдвиг от базовой метки в мс.
    private float[] values;

    /**
     * Keeps the given arrays as they are, without copying them or checking that their lengths
     * match.
     */
    public static TelemetryData create(Date baseTime, long[] time, float[] values){
        TelemetryData td = new TelemetryData();
        td.setBaseTime(baseTime);
        td.setTime(time);
        td.setValues(values);
        return td;
    }
    /**
     * Offsets follow the collection's iteration order and are negative for values earlier than
     * baseTime. For example, a baseTime of 1000 ms and a value at 2500 ms give an offset of 1500.
     * An empty collection yields two empty arrays.
     */
    public static TelemetryData create(Date baseTime, Collection<TelemetryValue> values){
        long[] time = new long[values.size()];
        float[] vals = new float[values.size()];
        int idx = 0;
        for(TelemetryValue tv : values){
            time[idx] = tv.getDate().getTime()-baseTime.getTime();
            vals[idx] = tv.getValue();
            idx++;
        }
        TelemetryData td = new TelemetryData();
        td.setBaseTime(baseTime);
        td.setTime(time);
        td.setValues(vals);
        return td;
    }

    public Date getBaseTime() {
        return baseTime;
    }

    public long[] getTime() {
        return time;
    }

    public float[] getValues() {
        return values;
    }

    public void setBaseTime(Date baseTime) {
        this.baseTime = baseTime;
    }

    public void setTime(long[] time) {
        this.time = time;
    }

    public void setValues(float[] values) {
        this.values = values;
    }
}
