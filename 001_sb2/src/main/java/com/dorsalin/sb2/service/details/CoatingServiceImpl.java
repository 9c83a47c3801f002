/*
 * Manages coatings: a paged search that also shows how many details use each coating, creation and
 * update from a form, deletion, and linking coatings to details. Create and update first call
 * validate, which fills the form from its chosen process, runs bean validation and throws once
 * errors are recorded. Only after that does updateByForm copy the code, process and non-null layer
 * thicknesses onto the entity. Each public method runs in a transaction, and getDynamicLayerNames
 * gives a form the code pattern and empty layer rows for a process.
 */
package com.dorsalin.sb2.service.details;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Detail;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.repository.CoatingRepository;
import com.dorsalin.sb2.repository.DetailRepository;
import com.dorsalin.sb2.repository.ProcessRepository;
import com.dorsalin.sb2.repository.dto.IdCount;
import com.dorsalin.sb2.service.process.ProcessService;
import com.dorsalin.sb2.support.CoatingCodePattern;
import com.dorsalin.sb2.support.FormValidationException;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;
import org.springframework.validation.SmartValidator;

@Service
@RequiredArgsConstructor(onConstructor_ = @Inject )
public class CoatingServiceImpl implements CoatingService {
	private final CoatingRepository coatingRepository;
	private final ProcessRepository processRepository;
	private final ProcessService processService;
	private final SmartValidator validator;
	private final DetailRepository detailRepository;

	@Override
	@Transactional
	public Page<CoatingListItem> list( String search, Pageable page )
	{
		// Loads one page of coatings whose code contains the search text, ignoring case.
		var coatings = coatingRepository.findAllByCodeContainsIgnoreCaseOrderByCode( search, page );
		// Detail counts are queried only for coatings on the current page; the merge function
		// keeps the later count if an id comes back twice, instead of failing on a duplicate key.
		Map<Integer, Integer> coatingDetails = detailRepository.countDetailsByCoatings( coatings.getContent() ).stream()
				.collect(Collectors.toMap( IdCount::getId,
				                           t -> (int) t.getCount(),
				                           ( a, b ) -> b ));
		// A coating with no row in the count result shows 0, for example a coating that no detail
		// uses yet.
		return coatings.map( e ->new CoatingListItem( e,  coatingDetails.getOrDefault( e.getId(), 0 )));
	}

	private void validate( CoatingForm form, Errors errors )
	{
		// The form is filled from the selected process before validation, so the constraints are
		// checked against those values as well.
		if( form.getProcess() != null )
			form.populateForm( processService.findSure( form.getProcess() ) );

		validator.validate( form, errors );

		// Throws when any error was recorded, so callers never reach the entity changes with an
		// invalid form.
		FormValidationException.throwWhenErrors( errors );
	}

	@Override
	@Transactional
	public Coating create( CoatingForm form, Errors errors )
	{
		validate( form, errors );

		// The code passed here is set again by updateByForm along with process and thicknesses;
		// save comes last so the new entity is persisted with every field filled.
		var coating = Coating.create( form.getCode() );
		updateByForm( coating, form );
		coatingRepository.save( coating );
		return coating;
	}

	private void updateByForm( Coating coating, CoatingForm form )
	{
		coating.setCode( form.getCode() );

		// A null process id clears the link; a process id that is not in the repository makes
		// orElseThrow throw NoSuchElementException.
		if( form.getProcess() != null )
			coating.setProcess( processRepository.findById( form.getProcess() ).orElseThrow() );
		else
			coating.setProcess( null );

		// Empty layers are dropped and the rest move up, so form values [5, null, 12] are stored
		// as [5, 12].
		var formThickness = form.getThickness().stream()
				.map( CoatingForm.LayerThickness::getValue )
				.filter( Objects::nonNull )
				.toList();
		coating.setThicknesses( formThickness );
	}

	@Override
	@Transactional
	public CoatingForm edit( int id )
	{
		// Throws NoSuchElementException for an unknown id.
		return new CoatingForm( coatingRepository.findById( id ).orElseThrow() );
	}

	@Override
	@Transactional
	public void update( int id, CoatingForm form, Errors errors )
	{
		// Validation runs before the lookup, so an invalid form fails even if the id does not
		// exist.
		validate( form, errors );
		var entity = coatingRepository.findById( id ).orElseThrow();
		updateByForm( entity, form );
		coatingRepository.save( entity );
	}

	@Override
	@Transactional
	public void delete( int id )
	{
		// Detail links are cleared before the delete so no detail is left pointing at the removed
		// coating.
		coatingRepository.unlinkDetails( id );
		coatingRepository.deleteById( id );
	}

	@Override
	@Transactional
	public Coating findSure( int id )
	{
		return coatingRepository.findById( id ).orElseThrow();
	}

	@Override
	@Transactional
	public Page<DetailListItem> listDetails( int id, Pageable page )
	{
		var coating = coatingRepository.findById( id ).orElseThrow();
		return detailRepository.findAllByCoatingsContainsOrderByCode( coating, page ).map( DetailListItem::new );
	}

	@Override
	@Transactional
	public void addDetailToCoating( int coatingId, int detailId )
	{
		var coating = coatingRepository.findById( coatingId ).orElseThrow();
		var detailEntity = detailRepository.findById( detailId ).orElseThrow();
		// The link is added through the detail's coatings collection and persisted by saving the
		// detail, not the coating.
		detailEntity.getCoatings().add( coating );
		detailRepository.save( detailEntity );
	}

	@Override
	@Transactional
	public void removeDetailFromCoating( int coatingId, int detailId )
	{
		var coating = coatingRepository.findById( coatingId ).orElseThrow();
		var detailEntity = detailRepository.findById( detailId ).orElseThrow();
		// Mirrors addDetailToCoating, removing the coating from the detail's collection before
		// saving the detail.
		detailEntity.getCoatings().remove( coating );
		detailRepository.save( detailEntity );
	}

	@Override
	@Transactional
	public List<CoatingListItem> findAllCoatingForProcess( com.dorsalin.sb2.entity.process.Process process )
	{
		return coatingRepository.findAllByProcessOrderByCode( process ).stream()
				.map( CoatingListItem::new )
				.toList();
	}

	@Override
	@Transactional
	public CoatingFormLayers getDynamicLayerNames( int processId )
	{
		var process = processRepository.findById( processId ).orElseThrow();
		// One empty layer row is built for each action marked as a dynamic layer, in action order,
		// keyed by that action's position type.
		var codePattern = CoatingCodePattern.create(process).getPattern();
		var dynamicLayers = process.getActions().stream()
				.filter( ProcessAction::isDynamicLayer )
				.map( t -> new CoatingForm.LayerThickness( t.getPositionType() ) )
				.toList();
		return new CoatingFormLayers( codePattern, dynamicLayers );
	}
}
