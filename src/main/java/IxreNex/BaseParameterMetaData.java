/*
 * Answers the JDBC parameter questions by 1-based index. Each lookup goes through parameter(),
 * which checks the index and throws SQLSTATE 07009 when it falls outside 1..size. column() then
 * looks up that parameter's column name in the mapper. Nullability, precision and scale come only
 * from that column, falling back to unknown or 0. Signedness, type name and class name are all
 * derived from getParameterType through the BaseResultSetMetaData helpers.
 */
package IxreNex;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Describes the parameters of a prepared statement: from the column each parameter is compared
 * with or assigned to when the mapper knows it, otherwise from the value set.
 */
public class BaseParameterMetaData implements ParameterMetaData {
    private final List<QueryParameter> parameters;
    private final ColumnMapper mapper;

    public BaseParameterMetaData(List<QueryParameter> parameters, ColumnMapper mapper) throws SQLException {
        this.parameters = parameters;
        this.mapper = mapper;
    }

    /**
     * Index 1 maps to list element 0, so an index of 0 or size+1 throws here rather than reaching
     * List.get.
     */
    private QueryParameter parameter(int index) throws SQLException {
        if (index < 1 || index > parameters.size()) {
            throw new SqlException("07009", "Invalid parameter index " + index + ".", null);
        }
        return parameters.get(index - 1);
    }

    /**
     * Null when there is no mapper or the parameter carries no column name; callers read null as
     * no known column.
     */
    private ColumnInfo column(int index) throws SQLException {
        String name = parameter(index).getColumnName();
        return mapper == null || name == null ? null : mapper.findColumn(name);
    }

    public int getParameterCount() {
        return parameters.size();
    }

    public int isNullable(int param) throws SQLException {
        ColumnInfo c = column(param);
        return c == null ? parameterNullableUnknown : c.isNullable() ? parameterNullable : parameterNoNulls;
    }

    public boolean isSigned(int param) throws SQLException {
        return BaseResultSetMetaData.signedType(getParameterType(param));
    }

    public int getPrecision(int param) throws SQLException {
        ColumnInfo c = column(param);
        return c == null ? 0 : c.getPrecision();
    }

    public int getScale(int param) throws SQLException {
        ColumnInfo c = column(param);
        return c == null ? 0 : c.getScale();
    }

    public int getParameterType(int param) throws SQLException {
        ColumnInfo c = column(param);
        // The column's type wins over the parameter's own type, so a parameter compared with an
        // INTEGER column reports INTEGER whatever value was set.
        return c == null ? parameter(param).getSqlType() : c.getType();
    }

    public String getParameterTypeName(int param) throws SQLException {
        return BaseResultSetMetaData.typeName(getParameterType(param));
    }

    public String getParameterClassName(int param) throws SQLException {
        return BaseResultSetMetaData.className(getParameterType(param));
    }

    /** Prepared statements take input parameters only. */
    public int getParameterMode(int param) throws SQLException {
        // Called only for its index check, so an invalid index still throws although the mode is
        // always the same.
        parameter(param);
        return parameterModeIn;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SqlException("The metadata does not wrap " + iface.getName() + ".");
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
