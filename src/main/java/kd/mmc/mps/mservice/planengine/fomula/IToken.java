/*
 * Contract for formula tokens: each reports its TokenType and performs its evaluation step against
 * an ExprContext.
 */
package kd.mmc.mps.mservice.planengine.fomula;

import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;

public interface IToken {
    /**
     * 算式节点（数字，字段，方法， 操作符）执行
     */
    public void action(ExprContext ctx);

    /**
     * 算式节点类型（数字，字段，方法， 操作符）
     * 
     * @return 算式节点类型
     * @see TokenType
     */
    public TokenType getType();

}
