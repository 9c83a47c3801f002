package com.dorsalin.sb2.service.positions;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Published after a position type is deleted, so settings that point at it can be cleared.
 */
@Getter
@RequiredArgsConstructor
public class PositionTypeDeletedEvent {
    private final int id;
}
