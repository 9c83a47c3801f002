/*
 * Admin-only user management: a user list, create and edit forms, and a separate password form.
 * Create and edit share showForm, which adds the available roles sorted by their localized labels.
 * Their @Valid submissions go through ControllerTool.consumeForm together with the UserManager
 * call, a redirect to the list and the form renderer. Setting a password checks the errors itself
 * and either resets the password and redirects, or shows the password form again.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.service.users.UserForm;
import com.dorsalin.sb2.service.users.UserManager;
import com.dorsalin.sb2.service.users.UserSetPasswordForm;
import com.dorsalin.sb2.support.ControllerTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.validation.Valid;

import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
@NavigationSection("users")
@NavigationListUrl(UserController.LIST_URL)
@RolesAllowed("admin")
@AllArgsConstructor(onConstructor_ = @Inject)
public class UserController extends ControllerTemplate {
	public static final String LIST_URL = "/users";
	private final UserManager userManager;
	private final MessageSource messageSource;

	@GetMapping(LIST_URL)
	public String showUserList(Model model) {
		model.addAttribute("userList", userManager.viewUsers());

		return "common/user-list";
	}

	private String getRoleLabel(String role, Locale locale) {
		// The label key is "role." plus the role name, and the role name itself is the default.
		// For example, "tech" looks up role.tech and shows "tech" when no message exists.
		return messageSource.getMessage("role." + role, null, role, locale);
	}

	private String showForm(Model model, UserForm user, Errors formErrors, boolean newUser, Locale locale) {
		model.addAttribute("newUser", newUser);
		model.addAttribute("user", user);
		model.addAttribute("formErrors", formErrors);

		// Roles are ordered case-insensitively by their localized label, not by role name. The
		// comparator resolves both labels again on every comparison.
		List<String> availableRoles = userManager.availableRoles().stream()
				.sorted((a, b) -> getRoleLabel(a, locale).compareToIgnoreCase(getRoleLabel(b, locale)))
				.toList();
		model.addAttribute("availableRoles", availableRoles);

		return "common/user-edit";
	}

	@GetMapping(LIST_URL + "/{id}/edit")
	public String showUserEdit(Model model, Locale locale, @PathVariable int id) {
		// newUser false lets the shared template show the form as an edit of user id.
		return showForm(model, userManager.viewUser(id), null, false, locale);
	}

	@PostMapping(LIST_URL + "/{id}/edit")
	public String submitEdit(Model model, Locale locale, @PathVariable int id, @Valid UserForm form,
							 Errors errors) {

		return ControllerTool.consumeForm(errors,
				() -> userManager.updateUser(id, form, errors),
				this::redirectToList,
				() -> showForm(model, form, errors, false, locale));
	}

	@GetMapping(LIST_URL + "/{id}/setPassword")
	public String showSetPassword(Model model) {
		// The GET ignores the path id and only supplies an empty form; the POST below takes the id
		// from the path.
		model.addAttribute("form", new UserSetPasswordForm());

		return "common/user-password";
	}

	@PostMapping(LIST_URL + "/{id}/setPassword")
	public String submitSetPassword(Model model, @PathVariable int id,
									@Valid UserSetPasswordForm form, Errors errors) {

		// A valid form resets the password for id and redirects. Otherwise the same template is
		// shown with the errors and the submitted form.
		if (!errors.hasErrors()) {
			userManager.resetPassword(id, form.getPassword());
			return redirectToList();

		} else {
			model.addAttribute("formErrors", errors);
			model.addAttribute("form", form);

			return "common/user-password";
		}
	}

	@GetMapping(LIST_URL + "/create")
	public String showUserCreate(Model model, Locale locale) {
		// A new empty UserForm with newUser true puts the shared edit template into create mode.
		return showForm(model, new UserForm(), null, true, locale);
	}

	@PostMapping(LIST_URL + "/create")
	public String submitCreate(Model model, Locale locale, @Valid UserForm form, Errors errors) {

		return ControllerTool.consumeForm(errors,
				() -> userManager.createUser(form, errors),
				this::redirectToList,
				() -> showForm(model, form, errors, true, locale));
	}
}
