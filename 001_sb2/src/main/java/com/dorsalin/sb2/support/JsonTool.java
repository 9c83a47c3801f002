/*
 * Creates Jackson ObjectMappers with the Java time module registered, so java.time values can be
 * serialized.
 */
package com.dorsalin.sb2.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JsonTool {

    public static ObjectMapper newMapper() {
        return new ObjectMapper().registerModule(new JavaTimeModule());
    }

}
