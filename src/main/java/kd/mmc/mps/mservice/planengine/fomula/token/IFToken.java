/*
 * Marker token for IF. Its action does nothing, so it is told apart from other tokens only by its
 * type and printed text.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;

public class IFToken implements IToken {

	@Override
	public void action(ExprContext ctx) {
	}

	@Override
	public TokenType getType() {
		return TokenType.IF;
	}

	@Override
	public String toString() {
		return "IF";
	}

}
