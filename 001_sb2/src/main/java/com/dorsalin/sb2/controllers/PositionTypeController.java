/*
 * Web pages for position types, built like the other list-and-form controllers. showForm fills the
 * model with the form, its errors and the visual templates to choose from. Each submit is run
 * through ControllerTool.consumeForm, with a redirect to the list on success and the form page
 * again on failure. Changes need admin or tech, and operators may view the list.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.service.positions.PositionTypeForm;
import com.dorsalin.sb2.service.positions.PositionTypeService;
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
 * Position types with their current densities. The service checks nothing on save, so the form is
 * checked here with @Valid.
 */
@Controller
@NavigationSection("position_types")
@NavigationListUrl(PositionTypeController.LIST_URL)
@AllArgsConstructor(onConstructor_ = @Inject)
public class PositionTypeController extends ControllerTemplate {
	public static final String LIST_URL = "/positionTypes";
	private final PositionTypeService backend;

	@RolesAllowed({"operator", "admin", "tech"})
	@GetMapping(LIST_URL)
	public String list(Model model) {
		model.addAttribute("list", backend.list());
		return "positions/position-type-list";
	}

	private String showForm(String page, Model model, PositionTypeForm form, boolean newInstance,
							Errors errors) {
		model.addAttribute("form", form);
		model.addAttribute("formErrors", errors);
		model.addAttribute("newInstance", newInstance);
		// Loaded on every display, including the one after a failed submit, so the template select
		// is filled again.
		model.addAttribute("visualTemplates", backend.listVisualTemplates());

		return "positions/position-type-" + page;
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/create")
	public String showCreate(Model model) {
		return showForm("edit", model, new PositionTypeForm(), true, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/create")
	public String submitCreate(Model model, @Valid PositionTypeForm form, Errors errors) {
		// Unlike the position and rectifier profile services, create and update here take no
		// Errors argument.
		return ControllerTool.consumeForm(errors,
				() -> backend.create(form),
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
	public String submitEdit(Model model, @PathVariable int id, @Valid PositionTypeForm form, Errors errors) {
		return ControllerTool.consumeForm(errors,
				() -> backend.update(id, form),
				this::redirectToList,
				() -> showForm("edit", model, form, false, errors));
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/{id}/delete")
	public String showDelete(Model model, @PathVariable int id) {
		// The delete page is filled from the stored type, not from request parameters.
		return showForm("delete", model, backend.editForm(id), false, null);
	}

	/**
	 * A type still used by positions or process actions is kept, and the reasons are shown as
	 * global errors.
	 */
	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/delete")
	public String submitDelete(Model model, @PathVariable int id, PositionTypeForm form, Errors errors) {
		// The form argument has no @Valid and is unused; it gives the Errors argument the model
		// attribute Spring MVC requires right before it.
		return ControllerTool.consumeForm(errors,
				() -> {
					// validateDelete adds the reasons to errors, and throwWhenErrors must come
					// before delete: in the other order the row would be gone before its uses were
					// checked.
					backend.validateDelete(id, errors);
					FormValidationException.throwWhenErrors(errors);
					backend.delete(id);
				},
				this::redirectToList,
				() -> showForm("delete", model, backend.editForm(id), false, errors));
	}
}
