/*
 * Queries for container list pages in three groups (planned, online, finished), per-group totals,
 * and a single row rebuilt for one container.
 */
package com.dorsalin.sb2.service.queue;

import java.util.Locale;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ContainerListService {

  Page<ContainerListItem> listPlanned(Locale locale, Pageable page);

  Page<ContainerListItem> listOnline(Locale locale, Pageable page);

  Page<ContainerListItem> listFinished(Locale locale, Pageable p);

  ContainerListCounts count();

  ContainerListItem singleListItem(Locale locale, int containerId);
}
