/*
 * Handles creating and editing containers under /queue for the admin, tech and operator roles.
 * Each action comes as a page form and as a JSON variant, and the AJAX_HEADERS condition picks the
 * variant. The private helpers submitCreateForm and submitEditForm hold the save-then-broadcast
 * logic and are generic in the result type. The page handlers therefore pass redirect and
 * re-render lambdas, while the AJAX handlers pass AjaxResponse builders. The op/ endpoints answer
 * small JSON lookups for coatings, processes, process actions and details, each delegated to
 * ContainerEditService.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.AjaxResponseWithValue;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.service.WebSocketBroadcast;
import com.dorsalin.sb2.service.details.CoatingListItem;
import com.dorsalin.sb2.service.details.DetailListItem;
import com.dorsalin.sb2.service.details.DetailListView;
import com.dorsalin.sb2.service.process.ProcessListItem;
import com.dorsalin.sb2.service.queue.ContainerEditService;
import com.dorsalin.sb2.service.queue.ContainerForm;
import com.dorsalin.sb2.service.queue.ContainerViewService;
import com.dorsalin.sb2.service.users.UserManager;
import com.dorsalin.sb2.support.ControllerTool;
import com.dorsalin.sb2.support.FormatTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.springframework.context.MessageSource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@NavigationSection("container_queue")
public class ContainerEditController extends ControllerTemplate {

    public static final String BASE_URL = "/queue";

    private final ContainerEditService editService;
    private final WebSocketBroadcast webSocketBroadcast;
    private final UserManager userManager;
    private final MessageSource messageSource;
    private final ContainerViewService containerViewService;
    private final SystemPropertiesService systemPropertiesService;
    private final ProcessControlService processControlService;


    @GetMapping(BASE_URL + "/create")
    @RolesAllowed({"admin", "tech", "operator"})
    public String showCreate(Model model) {
        // A null id and null errors give the blank create form.
        return showForm(model, null, new ContainerForm(), null);
    }


    /**
     * Generic over V so one path serves both view-name Strings and AjaxResponse bodies. The save
     * runs with the current user, and a saved container is broadcast as an add before successView
     * builds the result. fallbackView supplies the result for the error case.
     */
    private <V> V submitCreateForm(
            Principal principal,
            ContainerForm form,
            Errors errors,
            ControllerTool.CompleteView<Container, V> successView,
            Supplier<V> fallbackView
    ) {
        return ControllerTool.consumeForm(
            errors,
            () -> editService.create(userManager.loadUser(principal), form, errors),
            c -> {
                webSocketBroadcast.sendContainerAdd(c);
                return successView.get(c);
            },
            fallbackView
        );
    }


    @PostMapping(BASE_URL + "/create")
    @RolesAllowed({"admin", "tech", "operator"})
    public String submitCreate(
            Model model, Principal principal, ContainerForm form, Errors errors, RedirectAttributes redirect, Locale locale
    ) {
        return submitCreateForm(
            principal,
            form, errors,
            c -> redirectAfterSave(c, redirect, locale),
            () -> showForm(model, null, form, errors)
        );
    }


    /**
     * Same path as submitCreate, told apart only by the AJAX_HEADERS condition. The form arrives
     * as a JSON request body. Success returns just the new container id, while failure returns the
     * errors resolved through the MessageSource for the request locale.
     */
    @PostMapping(value = BASE_URL + "/create", headers = AJAX_HEADERS)
    @RolesAllowed({"admin", "tech", "operator"})
    @ResponseBody
    public AjaxResponse submitCreateAjax(Locale locale, Principal principal, @RequestBody ContainerForm form, Errors errors) {
        return submitCreateForm(
            principal,
            form, errors,
            c -> AjaxResponse.value(c.getId()),
            () -> AjaxResponse.fail(errors, messageSource, locale)
        );
    }


    /**
     * Redirects to the container's own view page (id 42 gives /queue/42) and carries the localized
     * containerForm.submitSuccess message as a flash attribute.
     */
    private String redirectAfterSave(Container c, RedirectAttributes redirect, Locale locale) {
        redirect.addFlashAttribute("flashSuccess",
            messageSource.getMessage(
                "containerForm.submitSuccess", null, locale
            ));
        return ControllerTool.redirectTo(BASE_URL + "/" + c.getId());
    }


    @GetMapping(BASE_URL + "/{id}/edit")
    @RolesAllowed({"admin", "tech", "operator"})
    public String showEdit(
            HttpServletRequest request,
            Model model, @PathVariable int id
    ) {
        // Copies the current request's flash attributes into the model before the form is built.
        ControllerTool.addAllFlashAttributes(request, model);
        return showForm(model, id, editService.editForm(id), null);
    }


    /**
     * JSON twin of showEdit that returns the form data itself instead of a view.
     */
    @GetMapping(
            value = BASE_URL + "/{id}/edit",
            headers = AJAX_HEADERS
    )
    @RolesAllowed({"admin", "tech", "operator"})
    @ResponseBody
    public AjaxResponse showEditAjax(@PathVariable int id) {
        return AjaxResponse.value(editService.editForm(id));
    }


    /**
     * Unlike create, an edit sends two WebSocket messages before the success view is produced: a
     * container-modify, then a scheme update built by ProcessControlService.
     */
    private <V> V submitEditForm(
            int id,
            Principal principal,
            ContainerForm form,
            Errors errors,
            ControllerTool.CompleteView<Container, V> successView,
            Supplier<V> fallbackView
    ) {
        return ControllerTool.consumeForm(
            errors,
            () -> editService.update(id, userManager.loadUser(principal), form, errors),
            c -> {
                webSocketBroadcast.sendContainerModify(c);
                webSocketBroadcast.sendSchemeUpdate(processControlService.createUpdateContainerMessage(c));
                return successView.get(c);
            },
            fallbackView
        );
    }


    @PostMapping(BASE_URL + "/{id}/edit")
    @RolesAllowed({"admin", "tech", "operator"})
    public String submitEdit(
            Model model, @PathVariable int id, Principal principal, ContainerForm form, Errors errors, RedirectAttributes redirect, Locale locale
    ) {
        return submitEditForm(
            id,
            principal,
            form, errors,
            c -> redirectAfterSave(c, redirect, locale),
            () -> showForm(model, id, form, errors)
        );
    }


    /**
     * JSON edit; on success it echoes the container id, and on failure it returns the localized
     * errors.
     */
    @PostMapping(value = BASE_URL + "/{id}/edit", headers = AJAX_HEADERS)
    @RolesAllowed({"admin", "tech", "operator"})
    @ResponseBody
    public AjaxResponse submitEditAjax(Locale locale, @PathVariable int id, Principal principal, @RequestBody ContainerForm form, Errors errors) {
        return submitEditForm(
            id,
            principal,
            form, errors,
            c -> AjaxResponse.value(c.getId()),
            () -> AjaxResponse.fail(errors, messageSource, locale)
        );
    }


    /**
     * Builds the shared queue/edit model. entityNew is derived from a null id, and
     * containerActionRules is requested with that same id, which is null on create.
     * currentDensities is read from the system properties on every render.
     */
    private String showForm(Model model, Integer id, ContainerForm form, Errors errors) {
        model.addAttribute("entityNew", id == null);
        model.addAttribute("entityId", id);
        model.addAttribute("form", form);
        model.addAttribute("formErrors", errors);
        model.addAttribute("containerTypes", Container.Type.effectiveValues());
        model.addAttribute("containerActionRules", containerViewService.getActionRules(id));
        model.addAttribute("currentDensities", systemPropertiesService.getProperties().getCurrentDensities());
        return "queue/edit";
    }


    /**
     * Returns the coatings available for the given process and set of details; the primitive id
     * array is boxed into a list for the service.
     */
    @GetMapping(BASE_URL + "/op/selectCoatings")
    @ResponseBody
    public AjaxResponseWithValue<List<CoatingListItem>> queryContainerCoatings(@RequestParam int process, @RequestParam int[] details) {
        return AjaxResponse.value(editService.queryAvailableCoatings(process, FormatTool.toBoxedList(details)));
    }


    /**
     * Turns offset/limit into a page index by integer division: offset 40 with limit 20 gives page
     * 2, and offset 45 also gives page 2. A limit of 0 throws ArithmeticException before the
     * service is called. details may be omitted, and then a null array is passed to
     * FormatTool.toBoxedList.
     */
    @GetMapping(BASE_URL + "/op/selectProcesses")
    @ResponseBody
    public AjaxResponseWithValue<Page<ProcessListItem>> queryContainerProcesses(@RequestParam String search,
                                                                                @RequestParam(required = false) int[] details,
                                                                                @RequestParam int offset, @RequestParam int limit) {
        return AjaxResponse.value(
            editService.queryAvailableProcesses(search, FormatTool.toBoxedList(details), PageRequest.of(offset / limit, limit))
        );
    }


    /**
     * Returns the actions defined for a process as ActionForm entries.
     */
    @GetMapping(BASE_URL + "/op/queryProcessActions")
    @ResponseBody
    public AjaxResponseWithValue<List<ContainerForm.ActionForm>> queryProcessActions(@RequestParam int process) {
        return AjaxResponse.value(editService.queryProcessActions(process));
    }


    @GetMapping(BASE_URL + "/op/searchDetails")
    @ResponseBody
    public AjaxResponseWithValue<Page<DetailListItem>> searchDetails(
        @RequestParam(required = false) String searchText,
        @RequestParam(required = false) Integer coating,
        @RequestParam(required = false) int[] details,
        @RequestParam(required = false, defaultValue = "false") boolean withCoatings
    ) {
        // Results are capped at 10 per page; withCoatings is false when the parameter is absent.
        DetailListView listView = new DetailListView().withCoatings(withCoatings).withPageSize(10);
        // A coating id switches to the coating-based search; without one, the search is driven by
        // the detail ids already chosen.
        if (coating != null) {
            return AjaxResponse.value(editService.searchOtherDetailsByCoating(searchText, coating, FormatTool.toBoxedList(details), listView));
        }
        return AjaxResponse.value(editService.searchOtherDetailsByDetails(searchText, FormatTool.toBoxedList(details), listView));
    }


    /**
     * Spring injects the seven collaborators here, and each is kept in a final field.
     */
    @Inject
    public ContainerEditController(
        final ContainerEditService editService,
        final WebSocketBroadcast webSocketBroadcast,
        final UserManager userManager,
        final MessageSource messageSource,
        final ContainerViewService containerViewService,
        final SystemPropertiesService systemPropertiesService,
        final ProcessControlService processControlService
    ) {
        this.editService = editService;
        this.webSocketBroadcast = webSocketBroadcast;
        this.userManager = userManager;
        this.messageSource = messageSource;
        this.containerViewService = containerViewService;
        this.systemPropertiesService = systemPropertiesService;
        this.processControlService = processControlService;
    }
}
