/*
 * Reads a value straight from a cursor using the wrapped column's own index, and reports that
 * column under a separate position index.
 */
package IxreNex;

class ColumnAccessor implements ValueAccessor
{
  private ColumnInfo column;
  private int index;

  public ColumnAccessor(ColumnInfo column, int index)
  {
    this.column = column;
    this.index = index;
  }

  @Override
  public boolean isDirect()
  {
    return true;
  }

  @Override
  public Object getValue(ResultCursor rs, int position) throws Exception
  {
    return rs.getCell(column.getIndex(), position);
  }

  @Override
  public String getText(ResultCursor rs) throws Exception
  {
    return null;
  }

  @Override
  public ColumnInfo getColumn()
  {
    // Each call builds a new ColumnInfo that pairs the accessor's index with the wrapped column.
    // Reads still use the wrapped column's own index.
    return new ColumnInfo(index, column);
  }
}
