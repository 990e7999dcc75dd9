/*
 * Presents a ResultCursor as a RowReader. Column names are captured once at construction, and next
 * advances the cursor. getString reads a cell of the current row as VARCHAR text, and
 * closeResources closes the cursor and releases the session context. Cursor errors in next and
 * findColumnIndex are swallowed and read as no row or not found. getString and deleteRow wrap them
 * as SqlException with the BULK code.
 */
package IxreNex;

import java.sql.Types;

final class ResultSetMetadataAdapter extends RowReader
{

  private ResultCursor cursor;
  private SessionContext context;
  private String[] columnNames;

  public ResultSetMetadataAdapter(SessionContext ctx, ResultCursor rs)
  {
    this.context = ctx;
    this.cursor = rs;
    ColumnInfo[] metas = null;
    int n = 0;
    try
    {
      metas = this.cursor.getColumns();
      n = metas.length;
    }
    catch (Exception e)
    {
      // ignore error on n columns
    }
    // If reading the metadata throws, including on a null array, n stays 0 and the name array is
    // empty.
    this.columnNames = new String[n];

    for (int i = 0; i < n; i++)
    {
      this.columnNames[i] = metas[i].getName();
    }
  }

  @Override
  public int findColumnIndex(final String columnName)
  {
    if (cursor == null)
      return -1;

    try
    {
      // Reads the metadata again on each call instead of using columnNames. It returns the first
      // case-insensitive match and treats a null array as zero columns.
      ColumnInfo[] metas = cursor.getColumns();
      int n = metas == null ? 0 : metas.length;

      for (int i = 0; i < n; i++)
      {
        if (columnName.equalsIgnoreCase(metas[i].getName()))
        {
          return i;
        }
      }
    }
    catch (Exception e)
    {
      // ignore
    }
    return -1;
  }

  @Override
  public boolean next()
  {

    boolean r = false;
    if (cursor != null)
    {
      try
      {
        // An exception from the cursor is reported as false, the same as having no further row.
        r = cursor.advance();
      }
      catch (Exception e)
      {
        // treated as no further row
      }
    }
    return r;
  }

  @Override
  public String[] getColumnNames()
  {
    return columnNames;
  }

  @Override
  public String[] getUniqueColumns()
  {
    return null;
  }

  @Override
  public int getRowCount() throws SqlException
  {
    throw ErrorFactory.create("NotImplemented", "This feature is not yet implemented.", new Object[0]);
  }

  @Override
  public boolean deleteRow(final int rowIndex) throws SqlException
  {
    if ((cursor != null))
    {
      try
      {
        // Success here means only that getValueAt with rowIndex returned without an error.
        cursor.getValueAt(rowIndex);
        return true;
      }
      catch (Exception e)
      {
        throw SqlErrors.wrap(e, ErrorCode.BULK);
      }
    }
    return false;
  }

  @Override
  public String getString(final int columnIndex) throws SqlException
  {
    String s = null;
    if (cursor != null)
    {
      try
      {
        // A cell that is not a String fails the cast, and that failure is wrapped like any other
        // cursor error.
        s = (String) cursor.getCell(columnIndex, Types.VARCHAR);
      }
      catch (Exception e)
      {
        throw SqlErrors.wrap(e, ErrorCode.BULK);
      }
    }
    return s;
  }

  @Override
  public void closeResources() throws SqlException
  {
    // Each step has its own try, so a failing cursor close still lets the context be released.
    try
    {
      cursor.close();
    }
    catch (Exception e1)
    {
      // ignore errors on close
    }
    try
    {
      context.release();
    }
    catch (Exception e2)
    {
      // ignore errors on close
    }

  }
}
