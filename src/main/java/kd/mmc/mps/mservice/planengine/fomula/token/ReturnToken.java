/*
 * Sets the returned flag on the expression context when executed, leaving the operand stack
 * untouched; printing it yields the RETURN keyword.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;

public class ReturnToken implements IToken {
	public ReturnToken() {}

	@Override
	public void action(ExprContext ctx) {
		ctx.setReturned(true);
	}

	@Override
	public TokenType getType() {
		return TokenType.RETURN;
	}

	@Override
	public String toString() {
		return "RETURN ";
	}

}
