/*
 * A base for per-character escapers. Subclasses decide for one UTF-16 unit whether to write a
 * replacement. translate(CharSequence) walks the input and writes each unit unchanged when the
 * subclass declines.
 */
package com.zalderia.blueprint.util.text;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

/**
 * 逐个代码点（UTF-16 单元）转换文本的转换器：translate(int, Writer) 写出替换文字时返回 true，
 * 返回 false 的代码点原样写出。
 */
public abstract class CodePointTranslator {

	static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * 转换一个代码点；写出了替换文字时返回 true。
	 */
	public abstract boolean translate(int codepoint, Writer out) throws IOException;

	/**
	 * 转换整段文字（逐个 UTF-16 单元，因此代理对的两个单元分别转换）。
	 */
	public String translate(CharSequence input) {
		if (input == null) {
			return null;
		}
		// The capacity is an estimate of twice the input length, and the writer grows past it when
		// escapes run longer.
		StringWriter out = new StringWriter(input.length() * 2);
		try {
			for (int i = 0; i < input.length(); i++) {
				char c = input.charAt(i);
				if (!translate(c, out)) {
					out.write(c);
				}
			}
		} catch (IOException e) {
			// StringWriter 不会抛出
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/**
	 * 代码点的十六进制（大写）文字。
	 */
	public static String hex(int codepoint) {
		// There is no zero padding: hex(10) gives "A" and hex(255) gives "FF". The fixed locale
		// keeps the case mapping independent of the device language.
		return Integer.toHexString(codepoint).toUpperCase(Locale.ENGLISH);
	}
}
