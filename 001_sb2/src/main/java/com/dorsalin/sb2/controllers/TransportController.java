/*
 * Manages transports. The list page shows every transport together with the motion statistics
 * count and averages. Create, edit and delete forms share one form renderer, a JSON endpoint
 * toggles the enabled flag, and another endpoint deletes all motion statistics. Operators, admins
 * and techs can view the list, while every changing endpoint is limited to admin and tech by
 * method-level @RolesAllowed. Form submissions go through ControllerTool.consumeForm with the
 * backend call, a redirect to the list and the form renderer.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.AjaxResponseWithValue;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.repository.MotionStatRepository;
import com.dorsalin.sb2.repository.dto.MotionStatAverages;
import com.dorsalin.sb2.service.positions.PositionService;
import com.dorsalin.sb2.service.positions.TransportForm;
import com.dorsalin.sb2.service.positions.TransportService;
import com.dorsalin.sb2.support.ControllerTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@NavigationSection("transports")
@NavigationListUrl(TransportController.LIST_URL)
@AllArgsConstructor(onConstructor_ = @Inject)
public class TransportController extends ControllerTemplate {
	public static final String LIST_URL = "/transports";
	private final TransportService backend;
	private final PositionService positionService;
	private final MotionStatRepository motionStatRepository;

	@RolesAllowed({"operator", "admin", "tech"})
	@GetMapping(LIST_URL)
	public String list(Model model) {
		long motionStatCount = motionStatRepository.count();
		MotionStatAverages motionStatAverages = motionStatRepository.averages();
		model.addAttribute("list", backend.list());
		model.addAttribute("motionStatCount", motionStatCount);
		model.addAttribute("motionStatAverages", motionStatAverages);
		return "positions/transport-list";
	}

	/**
	 * page picks the template, transport-edit or transport-delete, and newInstance tells the
	 * template whether it is creating or editing. Every rendering reloads the transport types and
	 * the list of positions.
	 */
	private String showForm(String page, Model model, TransportForm form, boolean newInstance,
							Errors errors) {
		model.addAttribute("form", form);
		model.addAttribute("formErrors", errors);
		model.addAttribute("newInstance", newInstance);
		model.addAttribute("transportTypes", Transport.Type.effectiveValues());
		model.addAttribute("positions", positionService.list());

		return "positions/transport-" + page;
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/create")
	public String showCreate(Model model) {
		// A new empty form, with newInstance true, is what separates create from edit in the
		// shared edit template.
		return showForm("edit", model, new TransportForm(), true, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/create")
	public String submitCreate(Model model, TransportForm form, Errors errors) {
		// The form carries no @Valid here, and backend.create receives the Errors object so it can
		// record its own problems before consumeForm picks a branch.
		return ControllerTool.consumeForm(errors,
				() -> backend.create(form, errors),
				this::redirectToList,
				() -> showForm("edit", model, form, true, errors));
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/{id}/edit")
	public String showEdit(Model model, @PathVariable int id) {
		// Edit loads the current transport into a form by id; the POST below updates that same id.
		return showForm("edit", model, backend.editForm(id), false, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/edit")
	public String submitEdit(Model model, @PathVariable int id, TransportForm form, Errors errors) {
		return ControllerTool.consumeForm(errors,
				() -> backend.update(id, form, errors),
				this::redirectToList,
				() -> showForm("edit", model, form, false, errors));
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/switchEnabled")
	@ResponseBody
	public AjaxResponseWithValue<Boolean> switchEnabled(@PathVariable int id, @RequestBody boolean enabled) {
		// The request body is a bare JSON boolean, and the response carries whatever value
		// switchEnabled returns.
		return AjaxResponse.value(backend.switchEnabled(id, enabled));
	}

	@RolesAllowed({"admin", "tech"})
	@GetMapping(LIST_URL + "/{id}/delete")
	public String showDelete(Model model, @PathVariable int id) {

		// The delete confirmation page reuses editForm so it can show the transport's current
		// data.
		return showForm("delete", model, backend.editForm(id), false, null);
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/{id}/delete")
	public String submitDelete(Model model, @PathVariable int id, TransportForm form, Errors errors) {
		return ControllerTool.consumeForm(errors,
				() -> backend.delete(id),
				this::redirectToList,
				() -> showForm("delete", model, form, false, errors));
	}

	@RolesAllowed({"admin", "tech"})
	@PostMapping(LIST_URL + "/dropMotionStat")
	public String dropMotionStat() {
		// Removes every motion statistics row, which resets the count and averages shown on the
		// list page.
		motionStatRepository.deleteAll();
		return redirectToList();
	}
}
