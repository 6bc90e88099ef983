/*
 * Escapes text for a JavaScript string literal by running ECMA_SCRIPT. ECMA_SCRIPT is a
 * CodePointTranslator whose switch handles quotes, backslash, slash, common control characters and
 * percent, and hands every other unit to a UnicodeEscaper.
 */
package com.zalderia.blueprint.util.text;

import java.io.IOException;
import java.io.Writer;

/**
 * 字符串转义。
 */
public class StringEscapeUtils {

	/**
	 * 转义成可以放进 JavaScript 字符串字面量（单引号或双引号）中的文字：
	 * 引号、反斜杠、斜杠和控制字符用反斜杠转义，其余非 ASCII 字符以及 % 写成 \\uXXXX
	 * （% 也转义，因为 WebView.loadUrl("javascript:…") 会对 URL 做百分号解码）。
	 */
	public static String escapeEcmaScript(String input) {
		return ECMA_SCRIPT.translate(input);
	}

	private static final CodePointTranslator ECMA_SCRIPT = new CodePointTranslator() {

		private final UnicodeEscaper unicode = new UnicodeEscaper(32, 0x7e, false);

		@Override
		public boolean translate(int codepoint, Writer out) throws IOException {
			switch (codepoint) {
				case '\'':
					out.write("\\'");
					return true;
				case '"':
					out.write("\\\"");
					return true;
				case '\\':
					out.write("\\\\");
					return true;
				case '/':
					out.write("\\/");
					return true;
				case '\b':
					out.write("\\b");
					return true;
				case '\n':
					out.write("\\n");
					return true;
				case '\t':
					out.write("\\t");
					return true;
				case '\f':
					out.write("\\f");
					return true;
				case '\r':
					out.write("\\r");
					return true;
				case '%':
					out.write("\\u0025");
					return true;
				default:
					// The escaper's return value decides whether the base class writes the unit
					// unchanged.
					return unicode.translate(codepoint, out);
			}
		}
	};
}
