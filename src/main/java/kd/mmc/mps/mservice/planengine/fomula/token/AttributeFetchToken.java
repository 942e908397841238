/*
 * Evaluates a column-dot-parameter reference by letting its column token and then its parameter
 * token act on the same expression context, and prints it back as "column.param".
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;

public class AttributeFetchToken implements IToken {

	private ColumnToken col;
	private ParamToken param;

	public ColumnToken getCol() {
		return col;
	}

	public void setCol(ColumnToken col) {
		this.col = col;
	}

	public ParamToken getParam() {
		return param;
	}

	public void setParam(ParamToken param) {
		this.param = param;
	}

	@Override
	public void action(ExprContext ctx) {
		// The column acts first, so its value is on the stack before the parameter acts. Both
		// fields must be set beforehand, because action does not check them.
		this.col.action(ctx);
		this.param.action(ctx);
	}

	@Override
	public TokenType getType() {
		return TokenType.ATTRIBUTEFETCHER;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		if (col != null && param != null) {
			String colStr = col.toString();
			String paramStr = param.toString();
			sb.append(colStr).append('.').append(paramStr);
		}

		return sb.toString();
	}

}
