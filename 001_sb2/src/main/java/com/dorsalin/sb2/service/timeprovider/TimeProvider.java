/*
 * Source of current time in milliseconds, with a Date view derived from now.
 */
package com.dorsalin.sb2.service.timeprovider;

import java.util.Date;

public interface TimeProvider {
    long now();

    default Date currentDate() {
        return new Date(now());
    }
}
