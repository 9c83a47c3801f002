package com.dorsalin.sb2.service.process.dto;

import com.dorsalin.sb2.entity.process.RectifierProfile;

import lombok.Value;

/**
 * A rectifier profile offered for a process action.
 */
@Value
public class RectifierProfileOption {
    int id;
    String name;
    RectifierProfile.Type type;
}
