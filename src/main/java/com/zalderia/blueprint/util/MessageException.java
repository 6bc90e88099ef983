/*
 * Unchecked exception whose message is the text meant for the user.
 */
package com.zalderia.blueprint.util;

/**
 * 携带提示给用户的文字的异常（非受检）。
 */
public class MessageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}
}
