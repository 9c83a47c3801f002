/*
 * Lets the application start from a WAR in a servlet container, with ApplicationEntry as its
 * configuration source.
 */
package com.dorsalin.sb2.boot;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class ServletInitializer extends SpringBootServletInitializer {

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(ApplicationEntry.class);
    }
}
