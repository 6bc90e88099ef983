package com.zalderia.blueprint.storage.wrapper;

/**
 * A failed database operation. Unchecked, like android.database.SQLException.
 */
public class SQLException extends RuntimeException {

	public SQLException() {
		super();
	}

	public SQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
