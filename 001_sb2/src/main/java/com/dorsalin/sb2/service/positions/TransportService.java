/*
 * Contract for transport management: listing, creating and updating from a form with errors
 * reported through FormValidationException, toggling the enabled flag, deleting, and listing
 * transports as select options.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.support.FormValidationException;

import java.util.List;

import org.springframework.validation.Errors;

public interface TransportService {

    List<Transport> list();

    void create(TransportForm form, Errors errors) throws FormValidationException;

    TransportForm editForm(int id);

    void update(int id, TransportForm form, Errors errors) throws FormValidationException;

    boolean switchEnabled(int id, boolean enabled);

    void delete(int id);

    List<TransportSelectOption> listAsSelect();

}
