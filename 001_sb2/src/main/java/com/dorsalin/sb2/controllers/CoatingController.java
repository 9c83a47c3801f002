/*
 * Serves the admin pages for coatings: a list fed by JSON pages, create, edit and delete forms,
 * the list of details attached to a coating, and small JSON calls that attach or detach a detail
 * or fetch layer names for a process. Form posts go through ControllerTool.consumeForm with a save
 * step, a success step and a re-render step. Create and edit success redirect to the coating's
 * edit page with a flash message, while delete success uses the inherited redirectToList.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.AjaxResponseWithValue;
import com.dorsalin.sb2.service.details.CoatingForm;
import com.dorsalin.sb2.service.details.CoatingFormLayers;
import com.dorsalin.sb2.service.details.CoatingListItem;
import com.dorsalin.sb2.service.details.CoatingService;
import com.dorsalin.sb2.service.details.DetailListItem;
import com.dorsalin.sb2.support.ControllerTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import lombok.AllArgsConstructor;

import org.springframework.context.MessageSource;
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
@AllArgsConstructor(onConstructor = @__(@Inject))
@NavigationSection("coatings")
@NavigationListUrl(CoatingController.LIST_URL)
public class CoatingController extends ControllerTemplate {

  public static final String LIST_URL = "/coatings";
  private final CoatingService backend;
  private final MessageSource messageSource;

  @GetMapping(LIST_URL)
  @RolesAllowed({"operator", "admin", "tech"})
  public String list() {
    return "details/coating-list";
  }

  @GetMapping(LIST_URL + "/listPage")
  @RolesAllowed({"operator", "admin", "tech"})
  @ResponseBody
  public Page<CoatingListItem> listPage(
      @RequestParam String search,
      @RequestParam int offset,
      @RequestParam int limit) {
    // offset and limit become a page index by integer division, e.g. offset 20 and limit 10 give
    // page 2; offset 25 also gives page 2, so rows still start at 20. A limit of 0 throws
    // ArithmeticException before PageRequest is built.
    return backend.list(search, PageRequest.of(offset / limit, limit));
  }

  private String showForm(
      String viewSuffix, Model model,
      CoatingForm form,
      Errors errors, Integer entityId) {
    // A null entityId marks a new coating and sets newInstance; the view name is details/coating-
    // plus the suffix, e.g. "edit" gives details/coating-edit.
    model.addAttribute("entityId", entityId);
    model.addAttribute("newInstance", entityId == null);
    model.addAttribute("form", form);
    model.addAttribute("formErrors", errors);
    return "details/coating-" + viewSuffix;
  }

  private String redirectAfterFormSave(int id, RedirectAttributes redirect, Locale locale) {
    // A flash attribute outlives the redirect; for id 7 the target is /coatings/7/edit.
    redirect.addFlashAttribute("flashSuccess",
        messageSource.getMessage("coating.form.updateSuccess", null, locale));
    return ControllerTool.redirectTo(LIST_URL + '/' + id + "/edit");
  }

  @GetMapping(LIST_URL + "/create")
  @RolesAllowed("admin")
  public String showCreate(Model model) {
    // Shows an empty CoatingForm with no errors and no id, so the page renders as a new coating.
    return showForm("edit", model, new CoatingForm(), null, null);
  }

  @PostMapping(LIST_URL + "/create")
  @RolesAllowed("admin")
  public String submitCreate(
      Model model, CoatingForm form,
      Errors errors, RedirectAttributes redirect, Locale locale) {
    // The same Errors object goes to backend.create so the service can add its own failures; the
    // success step redirects using the id of the coating it returns.
    return ControllerTool.consumeForm(errors,
        () -> backend.create(form, errors),
        coating -> redirectAfterFormSave(coating.getId(), redirect, locale),
        () -> showForm("edit", model, form, errors, null));
  }

  @GetMapping(LIST_URL + "/{id}/edit")
  @RolesAllowed("admin")
  public String showEdit(HttpServletRequest request, Model model, @PathVariable int id) {
    // Flash attributes from the request, such as flashSuccess set by redirectAfterFormSave, are
    // added to the model before the stored coating is loaded into the form.
    ControllerTool.addAllFlashAttributes(request, model);
    return showForm("edit", model, backend.edit(id), null, id);
  }

  @PostMapping(LIST_URL + "/{id}/edit")
  @RolesAllowed("admin")
  public String submitEdit(Model model, @PathVariable int id,
                           CoatingForm form,
                           Errors errors,
                           RedirectAttributes redirect,
                           Locale locale) {
    return ControllerTool.consumeForm(errors,
        () -> backend.update(id, form, errors),
        () -> redirectAfterFormSave(id, redirect, locale),
        () -> showForm("edit", model, form, errors, id));
  }

  @GetMapping(LIST_URL + "/{id}/delete")
  @RolesAllowed("admin")
  public String showDelete(Model model, @PathVariable int id) {
    // The delete confirmation shows the same stored form data as edit, under the delete view.
    return showForm("delete", model, backend.edit(id), null, id);
  }

  @PostMapping(LIST_URL + "/{id}/delete")
  @RolesAllowed("admin")
  public String submitDelete(
      Model model,
      @PathVariable int id,
      CoatingForm form,
      Errors errors
  ) {
    // Only the id is used to delete; the posted form is used only by the re-render step.
    return ControllerTool.consumeForm(errors,
        () -> backend.delete(id),
        this::redirectToList,
        () -> showForm("delete", model, form, errors, id));
  }

  @GetMapping(LIST_URL + "/{id}/details")
  @RolesAllowed("admin")
  public String showDetails(HttpServletRequest request, Model model, @PathVariable int id) {
    ControllerTool.addAllFlashAttributes(request, model);
    model.addAttribute("coating", backend.findSure(id));
    return "details/coating-detail-list";
  }

  @GetMapping(LIST_URL + "/{id}/detailsPage")
  @RolesAllowed("admin")
  @ResponseBody
  public Page<DetailListItem> showDetailsPage(
      @PathVariable int id, @RequestParam int offset, @RequestParam int limit) {
    // Same offset-to-page conversion as listPage, so limit must not be 0.
    return backend.listDetails(id, PageRequest.of(offset / limit, limit));
  }

  @PostMapping(LIST_URL + "/{id}/addDetail")
  @RolesAllowed("admin")
  @ResponseBody
  public AjaxResponseWithValue<Boolean> addDetail(@PathVariable int id, @RequestParam int detail) {
    // detail is a request parameter, not part of the path; the reply is true once the service
    // returns.
    backend.addDetailToCoating(id, detail);
    return AjaxResponse.value(true);
  }

  @PostMapping(LIST_URL + "/{id}/removeDetail")
  @RolesAllowed("admin")
  @ResponseBody
  public AjaxResponseWithValue<Boolean> removeDetail(@PathVariable int id, @RequestParam int detail) {
    backend.removeDetailFromCoating(id, detail);
    return AjaxResponse.value(true);
  }

  @GetMapping(LIST_URL + "/op/dynamicLayerNames")
  @ResponseBody
  public AjaxResponseWithValue<CoatingFormLayers> getDynamicLayerNames(
     @RequestParam int process
  ) {
    return AjaxResponse.value(backend.getDynamicLayerNames(process));
  }

}
