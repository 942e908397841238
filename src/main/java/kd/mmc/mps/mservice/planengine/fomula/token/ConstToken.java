/*
 * Literal token that pushes its text as a string or as a BigDecimal, depending on its token type,
 * and prints the raw text unchanged.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import java.math.BigDecimal;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;

public class ConstToken implements IToken {

	private String phrase;

	private TokenType type;

	public ConstToken(String phrase, TokenType type) {
		super();
		this.phrase = phrase;
		this.type = type;
	}

	@Override
	public void action(ExprContext ctx) {
		if (type == TokenType.CONST) {
			// The first and last characters are dropped, so the four-character phrase 'ab' pushes
			// ab. Comma tokens push nothing.
			ctx.getStack().push(phrase.substring(1, phrase.length() - 1));
		} else if (type == TokenType.NUMBER) {
			ctx.getStack().push(new BigDecimal(phrase));
		} else if (type == TokenType.COMMA) {
		}
	}

	@Override
	public TokenType getType() {
		return type;
	}

	@Override
	public String toString() {
		return phrase;
	}

}
