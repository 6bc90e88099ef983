/*
 * Turns parameter text of the form [type$body] into an expression object, evaluates it against a
 * page, and keeps the variables that one expression kind reads. createExpression parses the text
 * and picks the class by type. evaluate passes any value that is not such an expression back
 * unchanged. setValue and getValue store variables per scope, and scopeOf builds that scope from
 * the page's user and app, so pages of the same user and app see the same variables.
 */
package com.zalderia.blueprint.framework.core;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.framework.contract.IExpression;
import com.zalderia.blueprint.framework.expression.AExpression;
import com.zalderia.blueprint.framework.expression.FExpression;
import com.zalderia.blueprint.framework.expression.UExpression;
import com.zalderia.blueprint.framework.expression.VExpression;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表达式工厂。表达式的格式为 [type$body]，type 为小写字母：
 * f 文件（资源）、u 当前用户、a 当前应用、v 页面设置的变量。
 */
public class ExpressionFactory {

	/**
	 * The trimmed text must match as a whole. Group 1 is one or more lowercase letters, and group
	 * 2 is anything up to the final closing bracket, line breaks and ] included. For example
	 * "[a$x]y]" gives type "a" and body "x]y", while "[V$x]" does not match at all.
	 */
	public static final Pattern EXPRESSION_PATTERN = Pattern.compile("^\\[([a-z]+)\\$([\\S\\s]*)\\]$");

	private static final ExpressionFactory instance = new ExpressionFactory();

	public static ExpressionFactory getInstance() {
		return instance;
	}

	/**
	 * 变量：作用域（用户 + 应用）-> 变量名 -> 值
	 */
	public final Map<String, Map<String, Object>> values = new HashMap<>();

	/**
	 * 整段文本是一个已知类型的表达式时返回表达式，否则（普通文本、URL 等）返回 null
	 */
	public IExpression createExpression(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		Matcher matcher = EXPRESSION_PATTERN.matcher(text.trim());
		if (!matcher.matches()) {
			return null;
		}
		String type = matcher.group(1);
		String body = matcher.group(2);
		// A type that fits the pattern but has no case, such as "[x$abc]", yields null, so
		// evaluate returns the text as it was.
		switch (type) {
			case FExpression.TYPE:
				return new FExpression(body);
			case UExpression.TYPE:
				return new UExpression(body);
			case AExpression.TYPE:
				return new AExpression(body);
			case VExpression.TYPE:
				return new VExpression(body);
			default:
				return null;
		}
	}

	/**
	 * 对表达式文本求值；不是表达式的对象原样返回
	 */
	public Object evaluate(IPageContext context, Object value) {
		if (!(value instanceof String)) {
			return value;
		}
		IExpression expression = createExpression((String) value);
		if (expression == null) {
			return value;
		}
		return expression.evaluate(context);
	}

	/**
	 * 设置变量（[v$name] 的值），作用于页面的用户和应用。value 为 null 时删除。
	 */
	public synchronized void setValue(IPageContext context, String name, Object value) {
		String scope = scopeOf(context);
		Map<String, Object> scopeValues = values.get(scope);
		if (scopeValues == null) {
			scopeValues = new HashMap<>();
			values.put(scope, scopeValues);
		}
		if (value == null) {
			scopeValues.remove(name);
		} else {
			scopeValues.put(name, value);
		}
	}

	public synchronized Object getValue(IPageContext context, String name) {
		Map<String, Object> scopeValues = values.get(scopeOf(context));
		return scopeValues == null ? null : scopeValues.get(name);
	}

	/**
	 * Example: user "u1" with app id "app1" gives "u1&app1", and a page without an app id object
	 * gives a key ending in "&null". A null context gives one fixed key that is shared by all
	 * calls without a context.
	 */
	public static String scopeOf(IPageContext context) {
		if (context == null) {
			return "";
		}
		String appId = context.getAppIdObj() == null ? null : context.getAppIdObj().getAppIdWithDomainServer();
		return context.getUserUniId() + "&" + appId;
	}
}
