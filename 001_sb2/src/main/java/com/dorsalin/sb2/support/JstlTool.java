/*
 * Helper object for page templates, created by injection with a message source, a locale, build
 * info and system properties. It translates message codes, escapes HTML, writes JSON, reads the
 * flash success text, turns an authenticated principal into role names and formats readings
 * through FormatTool. The number helpers map null to an empty string, so templates can print their
 * results directly. Translation uses the locale given at construction, while the date and number
 * helpers use the locale passed with each call.
 */
package com.dorsalin.sb2.support;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsalin.sb2.boot.ApplicationProperties;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.service.users.UserPrincipal;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.context.MessageSource;
import org.springframework.security.core.Authentication;
import org.springframework.web.servlet.support.RequestContextUtils;

public class JstlTool {

    private final MessageSource messageSource;

    private final Locale locale;

    @Getter
    private final ApplicationProperties.Build applicationBuild;

    @Getter
    private final SystemPropertiesService.Properties applicationProperties;

    /**
     * One mapper is shared by all instances; a configured ObjectMapper can be used from several
     * threads.
     */
    private final static ObjectMapper JSON = JsonTool.newMapper();





    public String t(String code) {
        // Passing the code as the default means a missing key shows the code itself instead of
        // failing.
        return messageSource.getMessage(code, null, code, locale);
    }


    public String h(String string) {
        if (string == null) {
            return null;
        }

        // Escapes HTML 4 special characters, so "<b>" becomes "&lt;b&gt;".
        return StringEscapeUtils.escapeHtml4(string);
    }


    public String json(Object object) throws JsonProcessingException {
        return JSON.writeValueAsString(object);
    }


    public LocalDateTime localDateTime() {
        return LocalDateTime.now(ZoneId.systemDefault());
    }


    public String dateTimeString(Date date, Locale locale) {
        return FormatTool.dateTimeString(date, locale);
    }


    public String getFlashSuccess(HttpServletRequest request) {
        Map<String, ?> inputFlashMap = RequestContextUtils.getInputFlashMap(request);

        // A missing attribute and a stored null both give null; any other value is returned
        // through toString.
        if (inputFlashMap == null || !inputFlashMap.containsKey(ControllerTool.FLASH_SUCCESS_ATTRIBUTE)) {
            return null;

        } else {
            Object attribute = inputFlashMap.get(ControllerTool.FLASH_SUCCESS_ATTRIBUTE);
            return (attribute == null) ? null : attribute.toString();
        }

    }


    public String hiddenClassIf(Boolean b) {
        // The surrounding spaces let the result sit between other class names; null counts as
        // false.
        return Boolean.TRUE.equals(b) ? " hidden " : " ";
    }


    public Set<String> getRolesFromPrincipal(Principal principal) {
        if (principal instanceof Authentication authentication) {
            // Only an Authentication carries authorities; any other principal, including null,
            // gets an empty set.
            return UserPrincipal.toRoles(authentication.getAuthorities());

        } else {
            return Collections.emptySet();
        }
    }


    /**
     * Null passes through instead of being rounded.
     */
    public Float round1000(Number n) {
        // Rounding is delegated to LangTool.round1000 after converting to float.
        return (n == null) ? null : LangTool.round1000(n.floatValue());
    }


    public String temperatureString(Number n, Locale locale) {
        if (n == null) {
            return "";
        }

        return FormatTool.temperatureString(n.floatValue(), locale);
    }


    public String currentString(Number n, Locale locale) {
        if (n == null) {
            return "";
        }

        return FormatTool.currentString(n.floatValue(), locale);
    }


    public String voltageString(Number n, Locale locale) {
        if (n == null) {
            return "";
        }

        // Voltage uses the same one-decimal formatting as current.
        return FormatTool.currentString(n.floatValue(), locale);
    }





    /**
     * Each dependency is supplied by the injector; the locale given here is used only by t().
     */
    @Inject
    public JstlTool(final MessageSource messageSource,
                    final Locale locale,
                    final ApplicationProperties.Build applicationBuild,
                    final SystemPropertiesService.Properties applicationProperties
    ) {
        this.messageSource = messageSource;
        this.locale = locale;
        this.applicationBuild = applicationBuild;
        this.applicationProperties = applicationProperties;
    }

}
