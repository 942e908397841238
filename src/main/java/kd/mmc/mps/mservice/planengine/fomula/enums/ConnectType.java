/*
 * Logical connectors; Lexer makes a ConnectToken of each for the words "and" and "or".
 */
package kd.mmc.mps.mservice.planengine.fomula.enums;

/**
 * 计算表达式连接符号
 */
public enum ConnectType {
    AND, OR
}
