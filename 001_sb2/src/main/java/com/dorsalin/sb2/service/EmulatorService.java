package com.dorsalin.sb2.service;

public interface EmulatorService {

    /**
     * Executes all queued commands whose time has come.
     *
     * @return time to wait before the next queued command, or 0 if the queue is empty
     */
    long processNextQueueCommand();

    /**
     * One queued emulator step: at its time, run the action, if any, and then publish the payload
     * under the topic.
     */
    record ScheduledCommand(long time, Runnable action, String topic, String payload) {
        @Override
        public String toString() {
            return time + ": " + topic + " < " + payload;
        }
    }
}
