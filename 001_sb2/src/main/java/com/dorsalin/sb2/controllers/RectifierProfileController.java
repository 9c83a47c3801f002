/*
 * Web pages for rectifier profiles: a list plus create, edit and delete forms. showForm fills the
 * model with the form, its errors and the profile types. Submits go through
 * ControllerTool.consumeForm, and the service gets the Errors object on create, update and the
 * delete check. Operators may view the list, and changes need admin or tech.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.service.process.RectifierProfileForm;
import com.dorsalin.sb2.service.process.RectifierProfileService;
import com.dorsalin.sb2.support.ControllerTool;
import com.dorsalin.sb2.support.FormValidationException;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * Rectifier profiles. @Valid checks name and type (default group); the service checks the fields
 * of the chosen type.
 */
@Controller
@NavigationSection("rectifier_profiles")
@NavigationListUrl(RectifierProfileController.LIST_URL)
@AllArgsConstructor(onConstructor_ = @Inject)
public class RectifierProfileController extends ControllerTemplate {
	public static final String LIST_URL = "/rectifierProfiles";
	private final RectifierProfileService backend;

	@RolesAllowed({"operator", "admin", "tech"})
	@GetMapping(LIST_URL)
	public String list(Model model) {
		model.addAttribute("list", backend.list());
		return "process/rectifier-profile-list";
	}

	private String showForm(String page, Model model, RectifierProfileForm form, boolean newInstance,
							Errors errors) {
		model.addAttribute("form", form);
		model.addAttribute("formErrors", errors);
		model.addAttribute("newInstance", newInstance);
		// Built from RectifierProfile.Type.effectiveValues on each display, so the type select
		// comes back after a failed submit too.
		model.addAttribute("profileTypes", RectifierProfile.Type.effectiveValues());

		return "process/rectifier-profile-" + page;
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/create")
	public String showCreate(Model model) {
		return showForm("edit", model, new RectifierProfileForm(), true, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/create")
	public String submitCreate(Model model, @Valid RectifierProfileForm form, Errors errors) {
		// One Errors object gathers the @Valid results from binding and what create adds, so the
		// failure page shows both together with the submitted form.
		return ControllerTool.consumeForm(errors,
				() -> backend.create(form, errors),
				this::redirectToList,
				() -> showForm("edit", model, form, true, errors));
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/{id}/edit")
	public String showEdit(Model model, @PathVariable int id) {
		return showForm("edit", model, backend.editForm(id), false, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/edit")
	public String submitEdit(Model model, @PathVariable int id, @Valid RectifierProfileForm form, Errors errors) {
		// Same as create, but with newInstance false and the id taken from the path.
		return ControllerTool.consumeForm(errors,
				() -> backend.update(id, form, errors),
				this::redirectToList,
				() -> showForm("edit", model, form, false, errors));
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/{id}/delete")
	public String showDelete(Model model, @PathVariable int id) {
		// Read from the service by id; nothing posted is shown.
		return showForm("delete", model, backend.editForm(id), false, null);
	}

	/**
	 * A profile still used by process actions is kept, and the reason is shown as a global error.
	 */
	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/delete")
	public String submitDelete(Model model, @PathVariable int id, RectifierProfileForm form, Errors errors) {
		// The form argument is unvalidated and unused; Spring MVC needs a model attribute right
		// before an Errors argument.
		return ControllerTool.consumeForm(errors,
				() -> {
					// The check fills errors first and throwWhenErrors comes before delete;
					// reversing the order would remove a profile still used by process actions.
					backend.validateDelete(id, errors);
					FormValidationException.throwWhenErrors(errors);
					backend.delete(id);
				},
				this::redirectToList,
				() -> showForm("delete", model, backend.editForm(id), false, errors));
	}
}
