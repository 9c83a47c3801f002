package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.detail.ContainerDetail;
import com.dorsalin.sb2.entity.detail.Detail;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.details.CoatingListItem;
import com.dorsalin.sb2.service.process.ProcessListItem;
import com.dorsalin.sb2.support.validation.ValidCoating;
import com.dorsalin.sb2.support.validation.ValidProcess;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create and edit form of a planned container, bound from the edit page or a JSON body. Besides the
 * posted values it carries view data that the service reloads from the database.
 */
@Data
public class ContainerForm {

  private ProcessControlService.Mode serviceMode;
  private Container.State state;
  private Integer position;

  @NotNull
  private Container.Type type;
  private Float detailArea;
  private Float selfArea;
  private Float detailWeight;

  private Integer programId;
  private Program.Type programType;
  private Program.State programState;

  @ValidCoating
  private Integer coating;
  /**
   * Not in JSON: the entities link back through Process and ProcessAction without end.
   */
  @JsonIgnore
  private Coating coatingEntity;
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private CoatingListItem coatingValue;

  @ValidProcess
  private Integer process;
  @JsonIgnore
  private Process processEntity;
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private ProcessListItem processValue;

  /**
   * Like the value items above and the passed programs, view data that the service fills: read
   * only in JSON, so a form sent back as it came still binds.
   */
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private final List<CoatingListItem> processCoatings = new ArrayList<>();
  private final List<DetailInfo> details = new ArrayList<>();
  private final List<ActionForm> actions = new ArrayList<>();
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  private final List<PassedProgram> passedPrograms = new ArrayList<>();

  /**
   * Same rule as the container page, so a form without a state yet is editable.
   */
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  public boolean isEditable() {
    return new ContainerActionRules(serviceMode, state, position).isEditable();
  }

  public void addDetails(List<ContainerDetail> containerDetails) {
    containerDetails.forEach(cd -> details.add(new DetailInfo(cd.getDetail(), cd.getAmount())));
  }

  /** One action of the process, with the current set for this container. */
  @Data
  @NoArgsConstructor
  public static class ActionForm {
    private int id;
    private int order;
    private String positionTitle;
    private String positionShortTitle;
    /**
     * True when the position type has a maximum current, i.e. the action runs under current.
     */
    private boolean needCurrentDensity;
    private Float minCurrentDensity;
    private Float maxCurrentDensity;
    private Integer minDuration;
    private Integer maxDuration;

    private Float currentDensity;
    private Float currentValue;

    public static ActionForm create(ProcessAction action) {
      var form = new ActionForm();
      form.id = action.getId();
      form.order = action.getOrder();
      PositionType positionType = action.getPositionType();
      if (positionType != null) {
        form.positionTitle = positionType.getName();
        form.positionShortTitle = positionType.getShortTitle();
        form.needCurrentDensity = positionType.getMaxCurrent() != null;
      }
      form.minCurrentDensity = action.getMinCurrentDensity();
      form.maxCurrentDensity = action.getMaxCurrentDensity();
      form.minDuration = action.getMinDuration();
      form.maxDuration = action.getMaxDuration();
      return form;
    }

    /**
     * Takes the action description from the template and keeps the current density and value
     * entered by the user.
     */
    public ActionForm initWith(ActionForm template) {
      id = template.id;
      order = template.order;
      positionTitle = template.positionTitle;
      positionShortTitle = template.positionShortTitle;
      needCurrentDensity = template.needCurrentDensity;
      minCurrentDensity = template.minCurrentDensity;
      maxCurrentDensity = template.maxCurrentDensity;
      minDuration = template.minDuration;
      maxDuration = template.maxDuration;
      return this;
    }
  }

  /** A detail in the container with its amount. */
  @Data
  @NoArgsConstructor
  public static class DetailInfo {
    private Integer id;
    private String code;
    private String name;
    private Float weight;
    private int amount;

    public DetailInfo(Detail detail, int amount) {
      this.id = detail.getId();
      this.amount = amount;
      initWith(detail);
    }

    /**
     * Fills the descriptive fields from the stored detail; a null detail clears them.
     */
    public void initWith(Detail detail) {
      code = detail == null ? null : detail.getCode();
      name = detail == null ? null : detail.getName();
      weight = detail == null ? null : detail.getWeight();
    }
  }

  /** A program the container has already been through. */
  @Data
  public static class PassedProgram {
    @JsonIgnore
    private final Coating coating;
    private final Date startDate;
    private final Date finishDate;
    private final List<ActionForm> actions = new ArrayList<>();
  }
}
