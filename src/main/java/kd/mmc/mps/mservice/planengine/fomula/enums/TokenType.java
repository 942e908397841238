/*
 * Kinds of token; Lexer assigns most of them, while MethodTokenNode uses PLACEHOLD for its
 * argument holder.
 */
package kd.mmc.mps.mservice.planengine.fomula.enums;

/**
 * {@link IToken}的类型
 */
public enum TokenType {
    COLUMN, FILTERPARAM, CONNECT, OPERATOR, ATTRIBUTEFETCHER, CONST, NUMBER, COMMA, SEMICOLON, LEFTBRACKET, RIGHTBRACKET, LEFTMIDDLEBRACKET, RIGHTMIDDLEBRACKET, PLACEHOLD, IF, ELSE, RETURN, METHOD
}
