/*
 * Serves the JSON endpoints of the operator screen: read-only queries for status, alerts, player
 * state, move targets, details and list rows, and commands that move, load, cancel, finish, lock
 * or re-step containers and transports. Each handler forwards its arguments to one service and
 * wraps what comes back with AjaxResponse.value, so successful replies carry status "ok". Commands
 * whose service call returns nothing answer true, which only means no exception was thrown. A
 * BusinessLogicException from any handler here is caught by onBusinessLogicException and becomes
 * an "error" reply with a localized message.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.AjaxResponseWithValue;
import com.dorsalin.sb2.controllers.dto.ChangeStepContainerRequest;
import com.dorsalin.sb2.controllers.dto.ContainerRequest;
import com.dorsalin.sb2.controllers.dto.FinishContainerRequest;
import com.dorsalin.sb2.controllers.dto.MoveContainerRequest;
import com.dorsalin.sb2.controllers.dto.MoveTransportRequest;
import com.dorsalin.sb2.controllers.dto.PlayerStateData;
import com.dorsalin.sb2.controllers.dto.TransportRequest;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.TelemetryMessageProcessor;
import com.dorsalin.sb2.service.details.DetailListItem;
import com.dorsalin.sb2.service.details.DetailService;
import com.dorsalin.sb2.service.positions.PlayerDataFactory;
import com.dorsalin.sb2.service.positions.PositionSelectOption;
import com.dorsalin.sb2.service.positions.PositionService;
import com.dorsalin.sb2.service.positions.SchemaService;
import com.dorsalin.sb2.service.process.ProcessListItem;
import com.dorsalin.sb2.service.process.ProcessService;
import com.dorsalin.sb2.service.queue.ContainerListItem;
import com.dorsalin.sb2.service.queue.ContainerListService;
import com.dorsalin.sb2.service.queue.ContainerViewService;
import com.dorsalin.sb2.service.queue.ProgramStepSelectOption;
import com.dorsalin.sb2.service.system.PrometheusService;
import com.dorsalin.sb2.support.BusinessLogicExceptionTool;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class AjaxController {

  private final ProcessControlService processControlService;
  private final PositionService positionService;
  private final ContainerViewService containerViewService;
  private final MessageSource messageSource;

  private final SchemaService schemaService;
  private final PlayerDataFactory playerDataFactory;

  private final DetailService detailService;
  private final ContainerListService containerListService;
  private final ProcessService processService;
  private final PrometheusService prometheusService;
  private final TelemetryMessageProcessor telemetryMessageProcessor;

  @ExceptionHandler(BusinessLogicException.class)
  @ResponseBody
  public AjaxResponse onBusinessLogicException(
      BusinessLogicException ex, Locale locale) {
    return AjaxResponse.fail(
        BusinessLogicExceptionTool.format(ex, messageSource, locale));
  }

  @GetMapping("/op/status")
  @PermitAll
  public AjaxResponse getCurrentStatus() {
    return AjaxResponse.value(processControlService.getCurrentStatus());
  }

  @GetMapping("/op/prometheus")
  @PermitAll
  public AjaxResponse getPrometheusInfo() {
    // Passes on the raw form of the fetched alerts without parsing it.
    return AjaxResponse.value(prometheusService.fetchAlerts().getRaw());
  }

  @GetMapping("/op/playerStateData")
  @PermitAll
  public AjaxResponse getPlayerStateData() {
    // Puts the scheme from SchemaService, the player data built from the telemetry processor, and
    // the initial scheme messages from the process control service into one reply.
    return AjaxResponse.value(new PlayerStateData(
      schemaService.load(),
      playerDataFactory.loadPlayerData(telemetryMessageProcessor),
      processControlService.getInitialSchemeMessages()
    ));
  }

  /**
   * The mode parameter is converted to the ProcessControlService.Mode constant of the same name; a
   * missing or unknown name fails binding before switchMode runs.
   */
  @PostMapping("/switchMode")
  @RolesAllowed({"admin", "operator"})
  public AjaxResponseWithValue<Boolean> switchMode(@RequestParam ProcessControlService.Mode mode) {
    processControlService.switchMode(mode);
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/moveContainer")
  @RolesAllowed({"admin", "operator"})
  public AjaxResponseWithValue<Boolean> moveContainer(@RequestBody MoveContainerRequest request) {
    // Container and position come straight from the JSON body and are passed to the service
    // unchanged.
    processControlService.sendContainerToPosition(request.getContainer(), request.getPosition());
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/moveTransport")
  @RolesAllowed({"admin", "operator"})
  public AjaxResponseWithValue<Boolean> moveTransport(@RequestBody MoveTransportRequest request) {
    processControlService.sendTransportToPosition(request.getTransport(), request.getPosition());
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/moveToUnloading")
  @RolesAllowed({"admin", "operator"})
  public AjaxResponseWithValue<Boolean> moveToUnloading(@RequestBody ContainerRequest request) {
    processControlService.moveToUnloading(request.getContainer());
    return AjaxResponse.value(true);
  }

  /**
   * Both target-list endpoints require their int parameter; a missing or non-numeric value is a
   * binding error, not an "error" reply from onBusinessLogicException.
   */
  @GetMapping("/op/listMoveContainerTargets")
  public AjaxResponseWithValue<List<PositionSelectOption>> listMoveContainerTargets(
      @RequestParam int container) {
    return AjaxResponse.value(positionService.listMoveContainerTargets(container));
  }

  @GetMapping("/op/listMoveTransportTargets")
  public AjaxResponseWithValue<List<PositionSelectOption>> listMoveTransportTargets(
      @RequestParam int transport) {
    return AjaxResponse.value(positionService.listMoveTransportTargets(transport));
  }

  @GetMapping("/op/listLoadTargets")
  public AjaxResponseWithValue<List<PositionSelectOption>> listLoadTargets() {
    // Load targets come from ContainerViewService, not PositionService, and take no container.
    return AjaxResponse.value(containerViewService.queryLocationToLoad());
  }

  @PostMapping("/op/sendToLoad")
  @RolesAllowed({"admin", "tech", "operator"})
  public AjaxResponseWithValue<Boolean> sendToLoad(@RequestBody MoveContainerRequest request) {
    // Reuses MoveContainerRequest, so the body has the same container and position fields as
    // moveContainer, but the service call is sendContainerToLoad.
    processControlService.sendContainerToLoad(request.getContainer(), request.getPosition());
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/sendToWork")
  @RolesAllowed({"admin", "tech", "operator"})
  public AjaxResponseWithValue<Boolean> sendToWork(@RequestBody ContainerRequest request) {
    processControlService.sendContainerToWork(request.getContainer());
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/cancelContainer")
  @RolesAllowed({"admin", "tech", "operator"})
  public AjaxResponseWithValue<Integer> cancelContainer(@RequestBody ContainerRequest request) {
    // The service may return a container or null; the reply carries that container's id or null,
    // e.g. a returned container with id 42 gives value 42 and a null result gives value null.
    final var emptyContainer = containerViewService.cancelContainer(request.getContainer());
    return AjaxResponse.value(emptyContainer == null ? null : emptyContainer.getId());
  }

  @PostMapping("/op/cancelContainerStarting")
  @RolesAllowed({"admin", "tech", "operator"})
  public AjaxResponseWithValue<Boolean> cancelContainerStarting(@RequestBody ContainerRequest request) {
    processControlService.cancelContainerStarting(request.getContainer());
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/finishContainer")
  @RolesAllowed({"admin", "tech", "operator"})
  public AjaxResponseWithValue<Boolean> finishContainer(@RequestBody FinishContainerRequest request) {
    // The forced flag from the body is handed to finishUnloading as is.
    processControlService.finishUnloading(request.getContainer(), request.isForced());
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/transportTake")
  @RolesAllowed({"admin", "tech", "operator"})
  public AjaxResponseWithValue<Boolean> transportTake(@RequestBody TransportRequest request) {
    processControlService.sendTransportTake(request.getTransport());
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/transportPut")
  @RolesAllowed({"admin", "tech", "operator"})
  public AjaxResponseWithValue<Boolean> transportPut(@RequestBody TransportRequest request) {
    processControlService.sendTransportPut(request.getTransport());
    return AjaxResponse.value(true);
  }

  @GetMapping("/op/searchDetails")
  public AjaxResponseWithValue<Page<DetailListItem>> searchDetails(
      @RequestParam(required = false) String searchText) {
    // Always asks for the first page of 10 matches; searchText is optional and reaches the service
    // as null when absent, and this endpoint offers no way to request later pages.
    return AjaxResponse.value(
        detailService.searchDetails(
            searchText,
            Pageable.ofSize(10)
        )
    );
  }

  @GetMapping("/op/containerListItem")
  @ResponseBody
  public AjaxResponseWithValue<ContainerListItem> getContainerListItem(
      @RequestParam int id, Locale locale) {
    // Unlike getProcessListItem, this row is built with the request locale as well as the id.
    return AjaxResponse.value(containerListService.singleListItem(locale, id));
  }

  @GetMapping("/op/processListItem")
  @ResponseBody
  public AjaxResponseWithValue<ProcessListItem> getProcessListItem(@RequestParam int id) {
    return AjaxResponse.value(processService.singleListItem(id));
  }

  @GetMapping("/op/listChangeContainerStepOptions")
  @ResponseBody
  public AjaxResponseWithValue<List<ProgramStepSelectOption>> listChangeContainerStepOptions(
      @RequestParam int container) {
    // Lists step options for the given container; changeContainerStep then takes a container id
    // and a paIndex.
    return AjaxResponse.value(containerViewService.queryContainerPaIndicesToChange(container));
  }

  @PostMapping("/op/changeContainerStep")
  @RolesAllowed({"admin", "operator"})
  @ResponseBody
  public AjaxResponseWithValue<Boolean> changeContainerStep(@RequestBody ChangeStepContainerRequest request){
    processControlService.changeContainerStep(request.getContainer(), request.getPaIndex());
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/lockContainer")
  @RolesAllowed({"admin", "operator"})
  @ResponseBody
  public AjaxResponseWithValue<Boolean> lockContainer(@RequestBody ContainerRequest request){
    // Lock and unlock are separate calls with the same body shape; each answers true once the
    // service call completes.
    processControlService.lockContainer(request.getContainer());
    return AjaxResponse.value(true);
  }

  @PostMapping("/op/unlockContainer")
  @RolesAllowed({"admin", "operator"})
  @ResponseBody
  public AjaxResponseWithValue<Boolean> unlockContainer(@RequestBody ContainerRequest request){
    processControlService.unlockContainer(request.getContainer());
    return AjaxResponse.value(true);
  }

}
