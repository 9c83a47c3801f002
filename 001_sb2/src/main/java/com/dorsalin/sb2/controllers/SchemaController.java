/*
 * Shows, saves and regenerates an SVG schema. The page and the generate endpoint both pair the SVG
 * with player data that PlayerDataFactory builds from the telemetry message processor. save stores
 * a posted SVG string as it is. generate can first switch the wrapLine system property and save
 * it, then returns a fresh SVG and player data as an Ajax value, and turns any exception into a
 * fail response.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.SchemaGenerationResult;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.service.TelemetryMessageProcessor;
import com.dorsalin.sb2.service.positions.PlayerDataFactory;
import com.dorsalin.sb2.service.positions.SchemaService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Locale;

import lombok.AllArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@NavigationSection("schema")
@RolesAllowed({"admin", "operator", "tech"})
@AllArgsConstructor(onConstructor_ = @Inject)
public class SchemaController extends ControllerTemplate {
    public static final String BASE_URL = "/schema";
    private final SchemaService schemaService;
    private final PlayerDataFactory playerDataFactory;
    private final MessageSource messageSource;
    private final TelemetryMessageProcessor telemetryMessageProcessor;
    private final SystemPropertiesService systemPropertiesService;

    @GetMapping(BASE_URL)
    public String view(Model model) {
        model.addAttribute("schemaSvg", schemaService.load());
        model.addAttribute("schemaPlayerData", playerDataFactory.loadPlayerData(telemetryMessageProcessor));
        return "positions/schema";
    }

    @PostMapping(value = BASE_URL + "/save")
    @ResponseBody
    public AjaxResponse save(@Valid @NotNull @RequestBody String schemaSvg, Errors errors, Locale locale) {
        // Only the first validation error is reported, with its text resolved through
        // MessageSource for the request locale.
        if (errors.hasErrors()) {
            ObjectError firstError = errors.getAllErrors().get(0);
            return AjaxResponse.fail(messageSource.getMessage(firstError, locale));
        }

        // The whole request body is the SVG text and is passed to schemaService unchanged.
        schemaService.save(schemaSvg);

        return AjaxResponse.value(true);
    }

    @GetMapping(value = BASE_URL + "/generate")
    @ResponseBody
    public AjaxResponse generate(@RequestParam(required = false) Boolean wrapLine) {
        // A missing wrapLine keeps the current setting, and the properties are saved only when the
        // value actually changes. The null check must come first because the comparison unboxes
        // wrapLine.
        if (wrapLine != null && wrapLine != systemPropertiesService.getProperties().isWrapLine()) {
            systemPropertiesService.getProperties().setWrapLine(wrapLine);
            systemPropertiesService.saveProperties();
        }

        // The property change is saved before this block, so it stays saved even if generation
        // then fails.
        try {
            var result = new SchemaGenerationResult(schemaService.generateSvg(),
                    playerDataFactory.loadPlayerData(telemetryMessageProcessor));
            return AjaxResponse.value(result);

        } catch (Exception e) {
            // The exception message is returned to the client as the failure text and may be null.
            return AjaxResponse.fail(e.getMessage());
        }
    }
}
