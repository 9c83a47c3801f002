/*
 * Holds the editable view of one container: its position, coating, the current program and
 * process, areas, and three lists. The constructor creates the lists empty, and callers fill them
 * afterwards. Id and state are read straight from the wrapped container, and the detail weight is
 * derived from the detail lines on request.
 */
package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.service.details.DetailForm;
import com.dorsalin.sb2.service.queue.ContainerForm.ActionForm;
import com.dorsalin.sb2.service.queue.ContainerForm.DetailInfo;
import com.dorsalin.sb2.service.queue.ContainerForm.PassedProgram;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ContainerView {
  private final Container container;
  private Position position;
  private DetailForm.CoatingData coating;

  private Program program;
  private String programEstimate;
  private Process process;

  private Float selfArea;
  private Float detailArea;
  private Float detailWeight;

  /**
   * These lists are final but mutable: callers add to them instead of replacing them.
   */
  private final List<ActionForm> actions;
  private final List<DetailInfo> details;
  private final List<PassedProgram> passedPrograms;

  private boolean reportAvailable;

  public ContainerView(Container container) {
    this.actions = new ArrayList<>();
    this.details = new ArrayList<>();
    this.passedPrograms = new ArrayList<>();

    this.container = container;
    // Copied at construction, so a later setPosition changes only the view and not the container.
    this.position = container.getPosition();
    setDetailArea(container.getDetailsArea());
    setSelfArea(container.getSelfArea());
  }

  public int getId() {
    return container.getId();
  }

  public Container.State getState() {
    return container.getState();
  }

  /**
   * Sums weight times amount over the details and skips details with no weight. Weights of 2.0
   * with amount 3, plus one null weight, give 6.0. An empty list gives 0.
   */
  public void countDetailWeight() {
    detailWeight = getDetails().stream()
      .filter(d -> d.getWeight() != null)
      .map(d -> d.getWeight() * d.getAmount())
      .reduce(0F, Float::sum);
  }
}
