/*
 * Admin-only create, edit and delete pages for content blocks keyed by a string code, under
 * /content. GET handlers fill the shared common/content-edit or common/content-delete template
 * through showForm. POST handlers pass the block operation to ControllerTool.consumeForm, with the
 * inherited list redirect as the success view and a re-render of the same form as the fallback.
 * Create and edit bind the posted form with @Valid, so validation errors are already in Errors
 * when consumeForm receives it.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.service.content.ContentBlockForm;
import com.dorsalin.sb2.service.content.ContentBlockService;
import com.dorsalin.sb2.support.ControllerTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.validation.Valid;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * The class-level admin role applies to every handler in this controller.
 */
@Controller
@NavigationSection("content_blocks")
@NavigationListUrl(ContentBlockController.LIST_URL)
@RolesAllowed("admin")
public class ContentBlockController extends ControllerTemplate {

    public static final String LIST_URL = "/content";

    private final ContentBlockService backend;

    @GetMapping(LIST_URL)
    public String showList(Model model) {
        model.addAttribute(
                "list", backend.list()
        );
        return "common/content-list";
    }


    /**
     * Since no nullable id is passed, the new/edit flag is an explicit argument; contentBlockTypes
     * lists every ContentBlock.Type for the type choice.
     */
    private String showForm(
            String pageSuffix,
            Model model,
            ContentBlockForm contentBlockForm,
            Errors formErrors,
            boolean newInstance
    ) {
        model.addAttribute(
                "newInstance", newInstance
        );
        model.addAttribute(
                "form", contentBlockForm
        );
        model.addAttribute(
                "formErrors", formErrors
        );
        model.addAttribute(
                "contentBlockTypes", ContentBlock.Type.values()
        );
        return "common/content-" + pageSuffix;
    }


    @GetMapping(LIST_URL + "/create")
    public String showCreate(Model model) {
        return showForm(
                "edit",
                model,
                new ContentBlockForm(),
                null,
                true
        );
    }


    @PostMapping(LIST_URL + "/create")
    public String submitCreate(
            Model model,
            @Valid ContentBlockForm contentBlockForm,
            Errors errors
    ) {
        // The save lambda returns nothing, so the success view takes no saved value and is simply
        // the inherited redirectToList.
        return ControllerTool.consumeForm(
                errors,
                () -> {
                    backend.createBlock(contentBlockForm);
                },
                this::redirectToList,
                () -> showForm("edit", model, contentBlockForm, errors, true)
        );
    }


    @GetMapping(LIST_URL + "/{code}/edit")
    public String showEdit(
            Model model, @PathVariable String code
    ) {
        // Loads the stored block for code into a form for editing.
        return showForm(
                "edit",
                model, backend.editBlock(code),
                null,
                false
        );
    }


    @PostMapping(LIST_URL + "/{code}/edit")
    public String submitEdit(
            Model model,
            @PathVariable String code,
            @Valid ContentBlockForm contentBlockForm,
            Errors errors
    ) {
        // The path code, not a field of the posted form, selects the block to update.
        return ControllerTool.consumeForm(
                errors,
                () -> {
                    backend.updateBlock(code, contentBlockForm);
                },
                this::redirectToList,
                () -> showForm("edit", model, contentBlockForm, errors, false)
        );
    }


    @GetMapping(LIST_URL + "/{code}/delete")
    public String showDelete(
            Model model,
            @PathVariable String code
    ) {
        return showForm(
                "delete",
                model,
                backend.editBlock(code),
                null,
                false
        );
    }


    @PostMapping(LIST_URL + "/{code}/delete")
    public String submitDelete(Model model, @PathVariable String code) {
        // Delete posts no form, so the stored block is reloaded and wrapped in a fresh, empty
        // BeanPropertyBindingResult named contentBlockForm. This gives consumeForm an Errors
        // object and gives the fallback a form to redisplay.
        ContentBlockForm contentBlockForm = backend.editBlock(code);
        BeanPropertyBindingResult errors = new BeanPropertyBindingResult(contentBlockForm, "contentBlockForm");
        return ControllerTool.consumeForm(
                errors,
                () -> {
                    backend.deleteBlock(code);
                },
                this::redirectToList,
                () -> showForm("delete", model, contentBlockForm, errors, false)
        );
    }


    /**
     * Spring injects the content block service here.
     */
    @Inject
    public ContentBlockController(final ContentBlockService backend) {
        this.backend = backend;
    }
}
