package com.zalderia.blueprint.framework.contract;

import com.zalderia.blueprint.IPageContext;

/**
 * 表达式：页面参数中形如 [type$body] 的文本，由 ExpressionFactory 创建
 */
public interface IExpression {

	/**
	 * 在页面上下文中求值，无法求值时为 null
	 */
	Object evaluate(IPageContext context);
}
