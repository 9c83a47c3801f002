/*
 * Request body holding a single container number, with accessors and constructors generated by
 * Lombok.
 */
package com.dorsalin.sb2.controllers.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContainerRequest {

    private int container;
}
