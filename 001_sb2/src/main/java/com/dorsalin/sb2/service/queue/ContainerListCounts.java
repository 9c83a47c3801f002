/*
 * Holds four container totals as final long counts.
 */
package com.dorsalin.sb2.service.queue;

import lombok.Data;

@Data
public class ContainerListCounts {

  private final long alive;
  private final long planned;
  private final long online;
  private final long finished;

}
