/*
 * Supplies every controller's model with shared attributes and turns oversized uploads into a 413
 * error. The process-control status and mode-switch table come straight from
 * ProcessControlService. The container-type attributes are rebuilt on each request for the request
 * locale: containerTypeList and containerTypeMap both go through containerTypeNamer, and
 * newContainerTypeInfo joins each type's name, area, load limit and optional SVG icon. No state is
 * kept beyond the four injected services.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.service.content.ContentBlockService;
import com.dorsalin.sb2.service.queue.ContainerTypeInfo;
import com.dorsalin.sb2.support.ContainerTypeNamer;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * Třída určená k deklaraci sdílených atributů všem controllerům.
 */
@ControllerAdvice
public class ControllerShared {
    private final ProcessControlService processControlService;
    private final SystemPropertiesService systemPropertiesService;
    private final MessageSource messageSource;
    private final ContentBlockService contentBlockService;

    /**
     * Handles uploads rejected for exceeding the multipart size limit; sendError writes a 413 with
     * the standard reason phrase, so the servlet container's error-page handling renders it.
     */
    @ExceptionHandler(MaxUploadSizeExceededException.class)
    @ResponseStatus(HttpStatus.PAYLOAD_TOO_LARGE)
    public void onPostTooLarge(HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                HttpStatus.PAYLOAD_TOO_LARGE.getReasonPhrase());
    }

    @ModelAttribute("processControlStatus")
    public ProcessControlService.Status processControlStatus() {
        return processControlService.getCurrentStatus();
    }

    @ModelAttribute("processControlSwitches")
    public EnumMap<ProcessControlService.Mode, EnumSet<ProcessControlService.Mode>> processControlSwitches() {
        // Returns the static table itself, so templates see whatever ProcessControlService holds
        // at request time.
        return ProcessControlService.possibleModeSwitches;
    }

    @ModelAttribute("containerTypeNamer")
    public ContainerTypeNamer containerTypeNamer(Locale locale) {
        return new ContainerTypeNamer(systemPropertiesService.getProperties(), messageSource, locale);
    }

    @ModelAttribute("containerTypeList")
    public List<ContainerTypeInfo> containerTypeList(Locale locale) {
        // A Map.of map has no defined iteration order, so the order of CYLINDER and SUSPENSION in
        // this list is not fixed; each call also builds a fresh map and namer.
        return containerTypeMap(locale).values().stream().toList();
    }

    @ModelAttribute("containerTypeMap")
    public Map<String, ContainerTypeInfo> containerTypeMap(Locale locale) {
        var namer = containerTypeNamer(locale);
        var properties = systemPropertiesService.getProperties();
        // Keys are the enum names, e.g. "CYLINDER". Area and load limit are boxed Floats from
        // system properties and pass through as they are, null included. A Container.Type without
        // an entry here is missing from both the map and the list.
        return Map.of(
                Container.Type.CYLINDER.name(), newContainerTypeInfo(Container.Type.CYLINDER, namer,
                        properties.getCylinderArea(), properties.getCylinderLoadMaxKg()),
                Container.Type.SUSPENSION.name(), newContainerTypeInfo(Container.Type.SUSPENSION, namer,
                        properties.getSuspensionArea(), properties.getSuspensionLoadMaxKg())
        );
    }

    private ContainerTypeInfo newContainerTypeInfo(
            Container.Type type,
            ContainerTypeNamer namer,
            Float area,
            Float loadMaxKg
    ) {
        // The block key is the SVG prefix plus the lower-case type name, e.g. the prefix followed
        // by "cylinder". A block that is absent or not of svg type leaves icon null.
        var icon = contentBlockService.showBlock(ContentBlock.svgContainerTypePrefix + type.name().toLowerCase())
                .filter(t -> t.getType() == ContentBlock.Type.svg)
                .map(ContentBlock::getBody)
                .orElse(null);
        return new ContainerTypeInfo(type, namer.name(type), area, loadMaxKg, icon);
    }

    @Inject
    public ControllerShared(
            final ProcessControlService processControlService,
            final SystemPropertiesService systemPropertiesService,
            final MessageSource messageSource,
            final ContentBlockService contentBlockService
    ) {
        this.processControlService = processControlService;
        this.systemPropertiesService = systemPropertiesService;
        this.messageSource = messageSource;
        this.contentBlockService = contentBlockService;
    }
}
