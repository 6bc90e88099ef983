/*
 * Request model with operation code 3104 that describes a query on a named collection. It carries
 * a command, columns, calculated, sort and group columns, and offset, limit and limitId values.
 * Any JSONArray field left unset stays null, and offset and limit default to 0 when never set.
 */
package com.zalderia.blueprint.datamanager.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

import org.json.JSONArray;

@WithoutProguard
public class QueryDataByCommandRequest extends SessionNetRequest {

    /**
     * The collection named here is the one the query runs on.
     */
    public String collectionName;
    public String limitId;
    public JSONArray columns;
    public JSONArray calcColumns;
    public JSONArray sortColumns;
    public String command;
    public JSONArray groupColumns;
	/**
	 * offset and limit are plain ints, so an unset value is sent as 0 rather than left out.
	 */
	public int offset;
	public int limit;

    public JSONArray getCalcColumns() {
        return calcColumns;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public JSONArray getColumns() {
        return columns;
    }

    public String getCommand() {
        return command;
    }

    public JSONArray getGroupColumns() {
        return groupColumns;
    }

	public int getLimit() {
		return limit;
	}

    public String getLimitId() {
        return limitId;
    }

    public int getOffset() {
        return offset;
    }

    public JSONArray getSortColumns() {
        return sortColumns;
    }

    public void setCalcColumns(JSONArray calcColumns) {
        this.calcColumns = calcColumns;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public void setColumns(JSONArray columns) {
        this.columns = columns;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setGroupColumns(JSONArray groupColumns) {
        this.groupColumns = groupColumns;
    }

	public void setLimit(int limit) {
		this.limit = limit;
	}

    public void setLimitId(String limitId) {
        this.limitId = limitId;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setSortColumns(JSONArray sortColumns) {
        this.sortColumns = sortColumns;
    }

    @Override
    public int operationCode() {
        // Identifies this request as 3104; it is the only value the class returns for
        // operationCode.
        return 3104;
    }
}
