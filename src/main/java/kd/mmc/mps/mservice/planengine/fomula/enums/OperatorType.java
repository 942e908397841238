/*
 * Comparison, pattern, range, null-test and arithmetic operators; Lexer maps symbols and keywords
 * onto these values.
 */
package kd.mmc.mps.mservice.planengine.fomula.enums;

/**
 * 计算表达式的操作符
 */
public enum OperatorType {
    BETWEEN, NOTBETWEEN, IN, NOTIN, LIKE, NOTLIKE, EQUALS, NOTEQUALS, OVER, LESS, EQUALSOVER, EQUALSLESS, PLUS, MINUS, MULTIPLE, DIVIDE,
    REMAINDER, ISNULL, ISNOTNULL
}
