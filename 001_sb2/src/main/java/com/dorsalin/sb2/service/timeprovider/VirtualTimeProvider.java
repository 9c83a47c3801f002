/*
 * Manually driven clock that starts at zero milliseconds and only moves when add is called. Each
 * call logs the old and new values, and a negative amount moves it back.
 */
package com.dorsalin.sb2.service.timeprovider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualTimeProvider implements TimeProvider {

    private static final Logger log = LoggerFactory.getLogger(VirtualTimeProvider.class);

    private long time;

    @Override
    public long now() {
        return time;
    }

    public void add(long val) {
        log.info("Time {} -> {} ({} added)", time, time + val, val);
        this.time += val;
    }

}
