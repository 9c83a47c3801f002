/*
 * Immutable pair of an integer id and a long count, with generated getters, equality, hashing and
 * string form.
 */
package com.dorsalin.sb2.repository.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Простая проекция для id с количеством.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class IdCount {

    private final int id;
    private final long count;
}
