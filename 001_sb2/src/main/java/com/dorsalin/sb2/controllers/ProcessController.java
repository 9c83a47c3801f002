/*
 * Web pages for processes: a searched, paged list plus create, edit and delete forms. showForm
 * puts the form, its errors and three select lists into the model. Each submit goes through
 * ControllerTool.consumeForm with the service call, a redirect to the list for success and the
 * form page again for failure. The service gets the Errors object on create and update and does
 * the checking there. Changes need admin or tech.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.process.ProcessForm;
import com.dorsalin.sb2.service.process.ProcessService;
import com.dorsalin.sb2.support.ControllerTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Processes and their actions. The service validates the form itself after dropping the phantom
 * action rows, so there is no @Valid here.
 */
@Controller
@NavigationSection("processes")
@NavigationListUrl(ProcessController.LIST_URL)
@AllArgsConstructor(onConstructor_ = @Inject)
public class ProcessController extends ControllerTemplate {
	public static final String LIST_URL = "/processes";
	/**
	 * Rows per list page; page 2 (zero based) covers rows 100 to 149 of the sorted result.
	 */
	private static final int PAGE_SIZE = 50;
	private final ProcessService backend;

	/**
	 * The repository query has no order of its own, so the page request sorts by code.
	 */
	@RolesAllowed({"operator", "admin", "tech"})
	@GetMapping(LIST_URL)
	public String list(Model model, @RequestParam(defaultValue = "") String search,
					   @RequestParam(defaultValue = "0") int page) {
		// Echoed back so the search field keeps its text across pages; an empty text is the
		// default when the parameter is missing.
		model.addAttribute("search", search);
		// PageRequest.of rejects a negative page with IllegalArgumentException, so ?page=-1 fails
		// before the service is called.
		model.addAttribute("list", backend.list(search, PageRequest.of(page, PAGE_SIZE, Sort.by("code"))));
		return "process/process-list";
	}

	private String showForm(String page, Model model, ProcessForm form, boolean newInstance, Errors errors) {
		model.addAttribute("form", form);
		model.addAttribute("formErrors", errors);
		model.addAttribute("newInstance", newInstance);
		model.addAttribute("containerTypes", Container.Type.effectiveValues());
		model.addAttribute("positionTypes", backend.listPositionTypesForActions());
		model.addAttribute("rectifierProfiles", backend.listRectifierProfilesForActions());

		return "process/process-" + page;
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/create")
	public String showCreate(Model model) {
		// Blank form with newInstance true; create and edit share the process-edit view.
		return showForm("edit", model, new ProcessForm(), true, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/create")
	public String submitCreate(Model model, ProcessForm form, Errors errors) {
		return ControllerTool.consumeForm(errors,
				() -> backend.create(form, errors),
				this::redirectToList,
				() -> showForm("edit", model, form, true, errors));
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/{id}/edit")
	public String showEdit(Model model, @PathVariable int id) {
		return showForm("edit", model, backend.buildEditForm(id), false, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/edit")
	public String submitEdit(Model model, @PathVariable int id, ProcessForm form, Errors errors) {
		return ControllerTool.consumeForm(errors,
				() -> backend.update(id, form, errors),
				this::redirectToList,
				() -> showForm("edit", model, form, false, errors));
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/{id}/delete")
	public String showDelete(Model model, @PathVariable int id) {
		return showForm("delete", model, backend.buildDeleteForm(id), false, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/delete")
	public String submitDelete(Model model, @PathVariable int id, ProcessForm form, Errors errors) {
		// No validateDelete step runs before delete here, unlike for position types and rectifier
		// profiles. A failure page is built from buildDeleteForm, not from the posted form, which
		// is unbound and only gives Errors its target.
		return ControllerTool.consumeForm(errors,
				() -> backend.delete(id),
				this::redirectToList,
				() -> showForm("delete", model, backend.buildDeleteForm(id), false, errors));
	}
}
