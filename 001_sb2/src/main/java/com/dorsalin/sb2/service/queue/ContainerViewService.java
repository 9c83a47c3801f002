/*
 * Declares the container screen operations: building a localized view, cancelling, action rules,
 * free loading positions and selectable process steps of a container.
 */
package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.positions.PositionSelectOption;

import java.util.List;
import java.util.Locale;

public interface ContainerViewService {
    ContainerView view(int id, Locale locale);
    Container cancelContainer(int id);
    ContainerActionRules getActionRules(Integer id);

    List<PositionSelectOption> queryLocationToLoad();

    List<ProgramStepSelectOption> queryContainerPaIndicesToChange(int id);
}
