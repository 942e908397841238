/*
 * Combines the two most recent stack values with AND or OR. They are treated as booleans when the
 * first popped value is a Boolean, and otherwise as lists combined through MPSUtil.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import java.util.List;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.ConnectType;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

public class ConnectToken implements IToken {

	private ConnectType type;

	public ConnectToken(ConnectType type) {
		super();
		this.type = type;
	}

	@Override
	public void action(ExprContext ctx) {
		// The first pop returns the value pushed last, so "left" is the later operand. Both
		// entries are consumed even for a connect type other than AND or OR, which pushes nothing
		// back.
		Object left = ctx.getStack().pop();
		Object right = ctx.getStack().pop();
		// Only the first popped value picks the mode. In boolean mode the second value is unboxed
		// only when short-circuiting does not skip it.
		if (left instanceof Boolean) {
			switch (type) {
			case AND:
				ctx.getStack().push((Boolean) left && (Boolean) right);
				break;
			case OR:
				ctx.getStack().push((Boolean) left || (Boolean) right);
				break;
			default:
				break;
			}
		} else {
			switch (type) {
			case AND:
				ctx.getStack().push(MPSUtil.and((List) left, (List) right));
				break;
			case OR:
				ctx.getStack().push(MPSUtil.or((List) left, (List) right));
				break;
			default:
				break;
			}
		}
	}

	public ConnectType getConnectType() {
		return this.type;
	}

	@Override
	public TokenType getType() {
		return TokenType.CONNECT;
	}

	@Override
	public String toString() {
		switch (type) {
		case AND:
			return " AND ";
		case OR:
			return " OR ";
		default:
			return "";
		}
	}
}
