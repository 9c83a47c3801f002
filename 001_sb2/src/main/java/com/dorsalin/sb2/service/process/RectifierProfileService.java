/*
 * Contract for listing, editing, creating, updating and deleting rectifier profiles;
 * validateDelete records an error when a profile is still in use and is separate from delete.
 */
package com.dorsalin.sb2.service.process;

import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.support.FormValidationException;

import java.util.List;

import org.springframework.validation.Errors;

public interface RectifierProfileService {

    List<RectifierProfile> list();

    RectifierProfileForm editForm(int id);

    void create(RectifierProfileForm form, Errors errors) throws FormValidationException;

    void update(int id, RectifierProfileForm form, Errors errors) throws FormValidationException;

    void validateDelete(int id, Errors errors);

    void delete(int id);
}
