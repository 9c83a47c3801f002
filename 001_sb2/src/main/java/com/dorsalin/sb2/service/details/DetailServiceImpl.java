/*
 * Lists, searches, creates, updates and deletes details through the detail repository. Create and
 * update both go through updateByForm, which copies the scalar fields and then brings the detail's
 * coating set in line with the form. Coatings the form no longer lists are removed, listed ones
 * are looked up, and entries with id -1 become new coatings made through CoatingService inside the
 * same transaction.
 */
package com.dorsalin.sb2.service.details;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Detail;
import com.dorsalin.sb2.repository.DetailRepository;
import com.dorsalin.sb2.support.CollectionTool;
import com.dorsalin.sb2.support.FormValidationException;
import com.dorsalin.sb2.support.FormatTool;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.ArrayList;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.validation.BeanPropertyBindingResult;

@Service
@RequiredArgsConstructor( onConstructor_ = @Inject )
public class DetailServiceImpl implements DetailService
{
	private final DetailRepository repository;
	private final CoatingService   coatingService;

	@Override
	@Transactional
	public Page<DetailListItem> list( String searchText, Pageable page )
	{
		// The trimmed text picks the query: when it is empty every detail is listed by code,
		// otherwise the text and its length go to the text search.
		String   searchParam = FormatTool.emptyIfBlank( searchText ).trim();
		Page<Detail> out;
		if( searchParam.isEmpty() )
			out = repository.findAllByOrderByCode( page );
		else
			out = repository.findAllByTextOrderByCode( searchParam.length(), searchParam, page );
		return out.map( DetailListItem::new );
	}

	@Override
	@Transactional
	public int create( DetailForm form )
			throws FormValidationException
	{
		// Code, name, material and area passed here are set again by updateByForm, which also
		// fills every other field and the coatings.
		var entity = Detail.create(
				form.getCode(), form.getName(), form.getMaterial(), form.getArea() );

		updateByForm( entity, form );

		repository.save( entity );

		// The id is read only after save, so it is the one the entity holds once persisted.
		return entity.getId();
	}

	@Override
	@Transactional
	public DetailForm editForm( int id )
	{
		var db = repository.findById( id ).orElseThrow();
		return new DetailForm( db );
	}

	@Override
	@Transactional
	public void update( int id, DetailForm form )
			throws FormValidationException
	{
		var db = repository.findById( id ).orElseThrow();
		updateByForm( db, form );
		repository.save( db );
	}

	private void updateByForm( Detail entity, DetailForm form )
	{
		entity.setName( form.getName() );
		entity.setCode( form.getCode() );
		entity.setMaterial( form.getMaterial() );
		entity.setArea( form.getArea() );
		entity.setWeight( form.getWeight() );
		entity.setLength( form.getLength() );
		entity.setWidth( form.getWidth() );
		entity.setHeight( form.getHeight() );
		entity.setDiameter( form.getDiameter() );
		entity.setInfo( form.getInfo() );

		// update coating list
		var formCoatings = new ArrayList<>( form.getCoatings() );
		// Copies are iterated so that removing from entity.getCoatings() inside the loop never
		// changes the list being walked.
		var entityCoatings = new ArrayList<Coating>( entity.getCoatings() );

		// remove unselected coatings
		for( var entityCoating : entityCoatings )
		{
			// Each existing coating consumes the first form entry with the same id, so whatever is
			// left in formCoatings must be added; for existing {1,2} and form {2,3}, 1 is removed,
			// 2 is kept and 3 is added.
			var formCoating = CollectionTool.removeFirst( formCoatings, t -> t.id == entityCoating.getId() );
			if( formCoating == null )
				entity.getCoatings().remove(entityCoating);
		}

		// append coatings

		for( var formCoating : formCoatings )
		{
			// Id -1 marks a coating given only by code; it is created with a fresh error holder,
			// so if its validation fails an exception is thrown and the detail is not saved.
			if(formCoating.id == -1) // new coating
			{
				var coatingForm = new CoatingForm( formCoating.code );
				entity.getCoatings().add( coatingService.create( coatingForm, new BeanPropertyBindingResult(coatingForm, "coatingForm") ) );
			}
			else
			{
				// Any other id must exist, otherwise findSure throws.
				entity.getCoatings().add( coatingService.findSure( formCoating.id ) );
			}
		}
	}

	@Override
	@Transactional
	public void delete( int id )
	{
		repository.deleteById( id );
	}

	@Override
	@Transactional
	public Page<DetailListItem> searchDetails( String searchText, Pageable page )
	{
		// Unlike list, the text is not trimmed and an empty text still goes to the text query;
		// rows are built without coatings.
		String searchParam = FormatTool.emptyIfBlank( searchText );
		return repository.findAllByTextOrderByCode( searchParam.length(), searchParam, page )
				.map( DetailListItem.CREATE_WITHOUT_COATINGS );
	}
}
