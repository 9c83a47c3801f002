/*
 * Serves admin pages for empty containers under /queue/alive: a list view plus create, edit and
 * delete forms. Each GET builds its model through showForm. Each POST hands the bound form and its
 * Errors to ControllerTool.consumeForm, together with three lambdas: a save call on
 * ContainerAliveService, a success view and a fallback that re-renders the same view. A successful
 * create or edit pushes a WebSocket message and redirects to the list with a localized flash
 * message. Delete redirects without either.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.WebSocketBroadcast;
import com.dorsalin.sb2.service.positions.ContainerAliveService;
import com.dorsalin.sb2.service.positions.EmptyContainerForm;
import com.dorsalin.sb2.service.positions.PositionService;
import com.dorsalin.sb2.service.queue.ContainerListService;
import com.dorsalin.sb2.service.users.UserManager;
import com.dorsalin.sb2.support.ControllerTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@NavigationSection("container_queue")
@NavigationListUrl(ContainerAliveController.LIST_URL)
public class ContainerAliveController extends ControllerTemplate {

    /**
     * Base path for every mapping in this controller, and the list URL named in the class
     * annotation.
     */
    public static final String LIST_URL = "/queue/alive";

    private final UserManager userManager;
    private final ContainerAliveService backend;
    private final ContainerListService containerListService;
    private final PositionService positionService;
    private final WebSocketBroadcast webSocketBroadcast;
    private final MessageSource messageSource;
    private final ProcessControlService processControlService;

    /**
     * Fills the queue/alive template; tab marks the empty-container tab, and counts comes from the
     * same ContainerListService.count() the other queue list pages use.
     */
    @GetMapping(LIST_URL)
    public String list(Model model, Locale locale) {
        model.addAttribute(
                "tab", "empty"
        );
        model.addAttribute(
                "list", backend.list(locale)
        );
        model.addAttribute(
                "counts", containerListService.count()
        );
        model.addAttribute(
                "showCreateDate", true
        );
        return "queue/alive";
    }


    /**
     * Shared model setup for the edit and delete pages; viewSuffix selects queue/alive-edit or
     * queue/alive-delete. A null id means a new container, so newInstance is true and the
     * free-position list is queried with null instead of an existing container id.
     */
    private String showForm(
            String viewSuffix,
            Model model,
            EmptyContainerForm form,
            Errors errors,
            Integer id
    ) {
        model.addAttribute("id", id);
        model.addAttribute("newInstance", id == null);
        model.addAttribute("form", form);
        model.addAttribute("formErrors", errors);
        model.addAttribute("positionList", positionService.listFreeAndByContainer(id));
        model.addAttribute("containerTypes", Container.Type.effectiveValues());
        model.addAttribute("containerStates", Container.State.values());
        return "queue/alive-" + viewSuffix;
    }


    /**
     * The localized container.form.saved text is stored as a flash attribute so it survives the
     * redirect to the list page.
     */
    private String redirectAfterFormSave(RedirectAttributes redirect, Locale locale) {
        redirect.addFlashAttribute("flashSuccess",
            messageSource.getMessage("container.form.saved", null, locale));
        return ControllerTool.redirectTo(LIST_URL);
    }


    @GetMapping(LIST_URL + "/create")
    @RolesAllowed("admin")
    public String showCreate(Model model) {
        // A blank form, no errors and a null id put the shared form into create mode.
        return showForm("edit", model, new EmptyContainerForm(), null, null);
    }


    @PostMapping(LIST_URL + "/create")
    @RolesAllowed("admin")
    public String submitCreate(
            Model model,
            EmptyContainerForm form,
            Errors errors,
            Principal principal,
            RedirectAttributes redirect,
            Locale locale
    ) {
        // The creating user is loaded from the request principal inside the save lambda, so the
        // lookup only happens when consumeForm invokes that lambda.
        return ControllerTool.consumeForm(
            errors,
            () -> backend.create(form, userManager.loadUser(principal), errors),
            container -> {
                // WebSocket listeners receive the new container before the browser is redirected.
                webSocketBroadcast.sendContainerAdd(container);
                return redirectAfterFormSave(redirect, locale);
            },
            () -> showForm("edit", model, form, errors, null)
        );
    }


    @GetMapping(LIST_URL + "/{id}/edit")
    @RolesAllowed("admin")
    public String showEdit(HttpServletRequest request, Model model, @PathVariable int id) {
        // Copies the current request's flash attributes into the model before the form is built.
        ControllerTool.addAllFlashAttributes(request, model);
        return showForm("edit", model, backend.edit(id), null, id);
    }


    @PostMapping(LIST_URL + "/{id}/edit")
    @RolesAllowed("admin")
    public String submitEdit(
            Model model,
            @PathVariable int id,
            EmptyContainerForm form,
            Errors errors,
            RedirectAttributes redirect,
            Locale locale
    ) {
        return ControllerTool.consumeForm(
            errors,
            () -> backend.update(id, form, errors),
            container -> {
                // An edit is announced as a scheme update built by ProcessControlService, not as a
                // container-add message.
                webSocketBroadcast.sendSchemeUpdate(processControlService.createUpdateContainerMessage(container));
                return redirectAfterFormSave(redirect, locale);
            },
            () -> showForm("edit", model, form, errors, id)
        );
    }


    @GetMapping(LIST_URL + "/{id}/delete")
    @RolesAllowed("admin")
    public String showDelete(Model model, @PathVariable int id) {
        // The delete page shows the stored values read through backend.edit, with no errors.
        return showForm("delete", model, backend.edit(id),null, id);
    }


    @PostMapping(LIST_URL + "/{id}/delete")
    @RolesAllowed("admin")
    public String submitDelete(
            Model model, @PathVariable int id, EmptyContainerForm form, Errors errors
    ) {
        // Success ignores the deleted container and returns the inherited list redirect, with no
        // flash message and no broadcast.
        return ControllerTool.consumeForm(
            errors,
            () -> backend.delete(id, errors),
            container -> redirectToList(),
            () -> showForm("delete", model, form, errors, id)
        );
    }


    /**
     * Spring supplies all seven collaborators here, and each is kept in a final field.
     */
    @Inject
    public ContainerAliveController(
            final UserManager userManager,
            final ContainerAliveService backend,
            final ContainerListService containerListService,
            final PositionService positionService,
            final WebSocketBroadcast  webSocketBroadcast,
            final MessageSource messageSource,
            final ProcessControlService processControlService
    ) {
        this.userManager = userManager;
        this.backend = backend;
        this.containerListService = containerListService;
        this.positionService = positionService;
        this.webSocketBroadcast = webSocketBroadcast;
        this.messageSource = messageSource;
        this.processControlService = processControlService;
    }
}
