/*
 * Marker token for an ELSE branch. Evaluating it leaves the stack untouched, so only its type and
 * its text "ELSE " carry meaning.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;

public class ElseToken implements IToken {

	@Override
	public void action(ExprContext ctx) {
	}

	@Override
	public TokenType getType() {
		return TokenType.ELSE;
	}

	@Override
	public String toString() {
		return "ELSE ";
	}

}
