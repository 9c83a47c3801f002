/*
 * Mutable record of one session event: a timestamp, a method name and its arguments, with a getter
 * and a setter on each field.
 */
package com.dorsalin.sb2.repository.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Событие рабочей сессии.
 */
@NoArgsConstructor
public class SessionEvent {

    /**
     * Время события.
     */
    @Getter
    @Setter
    private long time;

    /**
     * Имя метода события.
     */
    @Getter
    @Setter
    private String method;

    /**
     * Аргументы события.
     */
    @Getter
    @Setter
    private Object[] args;

    /**
     * The varargs array is stored as passed, so a caller who passes an explicit array shares it
     * with the event; passing no arguments yields an empty array.
     */
    public SessionEvent(long time, String method, Object... args) {
        this.time = time;
        this.method = method;
        this.args = args;
    }
}
