package com.dorsalin.sb2.controllers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Section list URL, used as the redirect target back to the list.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NavigationListUrl {
    /**
     * A blank value makes redirectToList() fall back to "/".
     */
    String value();
}
