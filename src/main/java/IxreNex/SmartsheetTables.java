/*
 * Builds the table catalog for a Smartsheet connection. prepare configures a GET of the home
 * listing and runs it with this object as handler. processRow turns each listed sheet or report
 * into a table row and stores template, dashboard and folder locations in two maps.
 * registerInfoTables then writes six fixed info tables, attaching those maps in serialized form.
 * Each row is a series of inherited context.put calls closed by context.endRow, and tableNames is
 * shared across rows so generated names can be made unique.
 */
package IxreNex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class SmartsheetTables extends RequestBuilder implements MetadataQueryHandler, ConnectionAware
{
   private String catalogName;
   private String schemaName;
   /**
    * Names already given out, passed to makeUnique for every sheet or report table.
    */
   private final HashSet<String> tableNames = new HashSet<>();
   private final List<RequestBuilder.CellValue> tableInfos = new ArrayList<>();
   private boolean useSimpleNames;
   private boolean useFullFilePathsAsTableNames;
   /**
    * Folder id to workspace id, filled by processRow and serialized into the Info_Folders row.
    */
   private final Hashtable folderWorkspaces = new Hashtable<>();
   /**
    * Template or dashboard id to a two-element array of folder id and workspace id; both kinds of
    * object share this one map.
    */
   private final Hashtable locations = new Hashtable<>();

   public SmartsheetTables()
   {
   }

   @Override
   public void prepare(CommandContext commandContext) throws SqlException
   {
      // Runs before the inherited connection and settings are read below.
      super.initialize(commandContext);
      this.catalogName = super.connection.getCatalog();
      this.schemaName = super.connection.getSchema();
      this.useFullFilePathsAsTableNames = StringUtil.toBoolean(super.settings.get("UseFullFilePathsAsTableNames"), false);
      
      // These settings aim the request at baseUrl + "home" as a GET whose response is read from
      // the /json path.
      super.settings.set("jsonPath", "/json");
      super.settings.set("requesttype", "GET");
      super.settings.set("useJsonHomeParser", "true");
      super.settings.set("url", super.baseUrl + "home");

      this.useSimpleNames = StringUtil.toBoolean(super.connection.getProperty("UseSimpleNames"), false);
      // The info tables are written after the request because addTableSpecificAttributes
      // serializes the folderWorkspaces and locations maps that processRow fills.
      commandContext.execute(new HttpRequestExecutor(), super.settings, this);
      this.registerInfoTables();
   }

   private void registerInfoTables() throws SqlException
   {
      this.tableInfos.add(new RequestBuilder.CellValue("Info_Folders", "Query Smartsheet Folders in the Sheets Folder for the User, in another Folder, or in a Workspace."));
      this.tableInfos.add(new RequestBuilder.CellValue("Info_Home", "Query objects on the Home tab in Smartsheet. The Home tab shows all objects a User has access to.", true));
      this.tableInfos.add(new RequestBuilder.CellValue("Info_Sheets", "Query Smartsheet Sheets. A Sheet can exist in the Sheets folder for the user (Home), in a Folder, or in a Workspace. It is comprised of Columns, Rows, and Cells, and may optionally contain Attachments and Discussions.", true));
      this.tableInfos.add(new RequestBuilder.CellValue("Info_Reports", "Query Smartsheet Reports.", true));
      this.tableInfos.add(new RequestBuilder.CellValue("Info_Templates", "Query Smartsheet Templates.", true));
      this.tableInfos.add(new RequestBuilder.CellValue("Info_Dashboards", "Query Smartsheet Dashboards.", true));
      // Each entry yields one context row: the standard columns first, then every attribute of its
      // .rsd script, then the table-specific extras.
      Iterator<RequestBuilder.CellValue> iterator = this.tableInfos.iterator();

      while(iterator.hasNext()) {
         RequestBuilder.CellValue t = iterator.next();
         Hashtable table = ResourceLoader.loadScript(t.name + ".rsd", super.connection).getAttributes();
         super.context.put("BaseCatalogName", this.catalogName);
         super.context.put("BaseSchemaName", this.schemaName);
         super.context.put("TableName", t.name);
         super.context.put("Description", t.description);
         super.context.put("TableType", t.view ? "VIEW" : "TABLE");
         super.context.put("IsInsertable", t.view ? "false" : "true");
         super.context.put("IsUpdateable", t.view ? "false" : "true");
         super.context.put("IsDeletable", t.view ? "false" : "true");
         super.context.put("IsStandardTable", "true");
         // Script attributes are put after the standard values, so one sharing a key with a
         // standard column is written later.
         Enumeration keys = table.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)table.get(key);
            super.context.put(key, value);
         }

         this.addTableSpecificAttributes(t.name);
         super.context.endRow();
      }

   }

   private void addTableSpecificAttributes(String tableName) throws SqlException
   {
      // Case-insensitive match; Info_Home, Info_Sheets and Info_Reports get no extra entries.
      if (StringUtil.equalsIgnoreCase(tableName, "Info_Folders")) {
         super.context.put("other:foldersandworkspaces", this.serializeStringMap(this.folderWorkspaces));
         super.context.put("OTHER:ISSTATICTABLE", "true");
      } else if (StringUtil.equalsIgnoreCase(tableName, "Info_Templates")) {
         // Templates and dashboards both receive the whole locations map, since processRow stores
         // both kinds of ids in it.
         super.context.put("other:templatelocations", this.serializeArrayMap(this.locations));
      } else if (StringUtil.equalsIgnoreCase(tableName, "Info_Dashboards")) {
         super.context.put("other:dashboardlocations", this.serializeArrayMap(this.locations));
      }

   }

   @Override
   public String scanRowValues()
   {
      return null;
   }

   // Handles one object from the home listing: sheets and reports become tables,
   // templates, dashboards and folders are remembered for the info tables.
   @Override
   public void processRow(PropertyBag propertyBag) throws SqlException
   {
      // Checks run in order and the first non-empty id wins: a row with sheets.id is handled as a
      // sheet even if it also carries folders.id and workspaces.id. A folder is recorded only when
      // both its id and a workspace id are present.
      if (!StringUtil.isEmpty(propertyBag.get("sheets.id"))) {
         this.addObjectTable(propertyBag.get("sheets.name"), propertyBag.get("sheets.id"), "Sheet", propertyBag.get("workspaces.id"), propertyBag.get("folders.id"), propertyBag.get("folders.path"));
      } else if (!StringUtil.isEmpty(propertyBag.get("reports.id"))) {
         this.addObjectTable(propertyBag.get("reports.name"), propertyBag.get("reports.id"), "Report", propertyBag.get("workspaces.id"), propertyBag.get("folders.id"), propertyBag.get("folders.path"));
      } else if (!StringUtil.isEmpty(propertyBag.get("templates.id"))) {
         // Key is the template id; the value is {folderId, workspaceId}, either of which may be
         // empty or null.
         this.locations.put(propertyBag.get("templates.id"), new String[]{propertyBag.get("folders.id"), propertyBag.get("workspaces.id")});
      } else if (!StringUtil.isEmpty(propertyBag.get("sights.id"))) {
         this.locations.put(propertyBag.get("sights.id"), new String[]{propertyBag.get("folders.id"), propertyBag.get("workspaces.id")});
      } else if (!StringUtil.isEmpty(propertyBag.get("folders.id")) && !StringUtil.isEmpty(propertyBag.get("workspaces.id"))) {
         this.folderWorkspaces.put(propertyBag.get("folders.id"), propertyBag.get("workspaces.id"));
      }

   }

   private void addObjectTable(String name, String id, String objectType, String workspaceId, String folderId, String folderPath) throws SqlException
   {
      StringBuilder builder = new StringBuilder();
      // The description shows the id instead of the name when useIdAsTableName is set.
      String description = objectType + " '" + (this.useIdAsTableName ? id : name) + "' in the folder path: /" + StringUtil.valueOrDefault(folderPath, "") + ".";
      String folderName = StringUtil.replace(folderPath, "/", "_");
      // Only sheets become TABLE; reports become VIEW, and the insert, update and delete flags are
      // derived from that type.
      String tableType = StringUtil.equalsIgnoreCase(objectType, "sheet") ? "TABLE" : "VIEW";
      String simpleName = this.useSimpleNames ? StringUtil.toSimpleName(name) : name;
      
      // Example: Sheet named Budget at folderPath Team/Q1, with full paths on and simple names and
      // ids off, gives folderName Team_Q1 and the name Team_Q1_Sheet_Budget before the uniqueness
      // check.
      if (this.useFullFilePathsAsTableNames && !StringUtil.isEmpty(folderName)) {
         builder.append(this.useSimpleNames ? StringUtil.toSimpleName(folderName) : folderName).append("_");
      }

      builder.append(objectType).append("_").append(this.useIdAsTableName ? id : simpleName);
      // The built name is checked against the shared tableNames set through makeUnique before it
      // becomes TableName.
      super.context.put("TableName", StringUtil.makeUnique(this.tableNames, builder.toString(), true));
      super.context.put("BaseCatalogName", this.catalogName);
      super.context.put("BaseSchemaName", this.schemaName);
      super.context.put("Description", description);
      // OTHER:VIEWID keeps the raw id even when the table name is built from the folder path or
      // the simple name.
      super.context.put("OTHER:VIEWID", id);
      super.context.put("OTHER:OBJECTNAME", simpleName);
      super.context.put("OTHER:OBJECTTYPE", StringUtil.toLowerCase(objectType) + "s");
      super.context.put("TableType", tableType);
      super.context.put("IsInsertable", this.tableTypeFlag(tableType));
      super.context.put("IsUpdateable", this.tableTypeFlag(tableType));
      super.context.put("IsDeletable", this.tableTypeFlag(tableType));
      super.context.put("WorkspaceId", workspaceId);
      super.context.put("FolderId", folderId);
      // Set to false for these per-object tables, whereas the info tables are written with true.
      super.context.put("IsStandardTable", "false");
      super.context.endRow();
   }
}
