/*
 * Operations for listing, creating, editing, updating and deleting position types, plus pre-delete
 * checks and the visual templates a type can choose from.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.service.positions.dto.StringStringOption;
import com.dorsalin.sb2.support.FormValidationException;

import java.util.List;

import org.springframework.validation.Errors;

public interface PositionTypeService {

    List<PositionTypeForm> list();

    void create(PositionTypeForm form) throws FormValidationException;

    PositionTypeForm editForm(int id);

    void update(int id, PositionTypeForm form) throws FormValidationException;

    List<PositionTypeForm> listForSelect();

    void delete(int id);

    /**
     * Reports blocking references as errors in formErrors rather than throwing.
     */
    void validateDelete(int id, Errors formErrors);

    List<StringStringOption> listVisualTemplates();

}
