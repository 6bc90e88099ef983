/*
 * Runs select, insert, update and delete requests from a page against an app table in the user's
 * AppDB. exec checks the page context, works out the target table from either a collection name or
 * a data-model name, parses the where clause, and dispatches on operateType. Selects go through
 * querySelect, which builds the column, group, order and limit clauses from JSON and expands
 * bracketed expressions through ExpressionFactory. After a successful insert, update or delete, an
 * AppDataChangeAction is posted on RxBus; selects instead return their rows under "data". Failures
 * are reported through the DriverCallback rather than thrown.
 */
package com.zalderia.blueprint.framework.driver;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.buz.ControllerHolder;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.database.AppDBUtil;
import com.zalderia.blueprint.database.AppDataChangeAction;
import com.zalderia.blueprint.datamanager.AppDB;
import com.zalderia.blueprint.framework.core.ExpressionFactory;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.SqlWhere;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.RxBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseDriver extends AbsDriver {
    public enum OperateType {
        SELECT, INSERT, UPDATE, DELETE
    }

    @Override
    public String getSign() {
        return "data";
    }

    @Override
    public void exec(IPageContext con, JSONObject params, final DriverCallback onCallback) {
        // A null con is rejected here, so every later call can dereference it safely; a context
        // that is not an Activity fails with a null message.
        if (con == null || !(con.context() instanceof Activity)) {
            onCallback.onFailed(null);
            return;
        }
        if (!hasUserIdAndAppId(con)) {
            onCallback.onFailed("未登录或没有应用信息!");
            return;
        }
        String authServerId = con.getAppIdObj().getServerID();
        String bizId = params.optString("collectionName");

        String tbName;
        // A non-empty collectionName takes precedence. Otherwise tableName is used, and that path
        // needs a valid app id.
        if (TextUtils.isEmpty(bizId)) {
            String tableName = params.optString("tableName");

            if (AppID.isInValid(con.getAppIdObj())) {
                onCallback.onFailed("缺少appIdWithDomainServer!");
                return;
            }

            // Swaps a model's name for its model id, using the first match. If no model matches,
            // tableName is kept as given, so callers may pass either the name or the id.
            for (AppDataModelInfo.ModelInfo model : con.getAppResManager().getDataModelInfo().getModels()) {
                if (TextUtils.equals(model.getModelName(), tableName)) {
                    tableName = model.getModelId();
                    break;
                }
            }
            bizId = AppDBUtil.getModelDataId(con.getAppIdObj().getAppIdWithDomainServer(), tableName);
        } else {
            bizId = AppDBUtil.getCollectionDataId(authServerId, bizId);
        }
        // bizId is kept alongside tbName because the change event posted at the end is keyed on
        // bizId, not on the table name.
        tbName = AppDBUtil.getTableName(bizId);
        
        String operateType = params.optString("operateType", "");
        JSONObject operateDatas = params.optJSONObject("operateDatas");
        
        JSONObject whereClause = null;
        String where = params.optString("command");

        // A non-empty "command" string is parsed as JSON and wins over a "whereClause" object. A
        // malformed string fails the call before any database work.
        if (TextUtils.isEmpty(where)) {
            whereClause = params.optJSONObject("whereClause");
        } else {
            // command param data type is json string
            try {
                whereClause = new JSONObject(where);
            } catch (JSONException e) {
                ExceptionHandler.getInstance().handle(e);
                onCallback.onFailed(e.getMessage());
                return;
            }
        }
        
        JSONArray columns = params.optJSONArray("columns");
        String groupBy = JsonUtil.getString(params, "groupBy", null);
        String having = JsonUtil.getString(params, "having", null);
        String orderBy = JsonUtil.getString(params, "orderBy", null);
        String limit = JsonUtil.getString(params, "limit", null);
        JSONArray calcColumns = params.optJSONArray("calcColumns");
        JSONArray groupColumns = params.optJSONArray("groupColumns");
        JSONArray sortColumns = params.optJSONArray("sortColumns");
        int offset = params.optInt("offset", 0);

        try {
            // 数据库操作
            AppDB appDB = ControllerHolder.getController(con.getUserUniId(), authServerId).getAppDB();
            boolean notify = true;
            JSONArray result = null;
            // Upper-casing with Locale.US keeps the match independent of the device locale. An
            // empty or unknown operateType makes valueOf throw IllegalArgumentException, which the
            // catch below reports as a failure.
            OperateType operType = OperateType.valueOf(operateType.toUpperCase(Locale.US));
            switch (operType) {
                case INSERT:
                    // The return values of the write operations are not checked; only an exception
                    // fails the call.
                    appDB.insertRaw(tbName, operateDatas);
                    break;
                case UPDATE:
                    update(appDB, tbName, operateDatas, whereClause);
                    break;
                case DELETE:
                    delete(appDB, tbName, whereClause);
                    break;
                case SELECT:
                    result = querySelect(con, appDB, tbName, columns, whereClause,
                            groupBy, having, orderBy, limit, calcColumns, groupColumns, sortColumns, offset);
                    // querySelect returns null only after an internal exception, so null here
                    // means a database error, not an empty result.
                    if (result == null) {
                        onCallback.onFailed("数据库异常！");
                        return;
                    }
                    // Reads change no data, so no change event is posted for them.
                    notify = false;
                    break;
                default:
                    notify = false;
                    break;

            }
            JSONObject response = new JSONObject();
            if (result != null) {
                response.putOpt("data", result);
            }
            // Success is reported to the caller before the change event is posted.
            onCallback.onSuccess(response);
            if (notify) {
                RxBus.getInstance().post(AppDataChangeAction.newInstance(con.getUserUniId(), bizId));
            }
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            onCallback.onFailed(e.getMessage());
        }
    }

    /**
     * Builds and runs one query and returns the rows as a JSONArray, or null after any exception.
     * The select list is ordered as plain columns, then calculated columns, then group columns.
     * The cursor is closed in finally once cursorToJson has read it, and on error paths too.
     */
    public static JSONArray querySelect(IPageContext con, AppDB appDB, String tbName, JSONArray columnArray, JSONObject whereClause,
                                        String groupBy, String having, String orderBy, String limit,
                                        JSONArray calcColumnsArr, JSONArray groupColumnsArr, JSONArray sortColumnsArr, int offset) {
        Cursor cursor = null;
        try {
            // parseWhere turns the JSON condition into a selection and its arguments. update and
            // delete use it the same way.
            SqlWhere sqlWhere = DBUtil.parseWhere(whereClause);

            String where = sqlWhere.selection;
            String[] whereArgs = sqlWhere.selectionArgs;

            List<String> columnList = new ArrayList<>();
            if (columnArray != null) {
                for (int i = 0; i < columnArray.length(); i++) {
                    String column = columnArray.optString(i);
                    // Each column may be an expression. A column that evaluates to null or empty
                    // is dropped rather than failing the query.
                    column = evaluate(con, column);
                    if (!TextUtils.isEmpty(column)) {
                        columnList.add(AppDBUtil.quoteName(column));
                    }
                }
            }

            // 添加计算列到SQL语句
            if (calcColumnsArr != null && calcColumnsArr.length() > 0) {
                List<String> calcColumnList = buildCalcColumns(con, calcColumnsArr);
                columnList.addAll(calcColumnList);
            }

            // 处理groupBy
            String groupByStr = null;
            // groupColumns override the groupBy string. Each group column is also added to the
            // select list, so the grouped values come back in every row.
            if (groupColumnsArr != null && groupColumnsArr.length() > 0) {
                StringBuilder groupByBuilder = new StringBuilder();
                for (int i = 0; i < groupColumnsArr.length(); i++) {
                    String column = groupColumnsArr.optString(i);
                    column = evaluate(con, column);
                    if (!TextUtils.isEmpty(column)) {
                        column = AppDBUtil.quoteName(column);
                        columnList.add(column);
                        groupByBuilder.append(column).append(",");
                    }
                }
                if (groupByBuilder.length() > 0) {
                    // Removes the trailing comma. If every entry evaluated to empty, groupByStr
                    // stays null and the query has no GROUP BY.
                    groupByBuilder.deleteCharAt(groupByBuilder.length() - 1);
                    groupByStr = groupByBuilder.toString();
                } else {
                    groupByStr = null;
                }
            } else {
                groupByStr = groupBy;
                if (!TextUtils.isEmpty(groupByStr)) {
                    // Only bracketed expressions in the groupBy string are replaced; the rest is
                    // kept as literal SQL. having is passed to the query as given, with no
                    // expression resolution.
                    groupByStr = resolveExpressions(con, groupBy);
                }
            }

            // 处理orderBy
            String orderByStr = null;
            // sortColumns override the orderBy string. An empty orderBy resolves to null.
            if (sortColumnsArr != null && sortColumnsArr.length() > 0) {
                orderByStr = buildSortClause(con, sortColumnsArr);
            } else {
                orderByStr = resolveExpressions(con, orderBy);
            }
            
            // The offset is folded into the "offset,count" limit form. For example, offset 20 with
            // limit "10" gives "20,10", and offset 20 with no limit gives "20,-1", where SQLite
            // reads -1 as no upper bound.
            if(offset != 0) {
                limit = Integer.toString(offset) + "," + (TextUtils.isEmpty(limit) ? "-1" : limit);
            }
            
            // A limit of "0" means no limit and becomes null. After a non-zero offset the limit
            // holds a comma, so it can no longer equal "0".
            limit = "0".equals(limit) ? null : limit;

            cursor = appDB.queryTable(tbName, columnList.toArray(new String[]{}), where, whereArgs,
                    groupByStr, having, orderByStr, limit);
            return DBUtil.cursorToJson(cursor);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
        } finally {
            DBUtil.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Runs the value through ExpressionFactory and returns the result's string form. A null input
     * or a null result gives null, which callers treat as "skip this entry".
     */
    public static String evaluate(IPageContext con, Object object) {
        if (object == null) {
            return null;
        }
        Object newObject = ExpressionFactory.getInstance()
                .evaluate(con, object);
        if (newObject != null) {
            return newObject.toString();
        }
        return null;
    }

    /**
     * Turns each {type, column, nickName} object into an aggregate select item. For example, type
     * "sum", column "price" and nickName "total" give sum(<quoted price>) as <quoted total>.
     * Entries that are not objects, or that lack any of the three fields after evaluation, are
     * skipped. type is inserted without quoting.
     */
    public static List<String> buildCalcColumns(IPageContext con, JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    String type = JsonUtil.getString(o, "type", null);
                    String column = evaluate(con, JsonUtil.getString(o, "column", null));
                    String nickName = evaluate(con, JsonUtil.getString(o, "nickName", null));
                    if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(column) && !TextUtils.isEmpty(nickName)) {
                        column = String.format("%1$s(%2$s) as %3$s", type,
                                AppDBUtil.quoteName(column),
                                AppDBUtil.quoteName(nickName)
                        );
                        list.add(column);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Finds every token made of "[", lowercase letters, "$" and text up to the first "]",
     * evaluates it, and splices the result back into the clause. For example, in "[abc$x] DESC"
     * the token spans offsets 0 to 7 and only that span is replaced, so " DESC" stays. An empty
     * clause gives null, a clause with no tokens is returned unchanged, and a token that evaluates
     * to null is removed.
     */
    public static String resolveExpressions(IPageContext con, String clause) {
        if (TextUtils.isEmpty(clause)) {
            return null;
        }
        Pattern p = Pattern.compile("(\\[[a-z]+\\$[\\S\\s]*?\\])");
        Matcher m = p.matcher(clause);
        List<MatchInfo> matches = new ArrayList<>();
        while (m.find()) {
            MatchInfo mi = new MatchInfo(m.group(1), m.start(), m.end());
            matches.add(mi);
        }
        int matchCount = matches.size();
        if (matchCount <= 0) {
            return clause;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(clause);
        // replace from the end so earlier offsets stay valid
        for (int i = matchCount - 1; i >= 0; i--) {
            MatchInfo mi = matches.get(i);
            String val = evaluate(con, mi.text);
            builder.replace(mi.start, mi.end, val == null ? "" : val);
        }
        return builder.toString();
    }


    /**
     * Records one regex match: the matched text, with its start (inclusive) and end (exclusive)
     * offsets in the original clause.
     */
    public static class MatchInfo {
        public MatchInfo(String str, int start, int end) {
            this.text = str;
            this.start = start;
            this.end = end;
        }

        public String text;
        public int start;
        public int end;
    }


    /**
     * Applies operateData through updateJson to the rows that match the where clause. Returns true
     * unless updateJson reports a negative count; exec ignores the result.
     */
    public final boolean update(AppDB appDB, String tbName, JSONObject operateData, JSONObject whereClause) throws JSONException {
        ContentValues contentValues = new ContentValues();
        DBUtil.jsonToContentValues(operateData, contentValues);
        
        SqlWhere sqlWhere = DBUtil.parseWhere(whereClause);

        String where = sqlWhere.selection;
        String[] whereArgs = sqlWhere.selectionArgs;

        long count = appDB.updateJson(tbName, operateData, where, whereArgs);
        return count >= 0;
    }

    /**
     * Returns the row count from deleteRows for the parsed where clause; exec ignores it.
     */
    public final int delete(AppDB appDB, String tbName, JSONObject whereClause) throws JSONException {
        SqlWhere sqlWhere = DBUtil.parseWhere(whereClause);

        String where = sqlWhere.selection;
        String[] whereArgs = sqlWhere.selectionArgs;

        return appDB.deleteRows(tbName, where, whereArgs);
    }

    /**
     * Builds an ORDER BY string from {column, type} objects. For example,
     * [{column:a,type:desc},{column:b}] gives <quoted a> DESC,<quoted b> ASC. Entries without a
     * column are skipped.
     */
    public static String buildSortClause(IPageContext con, JSONArray array) {
        if (array != null && array.length() > 0) {
            StringBuilder orderBuilder = new StringBuilder();
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    String column = o.optString("column");
                    String condition = o.optString("type");
                    if (!TextUtils.isEmpty(column)) {
                        orderBuilder.append(AppDBUtil.quoteName(evaluate(con, column)));
                        // Any type other than "desc" (in any case), including a missing one, sorts
                        // ascending.
                        if ("DESC".equalsIgnoreCase(condition)) {
                            orderBuilder.append(" DESC,");
                        } else {
                            orderBuilder.append(" ASC,");
                        }
                    }
                }
            }
            // Removes the trailing comma. Null is returned when no entry had a column, so the
            // query gets no ORDER BY.
            if (orderBuilder.length() > 0) {
                orderBuilder.deleteCharAt(orderBuilder.length() - 1);
                return orderBuilder.toString();
            }
        }
        return null;
    }
}
