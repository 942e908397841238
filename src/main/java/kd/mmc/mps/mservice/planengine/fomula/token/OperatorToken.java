/*
 * Evaluates one operator of a postfix expression against the operand stack in ExprContext. action
 * pops the right operand, and for every operator except ISNULL and ISNOTNULL also the left operand
 * beneath it. It then computes a Boolean comparison, a numeric result or a concatenated string,
 * and pushes that single result back. The helpers convert values to BigDecimal where they can and
 * fall back to string handling, while toString renders the operator as SQL-like text.
 */
package kd.mmc.mps.mservice.planengine.fomula.token;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.OperatorType;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

import org.apache.commons.lang.math.NumberUtils;

public class OperatorToken implements IToken {
	/**
	 * The operator chosen at construction decides how many operands action pops and which kind of
	 * result it pushes.
	 */
	private OperatorType type;
	private final Log log = LogFactory.getLog(OperatorToken.class);
	public OperatorToken(OperatorType type) {
		this.type = type;
	}

	@Override
	public void action(ExprContext ctx) {
		// The right operand was pushed last, so it is on top and is popped first; the unary null
		// tests use only this value.
		Object rightOperand = ctx.getStack().pop();
		Object leftOperand = null;
		if (this.type != OperatorType.ISNULL && this.type != OperatorType.ISNOTNULL) {
			leftOperand = ctx.getStack().pop();
		}

		// Defaults to false. The null tests set their result just below because the switch has no
		// case for them, so their value passes through unchanged, as does the value for any other
		// operator the switch does not match.
		Object compareValue = Boolean.valueOf(false);

		if (rightOperand == null) {
			if (this.type == OperatorType.ISNULL) {
				compareValue = Boolean.valueOf(true);
			}
		} else if (this.type == OperatorType.ISNOTNULL) {
			compareValue = Boolean.valueOf(true);
		}

		switch(this.type) {
			// isEquals treats the pair symmetrically, so passing the right operand first does not
			// change the result.
			case EQUALS: compareValue = Boolean.valueOf(isEquals(rightOperand, leftOperand)); break;
			case NOTEQUALS: compareValue = Boolean.valueOf(!isEquals(rightOperand, leftOperand)); break;
			// The ordering operators rely on getCompareValue, which ranks null below any value, so
			// null < 5 is true and 5 >= null is true.
			case LESS: compareValue = Boolean.valueOf(getCompareValue(leftOperand, rightOperand) < 0); break;
			case EQUALSLESS: compareValue = Boolean.valueOf(getCompareValue(leftOperand, rightOperand) <= 0); break;
			case OVER: compareValue = Boolean.valueOf(getCompareValue(leftOperand, rightOperand) > 0); break;
			case EQUALSOVER: compareValue = Boolean.valueOf(getCompareValue(leftOperand, rightOperand) >= 0); break;
			// IN and LIKE take the right operand as the list or pattern and the left operand as
			// the value being tested.
			case IN: compareValue = Boolean.valueOf(in(rightOperand, leftOperand)); break;
			case NOTIN: compareValue = Boolean.valueOf(!in(rightOperand, leftOperand)); break;
			case LIKE: compareValue = Boolean.valueOf(like(rightOperand, leftOperand)); break;
			case NOTLIKE: compareValue = Boolean.valueOf(!like(rightOperand, leftOperand)); break;
			case PLUS: {
				// An array operand is reduced to its first element so that a one-value array adds
				// like a scalar; an empty array makes Array.get throw.
				if (leftOperand != null && leftOperand.getClass().isArray()) {
					leftOperand = Array.get(leftOperand, 0);
				}
				if (rightOperand != null && rightOperand.getClass().isArray()) {
					rightOperand = Array.get(rightOperand, 0);
				}

				// Numeric addition is tried when either side parses as a number, with null read as
				// "0"; if the other side then fails to parse, the catch concatenates the text
				// instead. For example "2" + 3 gives 5, "3" + "abc" gives "3abc", null + "x" gives
				// "nullx" and null + null gives 0.
				if (NumberUtils.isNumber(leftOperand == null ? "0" : leftOperand.toString()) || NumberUtils.isNumber(rightOperand == null ? "0" : rightOperand.toString())) {
					BigDecimal add1 = null;BigDecimal add2 = null;

					try {
						add1 = getBigDecimal(leftOperand);
						add2 = getBigDecimal(rightOperand);
						compareValue = add1.add(add2);
					} catch (NumberFormatException e) {
						this.log.error("数据转换异常",e);
						compareValue = String.valueOf(leftOperand) + String.valueOf(rightOperand);
					}
				} else {
					compareValue = String.valueOf(leftOperand) + String.valueOf(rightOperand);
				}
				break;
			}
			// Subtraction adds the negated right value. Null counts as zero, and a non-numeric
			// operand throws a NumberFormatException that is not caught here.
			case MINUS: compareValue = getBigDecimal(leftOperand).add(getBigDecimal(rightOperand).negate()); break;
			case MULTIPLE: {
				// Both factors pass through getBigDecimal first, so null becomes 0 before the
				// multiply call.
				BigDecimal qty = this.getBigDecimal(leftOperand);
				BigDecimal other = this.getBigDecimal(rightOperand);
				compareValue = MPSUtil.multiply(other, qty);
				break;
			}
			case DIVIDE: {
				BigDecimal rightBigDecimal = this.getBigDecimal(rightOperand);
				// The quotient keeps 10 decimal places and rounds away from zero, so 1/3 gives
				// 0.3333333334 and -1/3 gives -0.3333333334; a zero divisor throws
				// ArithmeticException.
				compareValue = this.getBigDecimal(leftOperand).divide(rightBigDecimal, 10, RoundingMode.UP);
				break;
			}
			case REMAINDER: {
				// Both sides are truncated to int before taking the remainder, so 7.9 % 3 gives 1
				// and -7 % 3 gives -1, because the sign follows the dividend; a right side that
				// truncates to 0 throws ArithmeticException.
				int left = this.getBigDecimal(leftOperand).intValue();
				int right = this.getBigDecimal(rightOperand).intValue();
				compareValue = new BigDecimal(left % right);
			}
		}

		// Binary operators leave the stack one value shorter, while the null tests keep its depth.
		ctx.getStack().push(compareValue);
	}

	/**
	 * Orders nulls first, with two nulls equal. Otherwise it compares numerically when both sides
	 * convert to BigDecimal, and by string order when they do not. So "10" against "9" is
	 * positive, but "10" against "9a" compares as text and is negative. Callers test only the
	 * sign.
	 */
	private int getCompareValue(Object leftOperand, Object rightOperand) {
		int compareValue;
		
		if (rightOperand == null && leftOperand == null) {
			compareValue = 0;
		} else if (rightOperand == null) {
			compareValue = 1;
		} else if (leftOperand == null) {
			compareValue = -1;
		} else {
			try {
				BigDecimal left = this.getBigDecimal(leftOperand);
				BigDecimal right = this.getBigDecimal(rightOperand);
				compareValue = left.compareTo(right);
			} catch (NumberFormatException e) {
				this.log.error("mmc-mpsrunner:failed to parse digit",e);
				compareValue = leftOperand.toString().compareTo(rightOperand.toString());
			}
		}

		return compareValue;
	}

	/**
	 * Null equals only null. Booleans become 1 or 0 first, so true equals 1. Two Numbers compare
	 * by value, so 1 equals 1.00. Any other mix compares toString text, so "1" equals 1 but "1.0"
	 * does not.
	 */
	private boolean isEquals(Object rightOperand, Object leftOperand) {
		boolean equal;
		
		if (rightOperand == null && leftOperand == null) {
			equal = true;
		} else if (rightOperand != null && leftOperand != null) {
			if (rightOperand instanceof Boolean) {
				if ((Boolean)rightOperand) {
					rightOperand = 1;
				} else {
					rightOperand = 0;
				}
			}

			if (leftOperand instanceof Boolean) {
				if ((Boolean)leftOperand) {
					leftOperand = 1;
				} else {
					leftOperand = 0;
				}
			}

			if (rightOperand instanceof Number && leftOperand instanceof Number) {
				try {
					equal = getBigDecimal(rightOperand).compareTo(getBigDecimal(leftOperand)) == 0;
				} catch (NumberFormatException e) {
					equal = rightOperand.toString().equals(leftOperand.toString());
				}
			} else {
				equal = rightOperand.toString().equals(leftOperand.toString());
			}
		} else {
			equal = false;
		}

		return equal;
	}

	/**
	 * The right operand must be an array, or Array.getLength throws. Membership uses the left
	 * value's equals, so types must match exactly: Integer 1 is not found in an array holding Long
	 * 1, and a null left value is never found.
	 */
	private boolean in(Object rightOperand, Object leftOperand) {
		boolean result = false;
		int len = Array.getLength(rightOperand);
		
		for(int i = 0; i < len; ++i) {
			Object operand = Array.get(rightOperand, i);
			if (leftOperand != null && leftOperand.equals(operand)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Matches the left string against the right pattern using only a leading or trailing %. "%ab%"
	 * means contains "ab", "%ab" means ends with it, "ab%" means starts with it, and a pattern
	 * with no % must match exactly, so a % in the middle is literal. Two nulls match and a single
	 * null does not; non-String operands make the casts throw ClassCastException.
	 */
	private boolean like(Object rightOperand, Object leftOperand) {
		String content = (String) leftOperand;
		String value = (String) rightOperand;
		boolean f;

		if (value == null && content == null) {
			f = true;
		} else if (value != null && content != null) {
			if (value.startsWith("%") && value.endsWith("%")) {
				f = content.contains(value.substring(1, value.length() - 1));
			} else if (value.startsWith("%")) {
				f = content.endsWith(value.substring(1));
			} else if (value.endsWith("%")) {
				f = content.startsWith(value.substring(0, value.length() - 1));
			} else {
				f = content.equals(value);
			}
		} else {
			f = false;
		}

		return f;
	}

	/**
	 * Null becomes zero, an array uses its first element, and a BigDecimal is returned as is.
	 * Anything else is parsed from toString, which throws NumberFormatException for text such as
	 * "abc".
	 */
	private BigDecimal getBigDecimal(Object operand) {
		BigDecimal bigDecimal;
		
		if (operand == null) {
			bigDecimal = new BigDecimal("0");
		} else if (operand.getClass().isArray()) {
			Object first = Array.get(operand, 0);
			bigDecimal = new BigDecimal(first.toString());
		} else if (operand instanceof BigDecimal) {
			bigDecimal = (BigDecimal) operand;
		} else {
			bigDecimal = new BigDecimal(operand.toString());
		}

		return bigDecimal;
	}

	public OperatorType getOperatorType(){
		return type;
	}

	@Override
	public TokenType getType() {
		return TokenType.OPERATOR;
	}


	/**
	 * Renders the operator as SQL-style text padded with spaces; an unmatched type yields a marker
	 * string rather than null.
	 */
	@Override
	public String toString() {
		String str = null;
		
		switch(this.type) {
			case EQUALS: {
				str = " = ";
				break;
			}
			case NOTEQUALS: {
				str = " <> ";
				break;
			}
			case LESS: {
				str = " < ";
				break;
			}
			case EQUALSLESS: {
				str = " <= ";
				break;
			}
			case OVER: {
				str = " > ";
				break;
			}
			case EQUALSOVER: {
				str = " >= ";
				break;
			}
			case IN: {
				str = " IN ";
				break;
			}
			case NOTIN: {
				str = " NOT IN ";
				break;
			}
			case LIKE: {
				str = " LIKE ";
				break;
			}
			case NOTLIKE: {
				str = " NOT LIKE ";
				break;
			}
			case PLUS: {
				str = " + ";
				break;
			}
			case MINUS: {
				str = " - ";
				break;
			}
			case MULTIPLE: {
				str = " * ";
				break;
			}
			case DIVIDE: {
				str = " / ";
				break;
			}
			case REMAINDER: {
				str = " % ";
				break;
			}
			case BETWEEN: {
				str = " BETWEEN ";
				break;
			}
			case NOTBETWEEN: {
				str = " NOT BETWEEN ";
				break;
			}
			case ISNULL: {
				str = " IS NULL";
				break;
			}
			case ISNOTNULL: {
				str = " IS NOT NULL";
				break;
			}
			default:{
				str = " __UNRESOLVED_OPERATOR_TYPE__";
			}
		}

		return str;
	}
}
