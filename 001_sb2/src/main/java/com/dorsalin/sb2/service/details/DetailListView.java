package com.dorsalin.sb2.service.details;

import com.dorsalin.sb2.entity.detail.Detail;

import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.Generated;
import lombok.ToString;

import org.springframework.data.domain.Pageable;

@ToString
@EqualsAndHashCode
public class DetailListView
{
	private final boolean withCoatings;
	private final int     pageSize;
	private final int     pageNumber;

	public DetailListView()
	{
		this( false, 10, 0 );
	}

	public Pageable getPage() { return Pageable.ofSize( pageSize ).withPage( pageNumber );}

	public Function<Detail, DetailListItem> getBuilder()
	{
		return withCoatings ? DetailListItem.CREATE_WITH_COATINGS : DetailListItem.CREATE_WITHOUT_COATINGS;
	}

	public DetailListView withCoatings( boolean withCoatings )
	{
		return new DetailListView( withCoatings, pageSize, pageNumber );
	}

	public DetailListView withPageSize( int pageSize )
	{
		return new DetailListView( withCoatings, pageSize, pageNumber );
	}

	public DetailListView withPageNumber( int pageNumber )
	{
		return new DetailListView( withCoatings, pageSize, pageNumber );
	}

	@Generated public boolean isWithCoatings() { return withCoatings;}

	@Generated public int getPageSize() { return pageSize;}

	@Generated public int getPageNumber() { return pageNumber;}

	@Generated
	public DetailListView( final boolean withCoatings, final int pageSize, final int pageNumber )
	{
		this.withCoatings = withCoatings;
		this.pageSize = pageSize;
		this.pageNumber = pageNumber;
	}
}
