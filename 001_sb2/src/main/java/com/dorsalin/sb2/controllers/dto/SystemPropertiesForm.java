/*
 * Carries the system properties between the settings page and SystemPropertiesService.Properties.
 * The constructor reads every field from a Properties object for display, the page binds the
 * user's input into the same fields, and copyTo writes them back. The three entity fields are set
 * by the controller between these steps and never leave the form. The clear methods drop a special
 * position type together with its entity, and the validation annotations hold the ranges checked
 * on submit.
 */
package com.dorsalin.sb2.controllers.dto;

import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.support.FormatTool;
import com.dorsalin.sb2.support.validation.ListOfPositive;

import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The properties page form: one field per field of {@link SystemPropertiesService.Properties},
 * the current densities as comma separated text, and the three special position types as ids
 * with their entities for display.
 */
@Data
@NoArgsConstructor
public class SystemPropertiesForm {

    private String lineTitle;
    private String lineNumber;
    private boolean singleLine;
    private boolean wrapLine;
    private boolean emptyContainerReturn;
    private boolean positionsClockwise;
    private boolean useTransportStatistic;

    /**
     * Comma separated, e.g. "1.5, 2, 3"; parsed by {@link FormatTool#parseFloatCommaList}.
     */
    private String currentDensities;

    /**
     * When this list is null or empty, the graph generator takes the unloading position type as
     * the sole finish type, and has no finish type at all when that is unset too.
     */
    @ListOfPositive
    private List<Integer> finishPositionTypes;

    /**
     * Position type ids, stored as ptLoading, ptUnloading and ptBuffer.
     */
    private Integer loadingPositionType;
    private Integer unloadingPositionType;
    private Integer bufferPositionType;

    /**
     * Filled by the controller from the ids above; never copied to the properties.
     */
    private PositionType loadingPositionTypeEntity;
    private PositionType unloadingPositionTypeEntity;
    private PositionType bufferPositionTypeEntity;

    @Positive
    private Integer relocationTransfer;
    /**
     * Seconds; the graph generator multiplies by 1000 and reads null as 0. A new program waits at
     * least this long at its start position.
     */
    @PositiveOrZero
    private Integer startProgramDelay;
    /**
     * Seconds; the upper bound of that wait for a new program, raised to startProgramDelay when
     * smaller: 30 and 10 give a window of 30000 to 30000 ms.
     */
    @PositiveOrZero
    private Integer maxStartProgramDelay;
    /**
     * Seconds a container may wait in a buffer, both in a buffer chosen right after the start and
     * when it already stands in one.
     */
    @PositiveOrZero
    private Integer maxStartBufferWait;
    /**
     * Zero means no factor: take delays are then neither rounded nor divided.
     */
    @PositiveOrZero
    private int suspensionTakeDelayFactor;

    private String suspensionTypeTitle;
    @Positive
    private Float suspensionArea;
    @Positive
    private Float suspensionLoadMaxKg;
    /**
     * Seconds a finish position is held when unloading anything but a cylinder; getUnloadTime
     * gives 1000 times this, so 45 gives 45000 ms.
     */
    @PositiveOrZero
    private int finishPositionLockTime1;

    private String cylinderTypeTitle;
    @Positive
    private Float cylinderArea;
    @Positive
    private Float cylinderLoadMaxKg;
    /**
     * The same hold, for cylinders.
     */
    @PositiveOrZero
    private int finishPositionLockTime2;

    /**
     * Fixed score addition on a buffer chosen in place of a finish position.
     */
    @PositiveOrZero
    private float bufferFinishPenalty;
    /**
     * Score addition, and below it the time factor, for waiting in a buffer right after the start.
     */
    @PositiveOrZero
    private float waitInBufferAfterStartPenalty;
    @PositiveOrZero
    private float waitInBufferAfterStartFactor;
    /**
     * Time factor of the wait of a new program at its start position.
     */
    @PositiveOrZero
    private float waitInStartPositionFactor;
    @Positive
    private Integer hideDashboardFormWhenWindowWidth;
    @Positive
    private Integer hideDashboardFormWhenWindowHeight;

    public SystemPropertiesForm(SystemPropertiesService.Properties properties) {
        this.lineTitle = properties.getLineTitle();
        this.lineNumber = properties.getLineNumber();
        this.singleLine = properties.isSingleLine();
        this.wrapLine = properties.isWrapLine();
        this.emptyContainerReturn = properties.isEmptyContainerReturn();
        this.positionsClockwise = properties.isPositionsClockwise();
        this.useTransportStatistic = properties.isUseTransportStatistic();
        // A null list becomes an empty text rather than "null"; otherwise each value is formatted
        // by FormatTool.floatInv and the texts are joined with a comma and a space.
        this.currentDensities = properties.getCurrentDensities() == null ? ""
                : properties.getCurrentDensities().stream().map(FormatTool::floatInv).collect(Collectors.joining(", "));
        this.finishPositionTypes = properties.getFinishPositionTypes();
        // Only the ids are copied; the entity fields stay null until the controller fills them.
        this.loadingPositionType = properties.getPtLoading();
        this.unloadingPositionType = properties.getPtUnloading();
        this.bufferPositionType = properties.getPtBuffer();
        this.relocationTransfer = properties.getRelocationTransfer();
        this.startProgramDelay = properties.getStartProgramDelay();
        this.maxStartProgramDelay = properties.getMaxStartProgramDelay();
        this.maxStartBufferWait = properties.getMaxStartBufferWait();
        this.suspensionTakeDelayFactor = properties.getSuspensionTakeDelayFactor();
        this.suspensionTypeTitle = properties.getSuspensionTypeTitle();
        this.suspensionArea = properties.getSuspensionArea();
        this.suspensionLoadMaxKg = properties.getSuspensionLoadMaxKg();
        this.finishPositionLockTime1 = properties.getFinishPositionLockTime1();
        this.cylinderTypeTitle = properties.getCylinderTypeTitle();
        this.cylinderArea = properties.getCylinderArea();
        this.cylinderLoadMaxKg = properties.getCylinderLoadMaxKg();
        this.finishPositionLockTime2 = properties.getFinishPositionLockTime2();
        this.bufferFinishPenalty = properties.getBufferFinishPenalty();
        this.waitInBufferAfterStartPenalty = properties.getWaitInBufferAfterStartPenalty();
        this.waitInBufferAfterStartFactor = properties.getWaitInBufferAfterStartFactor();
        this.waitInStartPositionFactor = properties.getWaitInStartPositionFactor();
        this.hideDashboardFormWhenWindowWidth = properties.getHideDashboardFormWhenWindowWidth();
        this.hideDashboardFormWhenWindowHeight = properties.getHideDashboardFormWhenWindowHeight();
    }

    /**
     * Parses the current densities first, so a ParseException leaves the properties unchanged.
     */
    public void copyTo(SystemPropertiesService.Properties properties) throws ParseException {
        List<Float> densities = FormatTool.parseFloatCommaList(currentDensities);

        properties.setLineTitle(lineTitle);
        properties.setLineNumber(lineNumber);
        properties.setSingleLine(singleLine);
        properties.setWrapLine(wrapLine);
        properties.setEmptyContainerReturn(emptyContainerReturn);
        properties.setPositionsClockwise(positionsClockwise);
        properties.setUseTransportStatistic(useTransportStatistic);
        properties.setCurrentDensities(densities);
        properties.setFinishPositionTypes(finishPositionTypes);
        properties.setPtLoading(loadingPositionType);
        properties.setPtUnloading(unloadingPositionType);
        properties.setPtBuffer(bufferPositionType);
        properties.setRelocationTransfer(relocationTransfer);
        properties.setStartProgramDelay(startProgramDelay);
        properties.setMaxStartProgramDelay(maxStartProgramDelay);
        properties.setMaxStartBufferWait(maxStartBufferWait);
        properties.setSuspensionTakeDelayFactor(suspensionTakeDelayFactor);
        properties.setSuspensionTypeTitle(suspensionTypeTitle);
        properties.setSuspensionArea(suspensionArea);
        properties.setSuspensionLoadMaxKg(suspensionLoadMaxKg);
        properties.setFinishPositionLockTime1(finishPositionLockTime1);
        properties.setCylinderTypeTitle(cylinderTypeTitle);
        properties.setCylinderArea(cylinderArea);
        properties.setCylinderLoadMaxKg(cylinderLoadMaxKg);
        properties.setFinishPositionLockTime2(finishPositionLockTime2);
        properties.setBufferFinishPenalty(bufferFinishPenalty);
        properties.setWaitInBufferAfterStartPenalty(waitInBufferAfterStartPenalty);
        properties.setWaitInBufferAfterStartFactor(waitInBufferAfterStartFactor);
        properties.setWaitInStartPositionFactor(waitInStartPositionFactor);
        properties.setHideDashboardFormWhenWindowWidth(hideDashboardFormWhenWindowWidth);
        properties.setHideDashboardFormWhenWindowHeight(hideDashboardFormWhenWindowHeight);
    }

    /**
     * Clears the id and the entity together so the page shows no stale type; the next copyTo then
     * writes null to ptLoading.
     */
    public void clearLoadingPositionType() {
        loadingPositionType = null;
        loadingPositionTypeEntity = null;
    }

    public void clearUnloadingPositionType() {
        unloadingPositionType = null;
        unloadingPositionTypeEntity = null;
    }

    /**
     * After clearing and copyTo, ptBuffer is null, and the graph generator then offers neither
     * buffer steps after the start nor buffers as finish alternatives.
     */
    public void clearBufferPositionType() {
        bufferPositionType = null;
        bufferPositionTypeEntity = null;
    }

}
