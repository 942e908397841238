/*
 * Formula token for a column reference. On evaluation it pushes the context's predefined parameter
 * whose key is the column name without its first character.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;

public class ColumnToken implements IToken {

	private String colName;
	private boolean isReverse;
	private String paramKey;

	public ColumnToken(String colName, boolean isReverse) {
		super();
		this.colName = colName;
		this.isReverse = isReverse;
		// For example, colName "#qty" gives paramKey "qty", and a null name gives a null key.
		this.paramKey = colName == null ? null : colName.substring(1);
	}

	@Override
	public void action(ExprContext ctx) {
		ctx.getStack().push(ctx.getPreDefinedParam(paramKey));
	}

	public String getColName() {
		return colName;
	}

	@Override
	public TokenType getType() {
		return TokenType.COLUMN;
	}

	@Override
	public String toString() {
		// The reverse flag is read only here, where it adds a leading minus to the printed text.
		return (isReverse ? "-" : "") + this.colName;
	}
}
