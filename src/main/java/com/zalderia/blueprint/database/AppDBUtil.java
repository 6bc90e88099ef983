package com.zalderia.blueprint.database;

import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.util.AppID;

/**
 * Names of the app data tables in a user's database.
 * <p>
 * A data id is "&lt;name&gt;&amp;&lt;AppID string&gt;":
 * <ul>
 * <li>a model of an app package (dataModel.json): modelId&amp;appIdWithDomainServer, e.g.
 * "order&amp;shop@0.blueprint#s1";</li>
 * <li>a collection of a server: collectionName&amp;#serverId (an AppID with only the server).</li>
 * </ul>
 * The table of a data id has the data id as its name; {@link #getTableName} gives it quoted for
 * SQL, {@link #getMigrateName} gives it plain (as sqlite_master and the change events hold it).
 */
public class AppDBUtil {

	public static final char DATA_ID_SEPARATOR = '&';

	public static String getModelDataId(String appIdWithDomainServer, String modelId) {
		return modelId + DATA_ID_SEPARATOR + appIdWithDomainServer;
	}

	public static String getCollectionDataId(String serverId, String collectionName) {
		return collectionName + DATA_ID_SEPARATOR
				+ AppID.build(null, null, serverId).getAppIdWithDomainServer();
	}

	/**
	 * The plain table name of an app's model.
	 */
	public static String getMigrateName(String appIdWithDomainServer, String modelId) {
		return getModelDataId(appIdWithDomainServer, modelId);
	}

	/**
	 * The table name of a model, quoted for SQL.
	 */
	public static String getTableName(String appIdWithDomainServer, String modelId) {
		return getTableName(getModelDataId(appIdWithDomainServer, modelId));
	}

	/**
	 * The table name of a data id, quoted for SQL.
	 */
	public static String getTableName(String dataId) {
		return quoteName(dataId);
	}

	/**
	 * Quotes a table or column name for SQL ("*" and a name already quoted stay as they are).
	 */
	public static String quoteName(String name) {
		return DBUtil.quoteName(name);
	}

	/**
	 * The AppID string of a data id or table name (quoted or not): the text after the first '&amp;',
	 * "" when there is none.
	 */
	public static String getTableNameSuffix(String tableName) {
		String name = DBUtil.unquote(tableName);
		int index = name == null ? -1 : name.indexOf(DATA_ID_SEPARATOR);
		return index < 0 ? "" : name.substring(index + 1);
	}

	/**
	 * The model id or collection name of a data id: the text before the first '&amp;'.
	 */
	public static String getTableNamePrefix(String tableName) {
		String name = DBUtil.unquote(tableName);
		int index = name == null ? -1 : name.indexOf(DATA_ID_SEPARATOR);
		return index < 0 ? name : name.substring(0, index);
	}
}
