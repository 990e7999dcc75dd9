/*
 * Serves rows from an in-memory buffer in front of an inner ResultCursor. Subclasses fill the
 * buffer through addRow inside fetchNextBatch. advance walks the buffer by a position index, and
 * when the buffer runs out it clears it and asks for the next batch. Cell reads convert the
 * buffered raw value with ValueConverter, using the inner cursor's column metadata. Size, column,
 * close and job calls pass straight to the inner cursor. The buffer list exists only when the
 * constructor gets rotate true, and every buffer method depends on it.
 */
package IxreNex;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractBufferedResult implements RowSource, ResultCursor
{
  private ResultCursor inner;
  protected FormatContext context;
  private List<Object[]> rows;
  private int cursor;

  /**
   * Ctor
   */
  protected AbstractBufferedResult( final ResultCursor rs,
                                    final FormatContext ctx,
                                    final boolean rotate )
  {
    inner = rs;
    context = ctx;
    // The position starts at the before-first marker, and advance increments it before each read.
    cursor = ValueConverter.BEFORE_FIRST;
    if (rotate)
    {
      rows = new ArrayList<Object[]>();
    }
  }

  /**
   * @return the inner
   */
  protected ResultCursor getInner()
  {
    return inner;
  }

  /**
   * @param row
   */
  protected void addRow( Object[] row )
  {
    rows.add(row);
  }

  public abstract boolean fetchNextBatch() throws Exception;

  @Override
  public int getRowCount() throws Exception
  {
    return rows.size();
  }

  @Override
  public boolean prepare( final int fetchSize )
    throws Exception
  {
    cursor = ValueConverter.BEFORE_FIRST;
    // prepare rewinds the position, so rows already buffered are read again from the start. It
    // reports rows as available when the buffer holds any; otherwise it defers to the inner
    // cursor.
    return (rows != null && rows.size() > 0) || inner.prepare(fetchSize);
  }

  @Override
  public boolean isEmpty() throws Exception
  {
    return false;
  }

  @Override
  public boolean advance() throws Exception
  {
    cursor++;
    if (cursor < rows.size())
    {
      return true;
    }
    // remove the current set of rows
    cursor = ValueConverter.BEFORE_FIRST;
    rows.clear();
    // advance to fetching new rows
    if (!fetchNextBatch())
    {
      return false;
    }
    cursor++;

    // this sets internal state for the getCell calls
    return true;
  }

  @Override
  public void close() throws Exception
  {
    inner.close();
  }

  @Override
  public ColumnInfo[] getColumns() throws Exception
  {
    // pass this thru
    return inner.getColumns();
  }

  @Override
  public Object getValueAt( int column )
    throws Exception
  {
    // Converts to the type the column declares in the inner cursor's metadata.
    return getCell(column, getColumns()[column].getType());
  }

  @Override
  public Object getCell( int column, int outputType )
    throws Exception
  {
    // Takes the raw value at the current buffered row and converts it to outputType, using the
    // column metadata and the format context given at construction.
    return ValueConverter.convert(rows.get(cursor)[column],
                                       column, outputType, getColumns(),
                                       context);
  }

  @Override
  public int getSize()
  {
    return inner.getSize();
  }

  @Override
  public int getMaxRows() throws Exception
  {
    return inner.getMaxRows();
  }

  @Override
  public void setJob( QueryJob job )
  {
    inner.setJob(job);
  }
}
