/*
 * Lists and searches details page by page, and creates, loads for editing, updates and deletes
 * them through forms; create and update can throw FormValidationException.
 */
package com.dorsalin.sb2.service.details;

import com.dorsalin.sb2.support.FormValidationException;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DetailService
{

	Page<DetailListItem> list( String searchText, Pageable page );

	int create( DetailForm form )
			throws FormValidationException;

	DetailForm editForm( int id );

	void update( int id, DetailForm form )
			throws FormValidationException;

	void delete( int id );

	Page<DetailListItem> searchDetails( String searchText, Pageable page );
}
