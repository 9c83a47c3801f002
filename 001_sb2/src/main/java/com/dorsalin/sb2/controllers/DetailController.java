/*
 * Web endpoints for detail records: a list page filled by a paged JSON search, create and edit
 * forms, and delete either by page or by AJAX, all backed by DetailService. Operator, admin and
 * tech roles can view the list, and every change is admin only. Saving goes through
 * ControllerTool.consumeForm, which is given the validation errors, the save action, the success
 * redirect and the form re-render. After a save the browser is sent to the edit page with a
 * formSaved flash attribute.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.AjaxResponseWithValue;
import com.dorsalin.sb2.service.details.DetailForm;
import com.dorsalin.sb2.service.details.DetailListItem;
import com.dorsalin.sb2.service.details.DetailService;
import com.dorsalin.sb2.support.ControllerTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@NavigationSection("details")
@NavigationListUrl(DetailController.LIST_URL)
public class DetailController extends ControllerTemplate {
	public static final String LIST_URL = "/details";
	private final DetailService details;

	@GetMapping(LIST_URL)
	@RolesAllowed({"operator", "admin", "tech"})
	public String list() {
		return "details/list";
	}

	@GetMapping(LIST_URL + "/listPage")
	@RolesAllowed({"operator", "admin", "tech"})
	public @ResponseBody Page<DetailListItem> listPage(
			@RequestParam String search,
			@RequestParam int offset,
			@RequestParam int limit
	) {
		// Turns a row offset into a page number by integer division: offset 40 with limit 20 gives
		// page 2, and offset 45 also gives page 2. limit must be positive, since zero makes the
		// division throw ArithmeticException.
		return details.list(search, PageRequest.of(offset / limit, limit));
	}

	/**
	 * errors is null on first display and holds the binding result after a failed submit; a null
	 * entityId marks a create form.
	 */
	private String showForm(Model model, Integer entityId, DetailForm form, Errors errors) {
		model.addAttribute("formErrors", errors);
		model.addAttribute("form", form);
		model.addAttribute("entityId", entityId);
		return "details/edit";
	}

	private String redirectAfterFormSave(int id, RedirectAttributes redirect) {
		redirect.addFlashAttribute("formSaved", true);
		return ControllerTool.redirectTo(LIST_URL + "/" + id + "/edit");
	}

	@GetMapping(LIST_URL + "/create")
	@RolesAllowed("admin")
	public String showCreate(HttpServletRequest request, Model model) {
		// Moves flash attributes such as formSaved, set by redirectAfterFormSave, into this page's
		// model.
		ControllerTool.addAllFlashAttributes(request, model);
		return showForm(model, null, new DetailForm(), null);
	}

	@PostMapping(LIST_URL + "/create")
	@RolesAllowed("admin")
	public String submitCreate(Model model, @Valid DetailForm form, Errors errors, RedirectAttributes redirect) {
		// create returns the new id, which the success callback needs to build the edit URL; in
		// submitEdit the id comes from the path instead.
		return ControllerTool.consumeForm(
				errors,
				() -> details.create(form),
				id -> redirectAfterFormSave(id, redirect),
				() -> showForm(model, null, form, errors)
		);
	}

	@GetMapping(LIST_URL + "/{id}/edit")
	@RolesAllowed("admin")
	public String showEdit(HttpServletRequest request, Model model, @PathVariable int id) {
		ControllerTool.addAllFlashAttributes(request, model);
		return showForm(model, id, details.editForm(id), null);
	}

	@PostMapping(LIST_URL + "/{id}/edit")
	@RolesAllowed("admin")
	public String submitEdit(
			Model model,
			@PathVariable int id,
			@Valid DetailForm form,
			Errors errors,
			RedirectAttributes redirect
	) {
		return ControllerTool.consumeForm(
				errors,
				() -> details.update(id, form),
				() -> redirectAfterFormSave(id, redirect),
				() -> showForm(model, id, form, errors)
		);
	}

	@GetMapping(LIST_URL + "/{id}/delete")
	@RolesAllowed("admin")
	public String showDelete(Model model, @PathVariable int id) {
		model.addAttribute("form", details.editForm(id));
		return "details/delete";
	}

	@PostMapping(LIST_URL + "/{id}/delete")
	@RolesAllowed("admin")
	public String submitDelete(@PathVariable int id) {
		details.delete(id);
		return redirectToList();
	}

	/**
	 * Shares its path with submitDelete and is chosen when the Accept header is application/json,
	 * so scripts get a JSON value instead of a redirect.
	 */
	@PostMapping(value = LIST_URL + "/{id}/delete", headers = AJAX_HEADERS)
	@RolesAllowed("admin")
	public @ResponseBody AjaxResponseWithValue<Boolean> submitDeleteAjax(@PathVariable int id) {
		details.delete(id);
		return AjaxResponse.value(true);
	}

	@Inject
	public DetailController(final DetailService details) {
		this.details = details;
	}
}
