/*
 * Resolves a variable by asking the shared ExpressionFactory for the value kept under the trimmed
 * name for this context; this object holds only the name.
 */
package com.zalderia.blueprint.framework.expression;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.framework.contract.IExpression;
import com.zalderia.blueprint.framework.core.ExpressionFactory;

/**
 * 变量表达式 [v$name]：页面通过 setExpressionValue 设置的值
 */
public class VExpression implements IExpression {

	public static final String TYPE = "v";

	public String name;

	public VExpression(String body) {
		this.name = body == null ? "" : body.trim();
	}

	@Override
	public Object evaluate(IPageContext context) {
		return ExpressionFactory.getInstance().getValue(context, name);
	}
}
