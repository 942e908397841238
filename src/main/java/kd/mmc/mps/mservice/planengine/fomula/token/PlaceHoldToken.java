/*
 * Lets a TokenNode sit in a token sequence as a single token: action and toString are forwarded to
 * the node, and the token reports PLACEHOLD as its type.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;
import kd.mmc.mps.mservice.planengine.fomula.node.TokenNode;

public class PlaceHoldToken implements IToken {
	private TokenNode node;

	public PlaceHoldToken(TokenNode node) {
		this.node = node;
	}

	@Override
	public void action(ExprContext ctx) {
		node.action(ctx);
	}

	public TokenNode getNode() {
		return node;
	}

	@Override
	public TokenType getType() {
		return TokenType.PLACEHOLD;
	}

	@Override
	public String toString() {
		return node.toString();
	}
}
