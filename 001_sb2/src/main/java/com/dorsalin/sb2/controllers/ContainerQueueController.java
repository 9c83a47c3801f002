/*
 * Read-only container queue pages for admin, tech and operator users: a single-container view and
 * three list tabs, planned, online and finished. Each tab renders the shared queue/list template
 * with the first 100 items, the tab name, the URL of its slice endpoint and the counts from
 * ContainerListService. Each tab also sets flags that switch on extra columns. The matching slice
 * endpoints return further pages as JSON for the URL given in sliceUrl.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.service.queue.ContainerListItem;
import com.dorsalin.sb2.service.queue.ContainerListService;
import com.dorsalin.sb2.service.queue.ContainerViewService;
import com.dorsalin.sb2.support.ControllerTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;

import java.util.Locale;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@NavigationSection("container_queue")
public class ContainerQueueController extends ControllerTemplate {

    public static final String BASE_URL = "/queue";

    private final ContainerListService containerListService;
    private final ContainerViewService containerViewService;

    /**
     * First page of 100 items, used for the initial render of every tab.
     */
    private static final Pageable SIZE_100 = Pageable.ofSize(100);


    /**
     * The bare /queue path redirects to the planned tab.
     */
    @GetMapping(BASE_URL)
    public String queue() {
        return ControllerTool.redirectTo(
            BASE_URL + "/planned"
        );
    }


    /**
     * Combines the localized view of the container with the action rules for the same id.
     */
    @GetMapping(BASE_URL + "/{id}")
    @RolesAllowed({"admin", "tech", "operator"})
    public String viewContainer(Model model, Locale locale, @PathVariable int id) {
        model.addAttribute(
                "container",
                containerViewService.view(id, locale)
        );
        model.addAttribute(
                "containerActionRules",
                containerViewService.getActionRules(id)
        );
        return "queue/view";
    }


    @GetMapping(BASE_URL + "/planned")
    @RolesAllowed({"admin", "tech", "operator"})
    public String viewPlanned(Model model, Locale locale) {
        model.addAttribute(
                "tab", "planned"
        );
        model.addAttribute(
                "list", containerListService.listPlanned(locale, SIZE_100)
        );
        model.addAttribute(
                "sliceUrl", BASE_URL + "/planned/slice"
        );
        model.addAttribute(
                "counts", containerListService.count()
        );
        model.addAttribute(
                "showCreateDate", true
        );
        return "queue/list";
    }


    /**
     * Page size and number come straight from the request. Spring Data rejects a pageSize below 1
     * or a negative pageNumber with IllegalArgumentException. For example, pageSize 100 with
     * pageNumber 1 returns items 100 to 199, the page after the initial render.
     */
    @GetMapping(BASE_URL + "/planned/slice")
    @RolesAllowed({"admin", "tech", "operator"})
    @ResponseBody
    public Page<ContainerListItem> viewPlannedSlice(@RequestParam int pageSize, @RequestParam int pageNumber, Locale locale) {
        return containerListService.listPlanned(locale, Pageable.ofSize(pageSize).withPage(pageNumber));
    }


    /**
     * Besides the create date, the online tab also sets showTargetPosition.
     */
    @GetMapping(BASE_URL + "/online")
    @RolesAllowed({"admin", "tech", "operator"})
    public String viewOnline(Model model, Locale locale) {
        model.addAttribute(
                "tab", "online"
        );
        model.addAttribute(
                "list", containerListService.listOnline(locale, SIZE_100)
        );
        model.addAttribute(
                "sliceUrl", BASE_URL + "/online/slice"
        );
        model.addAttribute(
                "counts", containerListService.count()
        );
        model.addAttribute(
                "showTargetPosition", true
        );
        model.addAttribute(
                "showCreateDate", true
        );
        return "queue/list";
    }


    /**
     * Same paging rules as the planned slice, applied to the online list.
     */
    @GetMapping(BASE_URL + "/online/slice")
    @RolesAllowed({"admin", "tech", "operator"})
    @ResponseBody
    public Page<ContainerListItem> viewOnlineSlice(@RequestParam int pageSize, @RequestParam int pageNumber, Locale locale) {
        return containerListService.listOnline(locale, Pageable.ofSize(pageSize).withPage(pageNumber));
    }


    /**
     * The finished tab sets both showCreateDate and showFinishDate.
     */
    @GetMapping(BASE_URL + "/finished")
    @RolesAllowed({"admin", "tech", "operator"})
    public String viewFinished(Model model, Locale locale) {
        model.addAttribute(
                "tab", "finished"
        );
        model.addAttribute(
                "list", containerListService.listFinished(locale, SIZE_100)
        );
        model.addAttribute(
                "sliceUrl", BASE_URL + "/finished/slice"
        );
        model.addAttribute(
                "counts", containerListService.count()
        );
        model.addAttribute(
                "showCreateDate", true
        );
        model.addAttribute(
                "showFinishDate", true
        );
        return "queue/list";
    }


    /**
     * Same paging rules as the planned slice, applied to the finished list.
     */
    @GetMapping(BASE_URL + "/finished/slice")
    @RolesAllowed({"admin", "tech", "operator"})
    @ResponseBody
    public Page<ContainerListItem> viewFinishedSlice(@RequestParam int pageSize, @RequestParam int pageNumber, Locale locale) {
        return containerListService.listFinished(locale, Pageable.ofSize(pageSize).withPage(pageNumber));
    }


    /**
     * Spring injects the list and view services, and both are kept in final fields.
     */
    @Inject
    public ContainerQueueController(final ContainerListService containerListService, final ContainerViewService containerViewService) {
        this.containerListService = containerListService;
        this.containerViewService = containerViewService;
    }
}
