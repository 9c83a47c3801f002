/*
 * Contract for listing, selecting, creating, editing, deleting and enabling positions. Create,
 * update and delete report rule breaches through the given Errors by throwing
 * FormValidationException.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.support.FormValidationException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.springframework.validation.Errors;

public interface PositionService {
    /**
     * Names of all container types in declaration order; sorting by ordinal keeps the order
     * values() already gives.
     */
    List<String> CONTAINER_TYPES = Arrays.stream(Container.Type.values())
        .sorted(Comparator.comparingInt(Enum::ordinal)).map(Enum::name).toList();

    List<PositionView> list();
    List<PositionSelectOption> listAsSelect();
    List<PositionSelectOption> listMoveContainerTargets(int container);
    List<PositionSelectOption> listMoveTransportTargets(int transport);

    List<PositionView> listFreeAndByContainer(Integer containerId);

    void create(PositionForm form, Errors errors) throws FormValidationException;
    void update(int id, PositionForm form, Errors errors) throws FormValidationException;

    PositionForm editForm(int id);

    void delete(int id, Errors errors) throws FormValidationException;

    boolean switchEnabled(int id, boolean enabled);
}
