/*
 * Flattens a Container, together with an optional Program, the detail lines and a report flag,
 * into one display row for container lists. Dates are formatted for the given locale. The coating
 * and process fields stay mutable so that a caller can fill them in after construction.
 */
package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.support.FormatTool;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class ContainerListItem {

  private final int id;
  private final Container.State state;
  private final Container.Type type;

  private final Integer position;
  private final Integer targetPosition;

  /**
   * Not final, unlike the other fields: these three can be set after construction through the
   * setters below.
   */
  private String coating;
  private String processCode;
  private String processName;

  private final String details;
  private final String createDate;
  private final String sendDate;
  private final String finishDate;

  private final boolean reportAvailable;

  public ContainerListItem(Container c, Program program, List<String> details,
                           boolean reportAvailable, Locale locale) {
    this.id = c.getId();
    this.state = c.getState();
    this.type = c.getType();
    // When the container has no position, this stays null instead of failing.
    this.position = Optional.ofNullable(c.getPosition()).map(Position::getId).orElse(null);
    // When no program is given, there is no target position, so this is null.
    this.targetPosition = Optional.ofNullable(program).map(Program::getTargetPosition).orElse(null);
    this.createDate = FormatTool.dateTimeString(c.getCreateDate(), locale);
    this.sendDate = FormatTool.dateTimeString(c.getSendDate(), locale);
    this.finishDate = FormatTool.dateTimeString(c.getFinishDate(), locale);

    // Each link of the program, coating and process chain may be missing; a missing link leaves
    // the remaining fields null rather than throwing.
    Coating coating = program == null ? null : program.getCoating();
    if (coating != null) this.coating = coating.getCode();
    Process process = coating == null ? null : coating.getProcess();
    if (process != null) {
      this.processCode = process.getCode();
      this.processName = process.getName();
    }

    // A null detail list becomes the placeholder "...". Otherwise the entries are joined one per
    // line, for example ["a", "b"] gives "a\nb".
    this.details = details == null ? "..." :
      String.join("\n", details);
    this.reportAvailable = reportAvailable;
  }

  public void setCoating(String coating) {
    this.coating = coating;
  }

  public void setProcessCode(String code) {
    this.processCode = code;
  }

  public void setProcessName(String name) {
    this.processName = name;
  }
}
