package IxreNex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A prepared statement: the SQL with ? markers and @name parameters and the values set for them,
 * passed to the engine as parameters by name (p0, p1, ... for the ? markers, in order).
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {
    private final String sql;
    /** The parameters as parsed, with the columns they are compared with or assigned to. */
    private final List<QueryParameter> parsed;
    /** The table the statement reads or writes, whose columns describe the parameters (none for EXEC). */
    private final String table;
    /** The distinct parameter names in the order of the SQL: index i of the setters is names[i - 1]. */
    private final List<String> names = new ArrayList<String>();
    private final QueryParameter[] parameters;
    private final List<QueryParameter[]> batches = new ArrayList<QueryParameter[]>();

    public BasePreparedStatement(String sql, BaseConnection connection, int resultSetType, int resultSetConcurrency,
                                 int resultSetHoldability, int scrollMode) throws SQLException {
        super(connection, scrollMode, resultSetType, resultSetConcurrency, resultSetHoldability);
        this.sql = sql;
        Session statement = SqlParser.parse(sql).getStatement();
        this.parsed = statement == null ? new ArrayList<QueryParameter>() : statement.getParameters();
        this.table = statement == null || statement.getType() == StatementType.EXEC ? null : statement.getTableName();
        for (QueryParameter p : parsed) {
            if (names.stream().noneMatch(p.getName()::equalsIgnoreCase)) {
                names.add(p.getName());
            }
        }
        this.parameters = new QueryParameter[names.size()];
    }

    private void set(int index, Object value, int sqlType) throws SQLException {
        checkOpen();
        if (index < 1 || index > parameters.length) {
            throw new SqlException("07009", "Invalid parameter index " + index + ".", null);
        }
        parameters[index - 1] = new QueryParameter(names.get(index - 1), value, sqlType);
    }

    private ParamList params(QueryParameter[] values) throws SQLException {
        ParamList list = new ParamList();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new SqlException("07001", "No value was set for parameter " + (i + 1) + ".", null);
            }
            list.add(values[i]);
        }
        return list;
    }

    private static String read(Reader reader, long length) throws SQLException {
        if (reader == null) {
            return null;
        }
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int n;
            while (text.length() < length && (n = reader.read(buffer, 0, (int) Math.min(buffer.length, length - text.length()))) > 0) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } catch (IOException e) {
            throw new SqlException("Cannot read the parameter value.", e);
        }
    }

    private static byte[] read(InputStream in, long length) throws SQLException {
        if (in == null) {
            return null;
        }
        try {
            return length == Long.MAX_VALUE ? in.readAllBytes() : in.readNBytes((int) length);
        } catch (IOException e) {
            throw new SqlException("Cannot read the parameter value.", e);
        }
    }

    public boolean execute() throws SQLException {
        return run(sql, params(parameters));
    }

    public ResultSet executeQuery() throws SQLException {
        execute();
        return queryResult();
    }

    public int executeUpdate() throws SQLException {
        execute();
        return updateResult();
    }

    private static SQLException sqlGiven() {
        return new SqlException("A prepared statement runs its own SQL; use the methods without SQL text.");
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        throw sqlGiven();
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        throw sqlGiven();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        throw sqlGiven();
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        throw sqlGiven();
    }

    public void addBatch() throws SQLException {
        params(parameters);
        batches.add(parameters.clone());
    }

    @Override
    public void clearBatch() throws SQLException {
        checkOpen();
        batches.clear();
    }

    /** Runs the statement once per batched parameter set, in order, and clears the batch. */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        int[] counts = new int[batches.size()];
        try {
            for (int i = 0; i < counts.length; i++) {
                run(sql, params(batches.get(i)));
                counts[i] = updateResult();
            }
        } finally {
            batches.clear();
        }
        return counts;
    }

    public void clearParameters() throws SQLException {
        checkOpen();
        Arrays.fill(parameters, null);
    }

    /** The metadata of the last result; null before the statement has run, as it is not known. */
    public ResultSetMetaData getMetaData() throws SQLException {
        ResultSet rs = getResultSet();
        return rs == null ? null : rs.getMetaData();
    }

    /** Describes each parameter by the table column it is compared with or assigned to, else by its value. */
    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkOpen();
        ColumnMapper mapper = null;
        List<QueryParameter> list = new ArrayList<QueryParameter>();
        for (int i = 0; i < parameters.length; i++) {
            QueryParameter p = parameters[i] != null ? parameters[i] : new QueryParameter(names.get(i), null, Types.VARCHAR);
            for (QueryParameter q : parsed) {
                if (p.getColumnName() == null && q.getName().equalsIgnoreCase(p.getName())) {
                    p.setColumnName(q.getColumnName());
                }
            }
            if (mapper == null && table != null && p.getColumnName() != null) {
                mapper = TypeDetection.loadColumns(connection, table);
            }
            list.add(p);
        }
        return connection.newParameterMetaData(list, mapper);
    }

    public void setNull(int i, int sqlType) throws SQLException { set(i, null, sqlType); }
    public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, null, sqlType); }
    public void setBoolean(int i, boolean x) throws SQLException { set(i, x, Types.BOOLEAN); }
    public void setByte(int i, byte x) throws SQLException { set(i, (int) x, Types.INTEGER); }
    public void setShort(int i, short x) throws SQLException { set(i, (int) x, Types.INTEGER); }
    public void setInt(int i, int x) throws SQLException { set(i, x, Types.INTEGER); }
    public void setLong(int i, long x) throws SQLException { set(i, x, Types.BIGINT); }
    public void setFloat(int i, float x) throws SQLException { set(i, (double) x, Types.DOUBLE); }
    public void setDouble(int i, double x) throws SQLException { set(i, x, Types.DOUBLE); }
    public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, x, Types.DECIMAL); }
    public void setString(int i, String x) throws SQLException { set(i, x, Types.VARCHAR); }
    public void setNString(int i, String x) throws SQLException { set(i, x, Types.VARCHAR); }
    public void setBytes(int i, byte[] x) throws SQLException { set(i, x, Types.VARBINARY); }
    public void setDate(int i, Date x) throws SQLException { set(i, x, Types.DATE); }
    public void setTime(int i, Time x) throws SQLException { set(i, x, Types.TIME); }
    public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, x, Types.TIMESTAMP); }
    /** The values are sent without a zone, so the calendar does not change them. */
    public void setDate(int i, Date x, Calendar cal) throws SQLException { setDate(i, x); }
    public void setTime(int i, Time x, Calendar cal) throws SQLException { setTime(i, x); }
    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { setTimestamp(i, x); }
    public void setURL(int i, URL x) throws SQLException { set(i, x == null ? null : x.toString(), Types.VARCHAR); }

    public void setObject(int i, Object x) throws SQLException {
        set(i, x, QueryParameter.typeOf(x));
    }

    public void setObject(int i, Object x, int targetSqlType) throws SQLException {
        set(i, x == null ? null : ValueConverter.convert(x, targetSqlType, null), targetSqlType);
    }

    public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException {
        Object v = x == null ? null : ValueConverter.convert(x, targetSqlType, null);
        set(i, v instanceof BigDecimal ? ((BigDecimal) v).setScale(scale, java.math.RoundingMode.HALF_UP) : v, targetSqlType);
    }

    public void setAsciiStream(int i, InputStream x, int length) throws SQLException { setAsciiStream(i, x, (long) length); }
    public void setAsciiStream(int i, InputStream x) throws SQLException { setAsciiStream(i, x, Long.MAX_VALUE); }

    public void setAsciiStream(int i, InputStream x, long length) throws SQLException {
        byte[] b = read(x, length);
        set(i, b == null ? null : new String(b, StandardCharsets.US_ASCII), Types.VARCHAR);
    }

    @Deprecated
    public void setUnicodeStream(int i, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setUnicodeStream");
    }

    public void setBinaryStream(int i, InputStream x, int length) throws SQLException { setBinaryStream(i, x, (long) length); }
    public void setBinaryStream(int i, InputStream x) throws SQLException { setBinaryStream(i, x, Long.MAX_VALUE); }
    public void setBinaryStream(int i, InputStream x, long length) throws SQLException { set(i, read(x, length), Types.VARBINARY); }
    public void setCharacterStream(int i, Reader x, int length) throws SQLException { setCharacterStream(i, x, (long) length); }
    public void setCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x, Long.MAX_VALUE); }
    public void setCharacterStream(int i, Reader x, long length) throws SQLException { set(i, read(x, length), Types.VARCHAR); }
    public void setNCharacterStream(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, length); }
    public void setNCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x); }

    public void setRef(int i, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("setRef"); }
    public void setBlob(int i, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
    public void setBlob(int i, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
    public void setBlob(int i, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
    public void setClob(int i, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
    public void setClob(int i, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
    public void setClob(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
    public void setNClob(int i, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
    public void setNClob(int i, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
    public void setNClob(int i, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
    public void setArray(int i, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("setArray"); }
    public void setRowId(int i, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
    public void setSQLXML(int i, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
}
