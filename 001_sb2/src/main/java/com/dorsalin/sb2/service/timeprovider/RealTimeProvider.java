/*
 * Clock that reads the system wall time in epoch milliseconds.
 */
package com.dorsalin.sb2.service.timeprovider;

public class RealTimeProvider implements TimeProvider {

    @Override
    public long now() {
        return System.currentTimeMillis();
    }

}
