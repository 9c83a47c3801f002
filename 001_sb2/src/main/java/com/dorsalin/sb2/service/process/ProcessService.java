/*
 * Contract for process management: paged listing filtered by name, single list items, building
 * edit and delete forms, and creating or updating from a form with errors raised as
 * FormValidationException. It also lists the position type and rectifier profile options offered
 * when editing process actions.
 */
package com.dorsalin.sb2.service.process;

import com.dorsalin.sb2.service.process.dto.RectifierProfileOption;
import com.dorsalin.sb2.support.FormValidationException;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.validation.Errors;

public interface ProcessService {

    Page<ProcessListItem> list(String name, PageRequest pageRequest);

    ProcessListItem singleListItem(int id);

    void delete(int id);

    ProcessForm buildEditForm(int id);

    ProcessDeleteForm buildDeleteForm(int id);

    com.dorsalin.sb2.entity.process.Process findSure(int id);

    void create(ProcessForm form, Errors errors) throws FormValidationException;

    void update(int id, ProcessForm form, Errors errors) throws FormValidationException;

    List<ProcessFormAction.PositionTypeOption> listPositionTypesForActions();

    List<RectifierProfileOption> listRectifierProfilesForActions();

}
