package com.zalderia.blueprint.storage;

/**
 * A WHERE clause with "?" placeholders and the values that fill them, in order; both null when
 * there is no condition.
 */
public class SqlWhere {

	public String selection;

	public String[] selectionArgs;

	public SqlWhere(String selection, String[] selectionArgs) {
		this.selection = selection;
		this.selectionArgs = selectionArgs;
	}
}
