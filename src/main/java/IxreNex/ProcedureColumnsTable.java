/*
 * Defines the metadata table that stores procedure parameter rows and the queries that read and
 * fill it. The constructor adds 20 columns. It then builds a select of 17 of them ordered by
 * Index, a catalog lookup query, and an insert whose values are placeholders @p0 to @p17 plus
 * fixed values for Version and Edition. buildProcedureQuery and buildSchemaQuery filter on
 * whichever catalog, schema and procedure arguments are non-null: the first binds them as named
 * parameters, the second inlines them as string literals. parseRows reads a result of the select
 * back into ProcedureColumn objects by position.
 */
package IxreNex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class ProcedureColumnsTable extends MetadataTable
{
	public ProcedureColumnsTable(DateParser dateParser)
	{
		// 20 columns are added below, from Index to Edition.
		init(dateParser, 20);

		columns.add(newColumn("Index",			"INTEGER", null));
		columns.add(newColumn("Ordinal",		"INTEGER", null));
		columns.add(newColumn("Id",				"VARCHAR", "2000"));
		columns.add(newColumn("CatalogName",	"VARCHAR", "512"));
		columns.add(newColumn("SchemaName",		"VARCHAR", "512"));
		columns.add(newColumn("ProcedureName",	"VARCHAR", "512"));
		columns.add(newColumn("ParameterName",	"VARCHAR", "512"));
		columns.add(newColumn("ParamType",		"INTEGER", null));
		columns.add(newColumn("DataType",		"INTEGER", null));
		columns.add(newColumn("ColumnSize",		"INTEGER", null));
		columns.add(newColumn("Precision",		"INTEGER", null));
		columns.add(newColumn("Scale",			"INTEGER", null));
		columns.add(newColumn("IsNullable",		"BIT", null));
		columns.add(newColumn("IsRequired",		"BIT", null));
		columns.add(newColumn("DataTypeName",	"VARCHAR", "512"));
		columns.add(newColumn("Description",	"TEXT", "5000"));
		columns.add(newColumn("ExtraInfo",		"TEXT", "10000"));
		columns.add(newColumn("CreateTime",		"TIMESTAMP", null));
		columns.add(newColumn("Version",		"VARCHAR", "50"));
		columns.add(newColumn("Edition",		"VARCHAR", "50"));

		// The result positions follow this list, so Ordinal is 0, DataType is 7 and CreateTime is
		// 16, which is what parseRows relies on. Index orders the rows but is not selected.
		columnsQuery = buildQuery(new String[]
		{
			"Ordinal",
			"Id",
			"CatalogName",
			"SchemaName",
			"ProcedureName",
			"ParameterName",
			"ParamType",
			"DataType",
			"ColumnSize",
			"Precision",
			"Scale",
			"IsNullable",
			"IsRequired",
			"DataTypeName",
			"Description",
			"ExtraInfo",
			"CreateTime"
		}, null, null, new String[] { "Index" });

		catalogsQuery = buildLookupQuery(null, null);
		// Placeholders @p0 to @p17 fill Index through CreateTime in order, so callers must supply
		// the 18 values in that column order. Version always gets nullValue and Edition gets
		// defaultValue.
		metadataColumns = buildInsertQuery(new String[]
		{
			"Index",
			"Ordinal",
			"Id",
			"CatalogName",
			"SchemaName",
			"ProcedureName",
			"ParameterName",
			"ParamType",
			"DataType",
			"ColumnSize",
			"Precision",
			"Scale",
			"IsNullable",
			"IsRequired",
			"DataTypeName",
			"Description",
			"ExtraInfo",
			"CreateTime",
			"Version",
			"Edition"
		}, new Object[]
		{
			new Literal("@p" + "0"),
			new Literal("@p" + "1"),
			new Literal("@p" + "2"),
			new Literal("@p" + "3"),
			new Literal("@p" + "4"),
			new Literal("@p" + "5"),
			new Literal("@p" + "6"),
			new Literal("@p" + "7"),
			new Literal("@p" + "8"),
			new Literal("@p" + "9"),
			new Literal("@p" + "10"),
			new Literal("@p" + "11"),
			new Literal("@p" + "12"),
			new Literal("@p" + "13"),
			new Literal("@p" + "14"),
			new Literal("@p" + "15"),
			new Literal("@p" + "16"),
			new Literal("@p" + "17"),
			nullValue,
			defaultValue
		});
	}

	public Query getTableQuery()
	{
		return new Query(metadataColumns);
	}

	/**
	 * Each non-null argument adds an equality condition on its column plus a parameter of the same
	 * name. Example: catalog "C", schema null and procedure "P" give two conditions joined with
	 * AND and the parameters CatalogName and ProcedureName. All-null arguments give an unfiltered
	 * select, still ordered by Index.
	 */
	public QueryResult buildProcedureQuery(String catalog, String schema, String procedure)
	{
		SelectBuilder queryBuilder = new SelectBuilder(null);
		queryBuilder.setSelectList(columnsQuery.getSelectList());
		queryBuilder.setFromClause(columnsQuery.getFromClause());

		ParamList paramList = new ParamList();
		List<Condition> conditions = new ArrayList<Condition>();
		if(catalog != null)
		{
			conditions.add(new Condition(new ColumnRef("CatalogName"), FilterOperator.EQUAL, new Literal("@" + "CatalogName")));
			paramList.add(new ParamValue("CatalogName", catalog));
		}
		if(schema != null)
		{
			conditions.add(new Condition(new ColumnRef("SchemaName"), FilterOperator.EQUAL, new Literal("@" + "SchemaName")));
			paramList.add(new ParamValue("SchemaName", schema));
		}
		if(procedure != null)
		{
			conditions.add(new Condition(new ColumnRef("ProcedureName"), FilterOperator.EQUAL, new Literal("@" + "ProcedureName")));
			paramList.add(new ParamValue("ProcedureName", procedure));
		}
		// The AND combination is applied only when at least one filter exists.
		if(conditions.size() > 0)
			queryBuilder.apply(Conditions.combine(conditions, LogicalOperator.And));
		queryBuilder.apply(columnsQuery.getOrderBy());
		return new QueryResult(new Query(queryBuilder), buildResult(queryBuilder, paramList));
	}

	/**
	 * The lookup's from clause is the first element of the list combined with AND, followed by the
	 * filters. Values are embedded as string literals, so the returned parameter list is empty.
	 */
	public QueryResult buildSchemaQuery(String catalog, String schema, String procedure)
	{
		CatalogQueryBuilder queryBuilder = new CatalogQueryBuilder(null);
		queryBuilder.setSelectList(catalogsQuery.getSelectList());

		List<Object> conditions = new ArrayList<Object>();
		conditions.add(catalogsQuery.getFromClause());
		if(catalog != null)
			conditions.add(new Condition(new ColumnRef("CatalogName"), FilterOperator.EQUAL, new Literal(ValueType.STRING, catalog)));
		if(schema != null)
			conditions.add(new Condition(new ColumnRef("SchemaName"), FilterOperator.EQUAL, new Literal(ValueType.STRING, schema)));
		if(procedure != null)
			conditions.add(new Condition(new ColumnRef("ProcedureName"), FilterOperator.EQUAL, new Literal(ValueType.STRING, procedure)));
		queryBuilder.apply(Conditions.combine(conditions, LogicalOperator.And));
		return new QueryResult(new Query(queryBuilder), new ParamList());
	}

	/**
	 * One section read happens on the first row and a ProcedureColumn is built for every row.
	 * Positions 0 to 15 match the select list, so 8 is ColumnSize and 15 is ExtraInfo. The
	 * constants passed include VARCHAR for DataType, 255 for ColumnSize and Precision, true for
	 * IsNullable and false for IsRequired.
	 */
	public ProcedureColumn[] parseRows(ResultSetReader resultSetReader) throws Exception
	{
		RowCollector rowCollector = new RowCollector();
		ColumnValueReader valueParser = new ColumnValueReader();
		boolean parseMetaValues = true;
		while(resultSetReader.hasNext())
		{
			// Meta values are read once, with the first row
			if(parseMetaValues)
			{
				// Position 16 is CreateTime, the only TIMESTAMP in the select list.
				readMetaValues(resultSetReader.readSection(16, Types.TIMESTAMP));
				parseMetaValues = false;
			}
			int ordinal = readInt(resultSetReader, 0, 0);
			String id = readString(resultSetReader, 1, null);
			String catalogName = readString(resultSetReader, 2, null);
			String schemaName = readString(resultSetReader, 3, null);
			String procedureName = readString(resultSetReader, 4, null);
			String columnName = readString(resultSetReader, 5, null);
			int columnType = readInt(resultSetReader, 6, 0);
			int dataType = readInt(resultSetReader, 7, Types.VARCHAR);
			int columnSize = readInt(resultSetReader, 8, 255);
			int precision = readInt(resultSetReader, 9, 255);
			int scale = readInt(resultSetReader, 10, 0);
			boolean isNullable = readBoolean(resultSetReader, 11, true);
			boolean isRequired = readBoolean(resultSetReader, 12, false);
			String dataTypeName = readString(resultSetReader, 13, null);
			String description = readString(resultSetReader, 14, null);
			String extraInfo = readString(resultSetReader, 15, null);
			// ExtraInfo text is parsed through ColumnValueReader rather than stored as a raw
			// string.
			rowCollector.add(new ProcedureColumn(ordinal, id, catalogName, schemaName, procedureName, columnName, columnType, dataType, columnSize, precision, scale, isNullable, isRequired, dataTypeName, description, valueParser.parse(extraInfo)));
		}

		return rowCollector.toArray();
	}

	/**
	 * Assigned once in the constructor and reused by every query builder.
	 */
	private SelectBuilder columnsQuery;
	private CatalogQueryBuilder catalogsQuery;
	private ColumnList metadataColumns;
}
