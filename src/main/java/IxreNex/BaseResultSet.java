package IxreNex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result set over the cursor of a query result. Getters ask the cursor
 * for the value converted to the SQL type they return; column indexes are 1-based here and
 * 0-based in the cursor.
 */
public class BaseResultSet implements ResultSet {
    protected final QueryResult result;
    protected final BaseConnection connection;
    private final ResultCursor cursor;
    private final ColumnInfo[] columns;
    private BaseStatement statement;
    private ResultSetMetaData metaData;
    private int row;
    private boolean afterLast;
    private boolean wasNull;
    private boolean closed;
    private int maxRows;
    private int fetchSize;
    private int maxFieldSize;
    private SQLWarning warnings;

    public BaseResultSet(QueryResult result, BaseConnection connection) throws SQLException {
        this.result = result;
        this.connection = connection;
        this.cursor = result.getCursor();
        try {
            this.columns = cursor.getColumns();
        } catch (Exception e) {
            throw toSql(e);
        }
    }

    static SQLException toSql(Exception e) {
        return e instanceof SQLException ? (SQLException) e : SqlErrors.wrap(e, ErrorCode.SQL);
    }

    /**
     * Ties the result to the statement that made it, with the statement's row limit, fetch size
     * and the size that longer text and binary values are cut to (0: no limit).
     */
    void setStatement(BaseStatement statement, int maxRows, int fetchSize, int maxFieldSize) throws SQLException {
        this.statement = statement;
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
        this.maxFieldSize = maxFieldSize;
        try {
            cursor.prepare(fetchSize);
        } catch (Exception e) {
            throw toSql(e);
        }
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SqlException("24000", "The result set is closed.", null);
        }
    }

    private int column(int index) throws SQLException {
        checkOpen();
        if (index < 1 || index > columns.length) {
            throw new SqlException("07009", "Invalid column index " + index + ".", null);
        }
        if (row == 0 || afterLast) {
            throw new SqlException("24000", "The result set is not on a row.", null);
        }
        return index - 1;
    }

    /** The value of the column on the current row, converted to the SQL type. */
    private Object value(int index, int sqlType) throws SQLException {
        int c = column(index);
        try {
            Object v = cursor.getCell(c, sqlType);
            wasNull = v == null;
            if (maxFieldSize > 0 && v instanceof String && ((String) v).length() > maxFieldSize) {
                return ((String) v).substring(0, maxFieldSize);
            }
            if (maxFieldSize > 0 && v instanceof byte[] && ((byte[]) v).length > maxFieldSize) {
                return Arrays.copyOf((byte[]) v, maxFieldSize);
            }
            return v;
        } catch (Exception e) {
            throw toSql(e);
        }
    }

    private Number number(int index, int sqlType) throws SQLException {
        Number n = (Number) value(index, sqlType);
        return n == null ? 0 : n;
    }

    public boolean next() throws SQLException {
        checkOpen();
        if (afterLast) {
            return false;
        }
        try {
            if ((maxRows > 0 && row >= maxRows) || !cursor.advance()) {
                afterLast = true;
                return false;
            }
        } catch (Exception e) {
            throw toSql(e);
        }
        row++;
        return true;
    }

    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            cursor.close();
        } catch (Exception e) {
            throw toSql(e);
        } finally {
            if (statement != null) {
                statement.resultClosed(this);
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    public int findColumn(String label) throws SQLException {
        checkOpen();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        throw new SqlException("42S22", "The column " + label + " is not in the result.", null);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        if (metaData == null) {
            metaData = connection.newResultSetMetaData(columns, result.getQuery() == null ? null : result.getQuery().getStatement());
        }
        return metaData;
    }

    public Statement getStatement() throws SQLException {
        checkOpen();
        return statement;
    }

    public String getString(int i) throws SQLException {
        return (String) value(i, Types.VARCHAR);
    }

    public boolean getBoolean(int i) throws SQLException {
        Boolean b = (Boolean) value(i, Types.BOOLEAN);
        return b != null && b;
    }

    public byte getByte(int i) throws SQLException {
        return number(i, Types.INTEGER).byteValue();
    }

    public short getShort(int i) throws SQLException {
        return number(i, Types.INTEGER).shortValue();
    }

    public int getInt(int i) throws SQLException {
        return number(i, Types.INTEGER).intValue();
    }

    public long getLong(int i) throws SQLException {
        return number(i, Types.BIGINT).longValue();
    }

    public float getFloat(int i) throws SQLException {
        return number(i, Types.REAL).floatValue();
    }

    public double getDouble(int i) throws SQLException {
        return number(i, Types.DOUBLE).doubleValue();
    }

    public BigDecimal getBigDecimal(int i) throws SQLException {
        return (BigDecimal) value(i, Types.DECIMAL);
    }

    @Deprecated
    public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(i);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int i) throws SQLException {
        return (byte[]) value(i, Types.VARBINARY);
    }

    public Date getDate(int i) throws SQLException {
        return (Date) value(i, Types.DATE);
    }

    public Time getTime(int i) throws SQLException {
        return (Time) value(i, Types.TIME);
    }

    public Timestamp getTimestamp(int i) throws SQLException {
        return (Timestamp) value(i, Types.TIMESTAMP);
    }

    /** The values carry no zone, so the calendar is not needed to build them. */
    public Date getDate(int i, Calendar cal) throws SQLException {
        return getDate(i);
    }

    public Time getTime(int i, Calendar cal) throws SQLException {
        return getTime(i);
    }

    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
        return getTimestamp(i);
    }

    public InputStream getAsciiStream(int i) throws SQLException {
        String s = getString(i);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Deprecated
    public InputStream getUnicodeStream(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }

    public InputStream getBinaryStream(int i) throws SQLException {
        byte[] b = getBytes(i);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public Reader getCharacterStream(int i) throws SQLException {
        String s = getString(i);
        return s == null ? null : new StringReader(s);
    }

    public Object getObject(int i) throws SQLException {
        int c = column(i);
        try {
            Object v = cursor.getValueAt(c);
            wasNull = v == null;
            return v;
        } catch (Exception e) {
            throw toSql(e);
        }
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        return getObject(i);
    }

    public <T> T getObject(int i, Class<T> type) throws SQLException {
        Object v;
        if (type == String.class) {
            v = getString(i);
        } else if (type == Integer.class) {
            v = value(i, Types.INTEGER);
        } else if (type == Long.class) {
            v = value(i, Types.BIGINT);
        } else if (type == Double.class) {
            v = value(i, Types.DOUBLE);
        } else if (type == Float.class) {
            v = value(i, Types.REAL);
        } else if (type == Boolean.class) {
            v = value(i, Types.BOOLEAN);
        } else if (type == BigDecimal.class) {
            v = value(i, Types.DECIMAL);
        } else if (type == Date.class) {
            v = value(i, Types.DATE);
        } else if (type == Time.class) {
            v = value(i, Types.TIME);
        } else if (type == Timestamp.class) {
            v = value(i, Types.TIMESTAMP);
        } else if (type == byte[].class) {
            v = value(i, Types.VARBINARY);
        } else {
            v = getObject(i);
        }
        if (v != null && !type.isInstance(v)) {
            throw new SqlException("The value of column " + i + " is not a " + type.getName() + ".");
        }
        return type.cast(v);
    }

    public String getNString(int i) throws SQLException {
        return getString(i);
    }

    public Reader getNCharacterStream(int i) throws SQLException {
        return getCharacterStream(i);
    }

    public URL getURL(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    public Array getArray(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    public Ref getRef(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    public Blob getBlob(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    public Clob getClob(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    public NClob getNClob(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    public SQLXML getSQLXML(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    public RowId getRowId(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    // ---- by label

    public String getString(String l) throws SQLException { return getString(findColumn(l)); }
    public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }
    public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }
    public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }
    public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
    public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
    public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }
    public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }
    public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }
    @Deprecated
    public BigDecimal getBigDecimal(String l, int scale) throws SQLException { return getBigDecimal(findColumn(l), scale); }
    public byte[] getBytes(String l) throws SQLException { return getBytes(findColumn(l)); }
    public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }
    public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }
    public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }
    public Date getDate(String l, Calendar cal) throws SQLException { return getDate(findColumn(l), cal); }
    public Time getTime(String l, Calendar cal) throws SQLException { return getTime(findColumn(l), cal); }
    public Timestamp getTimestamp(String l, Calendar cal) throws SQLException { return getTimestamp(findColumn(l), cal); }
    public InputStream getAsciiStream(String l) throws SQLException { return getAsciiStream(findColumn(l)); }
    @Deprecated
    public InputStream getUnicodeStream(String l) throws SQLException { return getUnicodeStream(findColumn(l)); }
    public InputStream getBinaryStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }
    public Reader getCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }
    public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }
    public Object getObject(String l, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(l), map); }
    public <T> T getObject(String l, Class<T> type) throws SQLException { return getObject(findColumn(l), type); }
    public String getNString(String l) throws SQLException { return getNString(findColumn(l)); }
    public Reader getNCharacterStream(String l) throws SQLException { return getNCharacterStream(findColumn(l)); }
    public URL getURL(String l) throws SQLException { return getURL(findColumn(l)); }
    public Array getArray(String l) throws SQLException { return getArray(findColumn(l)); }
    public Ref getRef(String l) throws SQLException { return getRef(findColumn(l)); }
    public Blob getBlob(String l) throws SQLException { return getBlob(findColumn(l)); }
    public Clob getClob(String l) throws SQLException { return getClob(findColumn(l)); }
    public NClob getNClob(String l) throws SQLException { return getNClob(findColumn(l)); }
    public SQLXML getSQLXML(String l) throws SQLException { return getSQLXML(findColumn(l)); }
    public RowId getRowId(String l) throws SQLException { return getRowId(findColumn(l)); }

    // ---- position (forward only)

    public int getRow() throws SQLException {
        checkOpen();
        return afterLast ? 0 : row;
    }

    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        return row == 0 && !afterLast;
    }

    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return afterLast && row > 0;
    }

    public boolean isFirst() throws SQLException {
        checkOpen();
        return row == 1 && !afterLast;
    }

    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("isLast is not supported on a forward-only result set.");
    }

    private boolean forwardOnly() throws SQLException {
        checkOpen();
        throw new SqlException("24000", "The result set is forward only.", null);
    }

    public void beforeFirst() throws SQLException { forwardOnly(); }
    public void afterLast() throws SQLException { forwardOnly(); }
    public boolean first() throws SQLException { return forwardOnly(); }
    public boolean last() throws SQLException { return forwardOnly(); }
    public boolean absolute(int r) throws SQLException { return forwardOnly(); }
    public boolean relative(int r) throws SQLException { return forwardOnly(); }
    public boolean previous() throws SQLException { return forwardOnly(); }

    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        if (direction != FETCH_FORWARD) {
            throw new SqlException("The result set is forward only.");
        }
    }

    public int getFetchDirection() throws SQLException {
        checkOpen();
        return FETCH_FORWARD;
    }

    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    public int getType() throws SQLException {
        checkOpen();
        return TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        checkOpen();
        return CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        checkOpen();
        return statement != null ? statement.getResultSetHoldability() : connection.getHoldability();
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings = null;
    }

    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException("Named cursors are not supported.");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SqlException("The result set does not wrap " + iface.getName() + ".");
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    // ---- updates: the result set is read-only

    private static SQLException readOnly() {
        return new SQLFeatureNotSupportedException("The result set is read-only.");
    }

    public boolean rowUpdated() throws SQLException { throw readOnly(); }
    public boolean rowInserted() throws SQLException { throw readOnly(); }
    public boolean rowDeleted() throws SQLException { throw readOnly(); }
    public void insertRow() throws SQLException { throw readOnly(); }
    public void updateRow() throws SQLException { throw readOnly(); }
    public void deleteRow() throws SQLException { throw readOnly(); }
    public void refreshRow() throws SQLException { throw readOnly(); }
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    public void moveToInsertRow() throws SQLException { throw readOnly(); }
    public void moveToCurrentRow() throws SQLException { throw readOnly(); }
    public void updateNull(int i) throws SQLException { throw readOnly(); }
    public void updateBoolean(int i, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(int i, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(int i, short x) throws SQLException { throw readOnly(); }
    public void updateInt(int i, int x) throws SQLException { throw readOnly(); }
    public void updateLong(int i, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(int i, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(int i, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(int i, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(int i, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(int i, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(int i, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(int i, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(int i, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int i, InputStream x, int n) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int i, InputStream x, int n) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int i, Reader x, int n) throws SQLException { throw readOnly(); }
    public void updateObject(int i, Object x, int scale) throws SQLException { throw readOnly(); }
    public void updateObject(int i, Object x) throws SQLException { throw readOnly(); }
    public void updateRef(int i, Ref x) throws SQLException { throw readOnly(); }
    public void updateBlob(int i, Blob x) throws SQLException { throw readOnly(); }
    public void updateClob(int i, Clob x) throws SQLException { throw readOnly(); }
    public void updateArray(int i, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(int i, RowId x) throws SQLException { throw readOnly(); }
    public void updateNString(int i, String x) throws SQLException { throw readOnly(); }
    public void updateNClob(int i, NClob x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(int i, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int i, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int i, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int i, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int i, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateBlob(int i, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateClob(int i, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateNClob(int i, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int i, Reader x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int i, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int i, InputStream x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int i, Reader x) throws SQLException { throw readOnly(); }
    public void updateBlob(int i, InputStream x) throws SQLException { throw readOnly(); }
    public void updateClob(int i, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(int i, Reader x) throws SQLException { throw readOnly(); }
    public void updateNull(String l) throws SQLException { throw readOnly(); }
    public void updateBoolean(String l, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(String l, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(String l, short x) throws SQLException { throw readOnly(); }
    public void updateInt(String l, int x) throws SQLException { throw readOnly(); }
    public void updateLong(String l, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(String l, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(String l, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(String l, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(String l, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(String l, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(String l, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(String l, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(String l, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String l, InputStream x, int n) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String l, InputStream x, int n) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String l, Reader x, int n) throws SQLException { throw readOnly(); }
    public void updateObject(String l, Object x, int scale) throws SQLException { throw readOnly(); }
    public void updateObject(String l, Object x) throws SQLException { throw readOnly(); }
    public void updateRef(String l, Ref x) throws SQLException { throw readOnly(); }
    public void updateBlob(String l, Blob x) throws SQLException { throw readOnly(); }
    public void updateClob(String l, Clob x) throws SQLException { throw readOnly(); }
    public void updateArray(String l, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(String l, RowId x) throws SQLException { throw readOnly(); }
    public void updateNString(String l, String x) throws SQLException { throw readOnly(); }
    public void updateNClob(String l, NClob x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(String l, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String l, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String l, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String l, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String l, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateBlob(String l, InputStream x, long n) throws SQLException { throw readOnly(); }
    public void updateClob(String l, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateNClob(String l, Reader x, long n) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String l, Reader x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String l, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String l, InputStream x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String l, Reader x) throws SQLException { throw readOnly(); }
    public void updateBlob(String l, InputStream x) throws SQLException { throw readOnly(); }
    public void updateClob(String l, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(String l, Reader x) throws SQLException { throw readOnly(); }
}
