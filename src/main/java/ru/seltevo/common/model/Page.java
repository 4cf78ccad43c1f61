/*
 * Paging parameters plus the total record count; the page count is derived from them and is not
 * stored.
 */
package ru.seltevo.common.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Страница выборки: размер, номер (с 1) и общее число записей.
 */
@XmlType( name = "page" )
public class Page
    implements Serializable
{
	private int pageSize;
	private int pageIndex;
	private int recordCount;

	public Page()
	{
	}

	@XmlAttribute
	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize( final int pageSize )
	{
		this.pageSize = pageSize;
	}

	@XmlAttribute
	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex( final int pageIndex )
	{
		this.pageIndex = pageIndex;
	}

	@XmlAttribute
	public int getRecordCount()
	{
		return recordCount;
	}

	public void setRecordCount( final int recordCount )
	{
		this.recordCount = recordCount;
	}

	@XmlAttribute
	public int getPageCount()
	{
		// Ceiling of records over page size: 45 records at 20 per page give (45 + 19) / 20 = 3,
		// and 0 records give 0. A page size of 0 or less gives 1.
		return pageSize > 0 ? (recordCount + pageSize - 1) / pageSize : 1;
	}

	/**
	 * The argument is discarded, and getPageCount always recomputes the count.
	 */
	public void setPageCount( final int pageCount )
	{
	}
}
