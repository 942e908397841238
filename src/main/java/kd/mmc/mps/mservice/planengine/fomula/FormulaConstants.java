/*
 * Compile-time logging switches for formula execution, parsing and lexing, all off, plus the
 * prefixes marking columns and parameters in formula text.
 */
package kd.mmc.mps.mservice.planengine.fomula;

public class FormulaConstants {

    public static final boolean VERBOSE_EXPR_EXECUTION = false; // 算式执行日志
    public static final boolean VERBOSE_EXPR_PARSING = false; // 算式解析日志
    public static final boolean VERBOSE_LEXER_PARSING = false; // 词频分析日志
    
    public static final String PREFIX_COLUMN            = "@"; // 字段标记
    public static final String PREFIX_PARAM             = "#"; // 参数标记

}
