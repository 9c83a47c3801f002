/*
 * Turns a page of Container entities into a page of ContainerListItem for display. After
 * setSource, build loads the programs of all containers on the page in one call, decides once how
 * report availability will be checked, and maps each container through newQueueContainer. That
 * method picks the container's latest process, a short detail summary and the report flag. The
 * three constructor arguments are fixed; the source page is the only mutable state.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.detail.ContainerDetail;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.repository.ContainerReportRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.service.queue.ContainerListItem;
import com.dorsalin.sb2.service.queue.ContainerProgramTool;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.util.Pair;

@RequiredArgsConstructor
public class ContainerListBuilder {

    private final ProgramRepository programRepository;
    private final ContainerReportRepository containerReportRepository;
    private final Locale locale;
    private Page<Container> page;

    public ContainerListBuilder setSource(Page<Container> page) {
        this.page = page;
        return this;
    }

    public Page<ContainerListItem> build() {
        // Without a source, or with a page that has no content, the result is an empty page and no
        // repository is queried.
        if (page == null || page.isEmpty()) {
            return new PageImpl<>(Collections.emptyList());
        }

        ContainerProgramTool programTool = new ContainerProgramTool(programRepository, null);

        // Keyed by container id, so newQueueContainer can look up programs without further
        // queries.
        Map<Integer, List<Program>> containerPrograms = programTool.loadPrograms(page.getContent());

        // Reduces the ids of FINISHED containers to their smallest and largest value; for example,
        // finished ids 40, 12 and 25 give the pair (12, 40). With no finished container the
        // Optional is empty.
        Optional<Pair<Integer, Integer>> containerIdRangeOptional = page.stream()
            .filter(c -> c.getState() == Container.State.FINISHED)
            .map(c -> Pair.of(c.getId(), c.getId()))
            .reduce((a, b) -> Pair.of(
                Math.min(a.getFirst(), b.getFirst()),
                Math.max(a.getSecond(), b.getSecond())
            ));

        Set<Integer> reportAvailableSet;

        // Try to check available reports for container in single query, due long loop of existsById(..)
        // This method will check only containers in range 500
        if (containerIdRangeOptional.isEmpty()) {
            // An empty set, unlike null, makes every item report false without any report query.
            reportAvailableSet = Collections.emptySet();
        } else {
            Pair<Integer, Integer> containerIdRange = containerIdRangeOptional.get();
            // For example, the range (12, 40) spans 28, so one findIdByIdBetween query fetches the
            // report ids. A range of (10, 900) spans 890 and yields null, which makes
            // newQueueContainer fall back to existsById per container.
            reportAvailableSet = containerIdRange.getSecond() - containerIdRange.getFirst() <= 500
                ? containerReportRepository.findIdByIdBetween(containerIdRange.getFirst(),
                containerIdRange.getSecond()) : null;
        }

        return page.map(t -> newQueueContainer(t, reportAvailableSet, containerPrograms));
    }

    public ContainerListItem newQueueContainer(Container container,
                                               Set<Integer> reportAvailableSet,
                                               Map<Integer, List<Program>> containerPrograms) {
        Program program = ContainerProgramTool.selectLastProcess(containerPrograms.get(container.getId()));

        List<ContainerDetail> details = container.getDetails();
        // Containers with more than three details get null instead of a list; otherwise each entry
        // is the code followed by the amount in parentheses, for example code A7 with amount 5
        // becomes "A7 (5)".
        List<String> detailNames = details.size() > 3 ? null
            : details.stream()
                .map(e -> e.getDetail().getCode() + " (" + e.getAmount() + ")")
                .toList();

        // A non-null set is checked in memory; null means the id range was too wide, so the
        // repository is asked about this container alone.
        boolean reportAvailable = reportAvailableSet != null
            ? reportAvailableSet.contains(container.getId())
            : containerReportRepository.existsById(container.getId());

        return new ContainerListItem(container, program, detailNames, reportAvailable, locale);
    }
}
