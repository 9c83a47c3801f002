/*
 * Declares access to one shared, mutable settings object and a call that persists its current
 * state. Callers change values through the Lombok setters and then call saveProperties to keep
 * them.
 */
package com.dorsalin.sb2.service;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public interface SystemPropertiesService {

    Properties getProperties();

    void saveProperties();

    @Getter
    @Setter
   class Properties {

        // Name of line
        private String lineTitle;
        private String lineNumber;
        private boolean singleLine;
        private boolean wrapLine;
        private boolean emptyContainerReturn;
		private boolean positionsClockwise;
		private boolean useTransportStatistic;
        private List<Float> currentDensities;
        private List<Integer> finishPositionTypes;
        /**
         * ptUnloading, ptLoading and ptBuffer hold position type ids and may be null. The
         * implementation clears each one when that position type is deleted.
         */
        private Integer ptUnloading;
        private Integer ptLoading;
        private Integer ptBuffer;
        private Integer relocationTransfer;
        private Integer startProgramDelay;
        private Integer maxStartProgramDelay;
        private Integer maxStartBufferWait;
        private int suspensionTakeDelayFactor;

		private String suspensionTypeTitle;
		private Float suspensionArea;
		private Float suspensionLoadMaxKg;
        private int finishPositionLockTime1;

		private String cylinderTypeTitle;
		private Float cylinderArea;
		private Float cylinderLoadMaxKg;
        private int finishPositionLockTime2;

        private float bufferFinishPenalty;
        private float waitInBufferAfterStartPenalty;
        private float waitInBufferAfterStartFactor;
        private float waitInStartPositionFactor;
        private Integer hideDashboardFormWhenWindowWidth;
        private Integer hideDashboardFormWhenWindowHeight;
	}
}
