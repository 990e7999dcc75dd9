/*
 * Runs ALTER TABLE against a sheet. It loads the parsed query, looks up the table's column mapper
 * and object attributes, and then branches on the action type. Rename-table, add, alter, drop and
 * rename-column are handled; any other action is rejected. Each branch writes its request body
 * into the shared jsonBody builder and passes it to a private helper. Every helper sets url,
 * requesttype, jsonpath and, where a body is sent, postdata on the inherited settings, then runs
 * an HttpRequestExecutor through the inherited context.
 */
package IxreNex;

/**
 * AlterTableStatement executes ALTER TABLE statements against the tables
 * which represent our sheets.
 */
public class AlterTableStatement extends SheetRequestBuilder implements MetadataQueryHandler
{
	/**
	 * One builder per statement instance; every branch of execute writes its paths into this same
	 * object before serializing it with toString.
	 */
	private JsonBuilder jsonBody = new JsonBuilder();

	@Override
	public String getStatementName() {
		return null;
	}

	@Override
	public void execute(CommandContext commandContext) throws SqlException {
		// Both calls must run before query is read on the next line.
		initialize(commandContext);
		loadQuery(commandContext);
		if (query.getStatementType() != StatementType.ALTERTABLE) {
			throw ErrorFactory2.create("Only Tables can be used as DDL targets.");
		} else {
			AlterTableQuery statement = query.getTableStatement();

			// When there is no table statement, execute returns without sending any request.
			if (statement != null) {
				AlterAction action = statement.getAction();

				// The mapper supplies column ids and the current column count, and ctx supplies
				// the sheet id and the bare sheet name.
				ColumnMapper mapper = TypeDetection.resolve(commandContext, statement.getTableName());
				ObjectContext ctx = TypeDetection.resolve(commandContext, statement.getTableName(), false);
				String sheetId = ctx.getAttribute("OTHER:VIEWID");
				String sheetName = ctx.getAttribute("OTHER:OBJECTNAME");

				if (action.getActionType() == AlterActionType.RENAME_TABLE) {
					RenameTableAction renameAction = (RenameTableAction) action;
					String newSheetName = renameAction.getNewName().getValue();
					String oldSheetName = ctx.getName();
					ConnectionProperties props = (ConnectionProperties) commandContext.getObject("connection");
					// With UseIdAsTableName set (default false), renaming is refused before any
					// request is built.
					if (StringUtil.toBoolean(props.getProperty("UseIdAsTableName"), false))
						throw ErrorFactory2.create("Cannot rename table when using the UseIdAsTableName property.");

					if (StringUtil.toBoolean(props.getProperty("UseFullFilePathsAsTableNames"), false)) {
						String filePathPrefix = "";
						// Example: oldSheetName "Folder/Sub/Budget" with sheetName "Budget" gives
						// index 11 and prefix "Folder/Sub/", and then "Folder/Sub/Costs" is cut to
						// "Costs" below.
						int index = oldSheetName.lastIndexOf(sheetName);
						if (index >= 0) {
							filePathPrefix = oldSheetName.substring(0, index);
						}

						// An empty prefix is rejected, whether the sheet name was not found or it
						// starts the table name.
						if (StringUtil.isEmpty(filePathPrefix) || !StringUtil.startsWith(newSheetName, filePathPrefix, true)) {
							throw ErrorFactory2.create("Invalid format for the specified table '{0}'. The table name should include the full file path if UseFullFilePathsAsTableNames=true.", newSheetName);
						}

						newSheetName = newSheetName.substring(filePathPrefix.length());
					} else {
						// Example: "Sheet_Budget" passes and is cut to "Budget"; only this bare
						// name is sent as /json/name.
						if (!StringUtil.startsWith(newSheetName, "Sheet_", true)) {
							throw ErrorFactory2.create("Invalid format for the specified table '{0}'. The table name should start with 'Sheet_'.", newSheetName);
						}
						newSheetName = newSheetName.substring("Sheet_".length());
					}

					jsonBody.putTyped("/json/name", newSheetName, JsonOptions.TYPE);
					updateSheet(sheetId, jsonBody.toString());
				} else if (action.getActionType() == AlterActionType.ADD_COLUMN) {
					AddColumnAction addColumnAction = (AddColumnAction) action;
					// The current column count is passed as the index, so a sheet with 5 columns
					// gets the new column at index 5.
					buildColumnJson(addColumnAction.getColumns(), mapper.getColumns().length);
					addColumn(sheetId, jsonBody.toString());
				} else if (action.getActionType() == AlterActionType.ALTER_COLUMN) {
					AlterColumnAction alterColumnAction = (AlterColumnAction) action;
					// The joined id string is used as one URL segment; with a single column it is
					// just that column's id.
					String columnId = getColumnIds(mapper, alterColumnAction.getColumns());
					// -1 tells buildColumnJson to leave /json/index out.
					buildColumnJson(alterColumnAction.getColumns(), -1);

					updateColumn(sheetId, columnId, jsonBody.toString());

				} else if (action.getActionType() == AlterActionType.DROP_COLUMN) {
					DropColumnAction dropColumnAction = (DropColumnAction) action;
					// Every column named in the DROP gets its own DELETE request.
					deleteColumns(getColumnIds(mapper, dropColumnAction.getColumns()), sheetId);
				} else if (action.getActionType() == AlterActionType.RENAME_COLUMN) {
					RenameColumnAction renameColumnAction = (RenameColumnAction) action;
					ColumnSpec oldColumnSpec = renameColumnAction.getOldColumn();
					ColumnSpec newColumnSpec = renameColumnAction.getNewColumn();
					// The check covers both the old name and the new name.
					if (StringUtil.contains(new String[]{oldColumnSpec.getName(), newColumnSpec.getName()}, "RowId", true))
						throw ErrorFactory2.create("The 'RowId' column cannot be altered.");

					String colId = getColumnId(mapper, oldColumnSpec);
					jsonBody.putTyped("/json/title", newColumnSpec.getName(), JsonOptions.TYPE);
					renameColumn(colId, sheetId, jsonBody.toString());

				} else {
					throw ErrorFactory2.create("The ALTER TABLE statement '{0}' is not supported.", query.getSql());
				}
			}
		}
	}

	/**
	 * Sends the body as a PUT to sheets/{sheetId}.
	 */
	private void updateSheet(String sheetId, String body) throws SqlException {
		String url = baseUrl + "sheets/" + sheetId;

		settings.set("url", url);
		settings.set("postdata", body);
		settings.set("requesttype", "PUT");
		settings.set("jsonpath", "/json");

		context.execute(new HttpRequestExecutor(), settings);
	}

	private void addColumn(String sheetId, String columnBody) throws SqlException {
		String url = baseUrl + "sheets/" + sheetId + "/columns";

		settings.set("url", url);
		settings.set("postdata", columnBody);
		settings.set("requesttype", "POST");
		settings.set("jsonpath", "/json");

		context.execute(new HttpRequestExecutor(), settings);
	}

	private void updateColumn(String sheetId, String columnId, String column) throws SqlException {
		String url = baseUrl + "sheets/" + sheetId + "/columns/" + columnId;

		settings.set("url", url);
		settings.set("postdata", column);
		settings.set("requesttype", "PUT");
		settings.set("jsonpath", "/json");

		context.execute(new HttpRequestExecutor(), settings);
	}

	/**
	 * requesttype and jsonpath are set once and only url changes per id, so "11;12" sends DELETE
	 * to .../columns/11 and then .../columns/12.
	 */
	private void deleteColumns(String columnIdList, String sheetId) throws SqlException {
		String urlBase = baseUrl + "sheets/" + sheetId;

		settings.set("requesttype", "DELETE");
		settings.set("jsonpath", "/json");

		String[] columnIds = StringUtil.split(columnIdList, true, ";");
		for (String colId : columnIds) {
			settings.set("url", urlBase + "/columns/" + colId);
			context.execute(new HttpRequestExecutor(), settings);
		}
	}

	private void renameColumn(String colId, String sheetId, String column) throws SqlException {
		String url = baseUrl + "sheets/" + sheetId + "/columns/" + colId;

		settings.set("url", url);
		settings.set("requesttype", "PUT");
		settings.set("jsonpath", "/json");
		settings.set("postdata", column);

		context.execute(new HttpRequestExecutor(), settings);
	}

	/**
	 * Joins the mapped column ids with ";". Any RowId column throws before its id is looked up.
	 * Example: ids 11 and 12 build "11;12;", and the last character is trimmed to give "11;12"; an
	 * empty list returns "".
	 */
	private String getColumnIds(ColumnMapper mapper, ColumnDefinitionList<ColumnDefinition> columns) throws SqlException {
		StringBuilder result = new StringBuilder();

		for (ColumnDefinition col : columns) {
			if (StringUtil.equalsIgnoreCase(col.name, "RowId"))
				throw ErrorFactory2.create("The 'RowId' column cannot be altered.");

			String colId = mapper.getColumn(col.name).getProperty("OTHER:COLUMNID");
			result.append(colId).append(";");
		}

		return result.length() > 0 ? result.substring(0, result.length() - 1) : "";
	}

	/**
	 * Unlike getColumnIds, this does no RowId check; the RENAME_COLUMN branch performs it first.
	 */
	private String getColumnId(ColumnMapper mapper, ColumnSpec column) throws SqlException {
		return mapper.getColumn(column.getName()).getProperty("OTHER:COLUMNID");
	}

	/**
	 * For each column it rejects RowId, validates the definition against a fresh RuleSet, and then
	 * writes title and type only when they are non-empty. The type is converted through
	 * toSmartsheetType. The index is written only when it is not -1, and it is sent as a string
	 * with the INDEX option.
	 */
	private void buildColumnJson(ColumnDefinitionList<ColumnDefinition> columns, int index) throws SqlException {
		for(ColumnDefinition col : columns){
			if (StringUtil.equalsIgnoreCase(col.name, "RowId"))
				throw ErrorFactory2.create("The 'RowId' column cannot be altered.");

			RuleSet rules = new RuleSet();
			validateColumnDefinition(col, rules);
			if(!StringUtil.isEmpty(col.name))
				jsonBody.putTyped("/json/title", col.name, JsonOptions.TYPE);
			if(!StringUtil.isEmpty(col.dataType))
				jsonBody.putTyped("/json/type", toSmartsheetType(col.dataType), JsonOptions.TYPE);
			if(index != -1)
				jsonBody.putTyped("/json/index", "" + index, JsonOptions.INDEX);
		}
	}
}
