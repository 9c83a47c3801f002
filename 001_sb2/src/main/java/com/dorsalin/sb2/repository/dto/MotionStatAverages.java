package com.dorsalin.sb2.repository.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * DTO для усредненных данных.
 */
@Getter
@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
public class MotionStatAverages {

    /**
     * Среднее время начала движения
     */
    private final Double avgStartTimeAvg;

    /**
     * Максимальное среднее время начала движения
     */
    private final Float avgStartTimeMax;

    /**
     * Максимальное СКО времени движения
     */
    private final Float stdDevMotionTimeMax;
}
