/*
 * Serves container list pages by taking one page of containers from the repository and passing it
 * to a ContainerListBuilder with the program and report repositories and the locale. The builder
 * turns that page into ContainerListItem rows. Counting works differently: it reads state counts
 * from the repository and sums them in memory.
 */
package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.repository.ContainerReportRepository;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.repository.dto.ContainerStateCount;
import com.dorsalin.sb2.service.positions.ContainerListBuilder;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ContainerListServiceImpl implements ContainerListService {

  private final ProgramRepository programRepository;
  private final ContainerRepository containerRepository;
  private final ContainerReportRepository containerReportRepository;

  @Override
  @Transactional
  public Page<ContainerListItem> listPlanned(Locale locale, Pageable page) {
    // Planned and online pages are ordered by container id.
    return new ContainerListBuilder(programRepository, containerReportRepository, locale)
      .setSource(containerRepository.findAllByStateInOrderById(Container.State.plannedStates(), page))
      .build();
  }

  @Override
  @Transactional
  public Page<ContainerListItem> listOnline(Locale locale, Pageable page) {
    return new ContainerListBuilder(programRepository, containerReportRepository, locale)
      .setSource(containerRepository.findAllByStateInOrderById(Container.State.onlineStates(), page))
      .build();
  }

  @Override
  @Transactional
  public Page<ContainerListItem> listFinished(Locale locale, Pageable p) {
    // Unlike the other two lists, finished containers are ordered newest first, by create date.
    return new ContainerListBuilder(programRepository, containerReportRepository, locale)
      .setSource(containerRepository.findAllByStateOrderByCreateDateDesc(Container.State.FINISHED, p))
      .build();
  }

  @Override
  @Transactional
  public ContainerListCounts count() {
    // Each row carries a state, an optional position and a count; the four totals below are
    // separate sums over the same rows.
    List<ContainerStateCount> counts = containerRepository.countByState();
    // A row counts as alive when it has a position or is EMPTY. Alive is therefore not a separate
    // group: the same containers can also be counted under planned or online.
    long alive = counts.stream()
      .filter(t -> t.getPosition() != null || t.getState() == Container.State.EMPTY)
      .mapToLong(ContainerStateCount::getCount).sum();

    long planned = counts.stream()
      .filter(t -> t.getState() == Container.State.PLANNED)
      .mapToLong(ContainerStateCount::getCount).sum();

    // Copied into a set so that each contains check is a hash lookup; the null check below keeps
    // rows without a state out of the lookup.
    Set<Container.State> onlineState = new HashSet<>(Container.State.onlineStates());
    long online = counts.stream()
      .filter(t -> t.getState() != null && onlineState.contains(t.getState()))
      .mapToLong(ContainerStateCount::getCount).sum();

    long finished = counts.stream()
      .filter(t -> t.getState() == Container.State.FINISHED)
      .mapToLong(ContainerStateCount::getCount).sum();

    return new ContainerListCounts(alive, planned, online, finished);
  }

  @Override
  @Transactional
  public ContainerListItem singleListItem(Locale locale, int containerId) {
    // Throws NoSuchElementException when no container has this id.
    Container c = containerRepository.findById(containerId).orElseThrow();
    // Wraps the one container in a single-element page so that it goes through the same builder as
    // the list pages. The second orElseThrow fires only if the builder returns no row.
    return new ContainerListBuilder(programRepository, containerReportRepository, locale)
      .setSource(new PageImpl<>(List.of(c)))
      .build()
      .stream().findFirst().orElseThrow();
  }

  // CONSTRUCTORS

  @Inject
  public ContainerListServiceImpl(ProgramRepository programRepository,
                                  ContainerRepository containerRepository,
                                  ContainerReportRepository containerReportRepository) {
    this.programRepository = programRepository;
    this.containerRepository = containerRepository;
    this.containerReportRepository = containerReportRepository;
  }
}
