/*
 * Stand-in for the formula engine's parsed expression, and the one small evaluator that the
 * formula engine and the data set filters share. Syntax (keywords in any case):
 *   a or b, a || b, a and b, a && b, not a, !a
 *   = == <> != < > <= >=, x is [not] null, x [not] in (a, b, ...), x [not] like 'a%_'
 *   + - * / %, unary -, parentheses; + with a string operand joins text
 *   'single' or "double" quoted strings (a doubled quote inside is one quote), numbers
 *   (12, 1.5, 2e3, an L/D suffix), true, false, null
 *   names, dotted names (a.b.c), function calls name(args)
 * Comparisons: numbers by value (a numeric string compares as a number), dates by time (a string
 * is read as yyyy-MM-dd[ HH:mm:ss[.SSS]]), booleans, text; an entity compares by its primary key; any
 * ordering with null is false, x = null is true only for null. Arithmetic with null gives null.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.orm.impl.Values;

public abstract class Expr {

    /** Gives the value of a (dotted) name; an unknown name is an error. */
    public interface Resolver {
        Object resolve(String name);
    }

    /** Parses the text; a syntax error names the position. */
    public static Expr parse(String text) {
        return new Parser(text).parseAll();
    }

    /** Evaluates against the names and functions given (funcs may be null). */
    public Object evaluate(Resolver vars, UDFunction[] funcs) {
        return eval(vars, funcs == null ? new UDFunction[0] : funcs);
    }

    /** Reports every name and function call in the tree to the visitor, in the order of the text. */
    public void accept(ExprVisitor visitor) {
        for (Expr child : children()) {
            child.accept(visitor);
        }
    }

    abstract Object eval(Resolver vars, UDFunction[] funcs);

    List<Expr> children() {
        return Collections.emptyList();
    }

    /** Truth of a condition value: Boolean, or null as false. */
    public static boolean isTrue(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        throw new IllegalArgumentException("not a condition value: " + v);
    }

    // ---- nodes ----

    private static final class Literal extends Expr {
        private final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        Object eval(Resolver vars, UDFunction[] funcs) {
            return value;
        }
    }

    private static final class Name extends Expr {
        private final String name;

        Name(String name) {
            this.name = name;
        }

        @Override
        public void accept(ExprVisitor visitor) {
            visitor.visitName(name);
        }

        @Override
        Object eval(Resolver vars, UDFunction[] funcs) {
            return vars.resolve(name);
        }
    }

    private static final class Call extends Expr {
        private final String name;
        private final List<Expr> args;

        Call(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
        }

        @Override
        List<Expr> children() {
            return args;
        }

        @Override
        public void accept(ExprVisitor visitor) {
            visitor.visitFunction(name);
            super.accept(visitor);
        }

        @Override
        Object eval(Resolver vars, UDFunction[] funcs) {
            UDFunction f = null;
            for (UDFunction candidate : funcs) {
                if (candidate != null && name.equalsIgnoreCase(candidate.getName())) {
                    f = candidate;
                    break;
                }
            }
            if (f == null) {
                throw new IllegalArgumentException("unknown function: " + name);
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.get(i).eval(vars, funcs);
            }
            return f.call(values);
        }
    }

    private static final class Unary extends Expr {
        private final String op;
        private final Expr operand;

        Unary(String op, Expr operand) {
            this.op = op;
            this.operand = operand;
        }

        @Override
        List<Expr> children() {
            return Collections.singletonList(operand);
        }

        @Override
        Object eval(Resolver vars, UDFunction[] funcs) {
            Object v = operand.eval(vars, funcs);
            if ("not".equals(op)) {
                return !isTrue(v);
            }
            return v == null ? null : toNumber(v).negate();
        }
    }

    private static final class Binary extends Expr {
        private final String op;
        private final Expr left;
        private final Expr right;

        Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        List<Expr> children() {
            return Arrays.asList(left, right);
        }

        @Override
        Object eval(Resolver vars, UDFunction[] funcs) {
            if ("and".equals(op)) {
                return isTrue(left.eval(vars, funcs)) && isTrue(right.eval(vars, funcs));
            }
            if ("or".equals(op)) {
                return isTrue(left.eval(vars, funcs)) || isTrue(right.eval(vars, funcs));
            }
            Object a = left.eval(vars, funcs);
            Object b = right.eval(vars, funcs);
            switch (op) {
                case "=":
                    return valueEquals(a, b);
                case "<>":
                    return !valueEquals(a, b);
                case "<":
                    return a != null && b != null && compare(a, b) < 0;
                case ">":
                    return a != null && b != null && compare(a, b) > 0;
                case "<=":
                    return a != null && b != null && compare(a, b) <= 0;
                case ">=":
                    return a != null && b != null && compare(a, b) >= 0;
                case "like":
                    return a != null && b != null && likePattern(b.toString()).matcher(text(a)).matches();
                default:
                    return arithmetic(op, a, b);
            }
        }
    }

    private static final class IsNull extends Expr {
        private final Expr operand;
        private final boolean negated;

        IsNull(Expr operand, boolean negated) {
            this.operand = operand;
            this.negated = negated;
        }

        @Override
        List<Expr> children() {
            return Collections.singletonList(operand);
        }

        @Override
        Object eval(Resolver vars, UDFunction[] funcs) {
            return (operand.eval(vars, funcs) == null) != negated;
        }
    }

    private static final class In extends Expr {
        private final Expr operand;
        private final List<Expr> items;

        In(Expr operand, List<Expr> items) {
            this.operand = operand;
            this.items = items;
        }

        @Override
        List<Expr> children() {
            List<Expr> l = new ArrayList<>(items);
            l.add(0, operand);
            return l;
        }

        @Override
        Object eval(Resolver vars, UDFunction[] funcs) {
            Object v = operand.eval(vars, funcs);
            for (Expr item : items) {
                if (valueEquals(v, item.eval(vars, funcs))) {
                    return true;
                }
            }
            return false;
        }
    }

    // ---- values ----

    private static boolean valueEquals(Object a, Object b) {
        a = Values.plain(a);
        b = Values.plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        try {
            return compare(a, b) == 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static int compare(Object a, Object b) {
        a = Values.plain(a);
        b = Values.plain(b);
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numberOrNull(a);
            BigDecimal y = numberOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        } else if (a instanceof Date || b instanceof Date) {
            return Long.compare(toDate(a).getTime(), toDate(b).getTime());
        } else if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        } else if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        if (a instanceof Number || b instanceof Number) {
            // a number against text that is not numeric: compared as text
            return a.toString().compareTo(b.toString());
        }
        throw new IllegalArgumentException("cannot compare " + a + " with " + b);
    }

    private static Object arithmetic(String op, Object a, Object b) {
        a = Values.plain(a);
        b = Values.plain(b);
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : text(a)) + (b == null ? "" : text(b));
        }
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        boolean integral = isIntegral(a) && isIntegral(b);
        BigDecimal r;
        switch (op) {
            case "+":
                r = x.add(y);
                break;
            case "-":
                r = x.subtract(y);
                break;
            case "*":
                r = x.multiply(y);
                break;
            case "/":
                if (y.signum() == 0) {
                    throw new ArithmeticException("division by zero");
                }
                return x.divide(y, MathContext.DECIMAL128);
            case "%":
                r = x.remainder(y);
                break;
            default:
                throw new IllegalArgumentException("unknown operator: " + op);
        }
        return integral ? (Object) r.longValueExact() : r;
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static BigDecimal numberOrNull(Object v) {
        try {
            return toNumber(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static BigDecimal toNumber(Object v) {
        v = Values.plain(v);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (isIntegral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                // falls through to the error
            }
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        throw new IllegalArgumentException("not a number: " + v);
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v).trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return true;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
            return false;
        }
        throw new IllegalArgumentException("not a boolean: " + v);
    }

    private static Date toDate(Object v) {
        return (Date) DataType.convertValue(DataType.DateType, v);
    }

    private static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    private static Pattern likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    // ---- parser ----

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            if (s == null) {
                throw new IllegalArgumentException("expression is null");
            }
            this.s = s;
        }

        Expr parseAll() {
            Expr e = or();
            skip();
            if (pos < s.length()) {
                throw error("unexpected '" + s.substring(pos) + "'");
            }
            return e;
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("expression [" + s + "] at " + pos + ": " + msg);
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /** Takes the symbol if it is next. */
        private boolean symbol(String sym) {
            skip();
            if (s.startsWith(sym, pos)) {
                pos += sym.length();
                return true;
            }
            return false;
        }

        /** Takes the keyword (any case, whole word) if it is next. */
        private boolean keyword(String word) {
            skip();
            int end = pos + word.length();
            if (end <= s.length() && s.regionMatches(true, pos, word, 0, word.length())
                    && (end == s.length() || !isNamePart(s.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private static boolean isNamePart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$';
        }

        private Expr or() {
            Expr e = and();
            while (keyword("or") || symbol("||")) {
                e = new Binary("or", e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (keyword("and") || symbol("&&")) {
                e = new Binary("and", e, not());
            }
            return e;
        }

        private Expr not() {
            if (keyword("not")) {
                return new Unary("not", not());
            }
            skip();
            if (s.startsWith("!", pos) && !s.startsWith("!=", pos)) {
                pos++;
                return new Unary("not", not());
            }
            return comparison();
        }

        private Expr comparison() {
            Expr e = additive();
            if (keyword("is")) {
                boolean negated = keyword("not");
                if (!keyword("null")) {
                    throw error("'null' expected after 'is'");
                }
                return new IsNull(e, negated);
            }
            int save = pos;
            boolean negated = keyword("not");
            if (keyword("in")) {
                Expr in = new In(e, list());
                return negated ? new Unary("not", in) : in;
            }
            if (keyword("like")) {
                Expr like = new Binary("like", e, additive());
                return negated ? new Unary("not", like) : like;
            }
            if (negated) {
                pos = save;
                throw error("'in' or 'like' expected after 'not'");
            }
            String[][] ops = {{"==", "="}, {"<>", "<>"}, {"!=", "<>"}, {"<=", "<="}, {">=", ">="},
                {"=", "="}, {"<", "<"}, {">", ">"}};
            for (String[] op : ops) {
                if (symbol(op[0])) {
                    return new Binary(op[1], e, additive());
                }
            }
            return e;
        }

        private List<Expr> list() {
            if (!symbol("(")) {
                throw error("'(' expected");
            }
            List<Expr> items = new ArrayList<>();
            if (symbol(")")) {
                return items;
            }
            do {
                items.add(or());
            } while (symbol(","));
            if (!symbol(")")) {
                throw error("')' expected");
            }
            return items;
        }

        private Expr additive() {
            Expr e = multiplicative();
            while (true) {
                if (symbol("+")) {
                    e = new Binary("+", e, multiplicative());
                } else if (symbol("-")) {
                    e = new Binary("-", e, multiplicative());
                } else {
                    return e;
                }
            }
        }

        private Expr multiplicative() {
            Expr e = unary();
            while (true) {
                if (symbol("*")) {
                    e = new Binary("*", e, unary());
                } else if (symbol("/")) {
                    e = new Binary("/", e, unary());
                } else if (symbol("%")) {
                    e = new Binary("%", e, unary());
                } else {
                    return e;
                }
            }
        }

        private Expr unary() {
            if (symbol("-")) {
                return new Unary("-", unary());
            }
            symbol("+");
            return primary();
        }

        private Expr primary() {
            skip();
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Expr e = or();
                if (!symbol(")")) {
                    throw error("')' expected");
                }
                return e;
            }
            if (c == '\'' || c == '"') {
                return new Literal(string(c));
            }
            if (Character.isDigit(c) || (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) {
                return new Literal(number());
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                String name = name();
                String lower = name.toLowerCase(Locale.ROOT);
                if ("true".equals(lower)) {
                    return new Literal(Boolean.TRUE);
                }
                if ("false".equals(lower)) {
                    return new Literal(Boolean.FALSE);
                }
                if ("null".equals(lower)) {
                    return new Literal(null);
                }
                if (symbol("(")) {
                    List<Expr> args = new ArrayList<>();
                    if (!symbol(")")) {
                        do {
                            args.add(or());
                        } while (symbol(","));
                        if (!symbol(")")) {
                            throw error("')' expected");
                        }
                    }
                    return new Call(name, args);
                }
                return new Name(name);
            }
            throw error("unexpected '" + c + "'");
        }

        private String string(char quote) {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == quote) {
                    if (pos < s.length() && s.charAt(pos) == quote) {
                        sb.append(quote);
                        pos++;
                    } else {
                        return sb.toString();
                    }
                } else {
                    sb.append(c);
                }
            }
            throw error("unclosed string");
        }

        private Object number() {
            int start = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                pos++;
            }
            boolean decimal = false;
            if (pos < s.length() && s.charAt(pos) == '.') {
                decimal = true;
                pos++;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int save = pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    pos++;
                }
                if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    decimal = true;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                        pos++;
                    }
                } else {
                    pos = save;
                }
            }
            BigDecimal value = new BigDecimal(s.substring(start, pos));
            if (pos < s.length() && "lLdDfF".indexOf(s.charAt(pos)) >= 0) {
                char suffix = Character.toLowerCase(s.charAt(pos++));
                if (suffix == 'l') {
                    return value.longValueExact();
                }
                return value;
            }
            if (pos < s.length() && isNamePart(s.charAt(pos))) {
                throw error("bad number");
            }
            if (!decimal && value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0
                    && value.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) {
                return value.longValueExact();
            }
            return value;
        }

        private String name() {
            StringBuilder sb = new StringBuilder(simpleName());
            while (pos + 1 < s.length() && s.charAt(pos) == '.'
                    && (Character.isLetter(s.charAt(pos + 1)) || s.charAt(pos + 1) == '_')) {
                pos++;
                sb.append('.').append(simpleName());
            }
            return sb.toString();
        }

        private String simpleName() {
            int start = pos;
            while (pos < s.length() && isNamePart(s.charAt(pos))) {
                pos++;
            }
            return s.substring(start, pos);
        }
    }
}
