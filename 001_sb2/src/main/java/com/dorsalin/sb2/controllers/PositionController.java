/*
 * Web pages for listing, creating, editing, enabling and deleting positions. Each form page goes
 * through showForm, which puts the form, its errors and the select lists into the model and names
 * the JSP. Each submit hands ControllerTool.consumeForm the binding errors, the service call, the
 * redirect to the list for success and a lambda that shows the page again for failure. Operators
 * may view the list, and every change needs admin or tech.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.AjaxResponseWithValue;
import com.dorsalin.sb2.service.positions.PositionForm;
import com.dorsalin.sb2.service.positions.PositionService;
import com.dorsalin.sb2.service.positions.PositionTypeService;
import com.dorsalin.sb2.support.ControllerTool;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Positions (baths) of the line. The service runs no bean validation, so the forms are checked
 * here with @Valid.
 */
@Controller
@NavigationSection("positions")
@NavigationListUrl(PositionController.LIST_URL)
@AllArgsConstructor(onConstructor_ = @Inject)
public class PositionController extends ControllerTemplate {
	public static final String LIST_URL = "/positions";
	private final PositionService backend;
	private final PositionTypeService positionTypeService;

	@RolesAllowed({"operator", "admin", "tech"})
	@GetMapping(LIST_URL)
	public String list(Model model) {
		model.addAttribute("list", backend.list());
		return "positions/position-list";
	}

	/**
	 * Shared by the create, edit and delete pages, where page picks the JSP. "edit" gives
	 * positions/position-edit, which the resolver of ApplicationEntry maps to
	 * /WEB-INF/jsp/positions/position-edit.jsp. errors is null on a first display.
	 */
	private String showForm(String page, Model model, PositionForm form, boolean newInstance, Errors errors) {
		model.addAttribute("form", form);
		model.addAttribute("formErrors", errors);
		model.addAttribute("newInstance", newInstance);
		model.addAttribute("positionTypes", positionTypeService.listForSelect());
		model.addAttribute("containerTypes", PositionService.CONTAINER_TYPES);

		return "positions/position-" + page;
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/create")
	public String showCreate(Model model) {
		// A blank form with newInstance true; create and edit share the edit view and are told
		// apart by this flag.
		return showForm("edit", model, new PositionForm(), true, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/create")
	public String submitCreate(Model model, @Valid PositionForm form, Errors errors) {
		// The same Errors object goes to consumeForm and to the service, so the failure page can
		// show both the @Valid results and whatever create adds, next to the submitted form rather
		// than a reloaded one.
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
	public String submitEdit(Model model, @PathVariable int id, @Valid PositionForm form, Errors errors) {
		// As for create, but with newInstance false and the id taken from the path, not from the
		// form.
		return ControllerTool.consumeForm(errors,
				() -> backend.update(id, form, errors),
				this::redirectToList,
				() -> showForm("edit", model, form, false, errors));
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/switchEnabled")
	@ResponseBody
	public AjaxResponseWithValue<Boolean> switchEnabled(@PathVariable int id, @RequestBody boolean enabled) {
		// The body is a bare JSON boolean with the wanted state; the page gets back the service's
		// result wrapped by AjaxResponse.value, not its own request.
		return AjaxResponse.value(backend.switchEnabled(id, enabled));
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/{id}/delete")
	public String showDelete(Model model, @PathVariable int id) {
		return showForm("delete", model, backend.editForm(id), false, null);
	}

	/**
	 * The page is shown again with the stored values when the position is still a transport end.
	 */
	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/delete")
	public String submitDelete(Model model, @PathVariable int id, PositionForm form, Errors errors) {
		// The form parameter has no @Valid and is not read; it is there because Spring MVC binds
		// an Errors argument to the model attribute declared just before it.
		return ControllerTool.consumeForm(errors,
				() -> backend.delete(id, errors),
				this::redirectToList,
				() -> showForm("delete", model, backend.editForm(id), false, errors));
	}
}
