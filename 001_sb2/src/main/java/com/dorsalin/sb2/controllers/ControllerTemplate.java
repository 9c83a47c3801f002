/*
 * Base for page controllers: reads the subclass's @NavigationSection into the navigation_section
 * model attribute and builds a redirect to its @NavigationListUrl target.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.support.ControllerTool;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ModelAttribute;

public abstract class ControllerTemplate {
    public static final String AJAX_HEADERS = "Accept=application/json";

    @ModelAttribute("navigation_section")
    public String navigation() {
        var section = AnnotationUtils.findAnnotation(getClass(), NavigationSection.class);
        if (section != null)
            return section.value();
        else
            return null;
    }

    public String redirectToList() {
        var listUrl = AnnotationUtils.findAnnotation(getClass(), NavigationListUrl.class);
        var target = listUrl != null ? listUrl.value() : "";
        // Falls back to "/" when the annotation is absent or its value is blank, so
        // DetailController redirects to "/details".
        return ControllerTool.redirectTo(StringUtils.hasText(target) ? target : "/");
    }
}
