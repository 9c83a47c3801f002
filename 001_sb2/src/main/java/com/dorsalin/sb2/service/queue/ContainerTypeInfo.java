package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.detail.Container;

import lombok.Data;

/**
 * Display data of a container type for the pages. A class, not a record, so JSP EL can read it.
 */
@Data
public class ContainerTypeInfo {

  private final Container.Type type;
  private final String name;
  private final Float area;
  private final Float loadMaxKg;
  /**
   * SVG markup of the icon, or null.
   */
  private final String icon;

}
