/*
 * Request body holding a single transport number, which is zero when unset.
 */
package com.dorsalin.sb2.controllers.dto;

import lombok.Data;

@Data
public class TransportRequest {

    private int transport;
}
