/*
 * Declares the container operations behind listing and form editing: a localized page of list
 * items, create, loading an edit form by id, update and delete. The mutating methods collect
 * problems in a Spring Errors object and may throw FormValidationException.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.queue.ContainerListItem;
import com.dorsalin.sb2.support.FormValidationException;

import java.util.Locale;

import org.springframework.data.domain.Page;
import org.springframework.validation.Errors;

public interface ContainerAliveService {

    Page<ContainerListItem> list(Locale locale);

    Container create(EmptyContainerForm form, User creator, Errors errors)
        throws FormValidationException;

    EmptyContainerForm edit(int id);

    Container update(int id, EmptyContainerForm form, Errors errors)
        throws FormValidationException;

    Container delete(int id, Errors errors)
        throws FormValidationException;

}
