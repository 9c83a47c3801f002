/*
 * Contract for persisted records identified by an integer id.
 */
package com.dorsalin.sb2.entity;

public interface Entity {
    int getId();
}
