/*
 * Session report holding a start time, copies of two integer-to-integer maps for containers and
 * transports, and a list of events filled through addEvent.
 */
package com.dorsalin.sb2.repository.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Класс отчета о работе установки.
 */
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class SessionReport {

    /**
     * Время начала отчета.
     */
    @Getter
    @Setter
    private long startTime;

    /**
     * Контейнеры на позициях.
     */
    @Getter
    @Setter
    private Map<Integer, Integer> containerOnPositions;

    /**
     * Позиции транспортов.
     */
    @Getter
    @Setter
    private Map<Integer, Integer> transportPositions;

    /**
     * Список событий.
     */
    @Getter
    @Setter
    private List<SessionEvent> events;


    public SessionReport(long startTime, Map<Integer, Integer> containerOnPositions,
                         Map<Integer, Integer> transportPositions) {
        this.startTime = startTime;
        // The maps are copied, so later changes to the caller's maps do not reach the report; a
        // null map makes the HashMap constructor throw NullPointerException.
        this.containerOnPositions = new HashMap<>(containerOnPositions);
        this.transportPositions = new HashMap<>(transportPositions);
    }

    /**
     * The list is created on the first add, so a report without events holds null, which equals
     * and hashCode treat as different from an empty list.
     */
    public void addEvent(SessionEvent event) {
        if (events == null) {
            events = new ArrayList<>();
        }
        events.add(event);
    }
}
