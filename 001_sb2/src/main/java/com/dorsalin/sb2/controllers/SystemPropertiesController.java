/*
 * Admin-only editor for the system properties. GET builds the form from the current properties.
 * POST validates the form, copies it into the properties, saves them and redirects back with a
 * formSaved flash flag; on errors it renders the form again with them. Both paths first resolve
 * the form's position type ids to entities through loadFormEntities. showForm adds every position
 * type for the selectors.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.SystemPropertiesForm;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.support.ControllerTool;
import com.dorsalin.sb2.support.FormValidationException;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.text.ParseException;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

@Controller
@RolesAllowed("admin")
@NavigationSection("properties")
@NavigationListUrl(SystemPropertiesController.LIST_URL)
@AllArgsConstructor(onConstructor_ = @Inject)
public class SystemPropertiesController extends ControllerTemplate {
	public static final String LIST_URL = "/properties";
	private final SystemPropertiesService backend;
	private final PositionTypeRepository positionTypeRepository;

	@GetMapping(LIST_URL)
	public String view(HttpServletRequest request, Model model) {
		var form = new SystemPropertiesForm(backend.getProperties());
		loadFormEntities(form);

		return showForm(request, model, form, null);
	}

	private String showForm(HttpServletRequest request, Model model, SystemPropertiesForm form,
							Errors formErrors) {
		// The input flash map is null unless this request follows a redirect, so formSaved is set
		// only on the page shown right after a successful save.
		Map<String, ?> inputFlashMap = RequestContextUtils.getInputFlashMap(request);

		model.addAttribute("form", form);
		model.addAttribute("formErrors", formErrors);
		model.addAttribute("formSaved",
				Optional.ofNullable(inputFlashMap).map(t -> t.get("formSaved")).orElse(null));
		model.addAttribute("positionTypes", positionTypeRepository.findAllByOrderById());

		return "common/properties";
	}

	@PostMapping(LIST_URL)
	public String submit(HttpServletRequest request, Model model, @Valid SystemPropertiesForm form,
					   Errors formErrors, RedirectAttributes redirectAttributes) throws ParseException {
		// Entities are resolved before the error check so that a form rendered again after errors
		// still shows the chosen position types.
		loadFormEntities(form);

		try {
			if (!formErrors.hasErrors()) {
				// copyTo may throw FormValidationException, which skips the save and redirect and
				// falls through to render the form with formErrors.
				form.copyTo(backend.getProperties());
				backend.saveProperties();

				redirectAttributes.addFlashAttribute("formSaved", true);
				// Redirecting after the save means a browser refresh does not post the form again,
				// and the flash flag survives the redirect.
				return ControllerTool.redirectTo(LIST_URL);
			}

		} catch (FormValidationException e) {
			// just show form
		}

		return showForm(request, model, form, formErrors);
	}

	/**
	 * Each of the three position type ids is handled the same way. A null id is left alone, an id
	 * found in the repository gets its entity attached, and an id with no row is cleared from the
	 * form.
	 */
	private void loadFormEntities(SystemPropertiesForm form) {
		if (form.getLoadingPositionType() != null) {
			positionTypeRepository.findById(form.getLoadingPositionType())
					.ifPresentOrElse(form::setLoadingPositionTypeEntity,
							form::clearLoadingPositionType);
		}

		if (form.getUnloadingPositionType() != null) {
			positionTypeRepository.findById(form.getUnloadingPositionType())
					.ifPresentOrElse(form::setUnloadingPositionTypeEntity,
							form::clearUnloadingPositionType);
		}

		if (form.getBufferPositionType() != null) {
			positionTypeRepository.findById(form.getBufferPositionType())
					.ifPresentOrElse(form::setBufferPositionTypeEntity,
							form::clearBufferPositionType);
		}
	}
}
