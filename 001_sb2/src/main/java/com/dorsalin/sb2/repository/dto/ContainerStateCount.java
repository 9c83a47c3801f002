package com.dorsalin.sb2.repository.dto;

import com.dorsalin.sb2.entity.detail.Container;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Number of containers per state and position; position is null for containers not placed.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class ContainerStateCount {

    private final Container.State state;
    private final Integer position;
    private final long count;
}
