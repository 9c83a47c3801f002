/*
 * Declares one operation that handles an incoming motion log entry.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.telemetry.MotionLog;

public interface MotionLogService {

    void processMotionLog(MotionLog log);
}
