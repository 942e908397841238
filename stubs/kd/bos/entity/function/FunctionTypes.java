/*
 * Stand-in for the platform's function groups. The common group holds:
 *   IF(cond, a, b), ISNULL(x) (true for null or empty text), TODAY() (date at 00:00), NOW(),
 *   ABS(n), ROUND(n, digits) (half up), LEN(text), DAYS(end, start) (whole days between the dates).
 */
package kd.bos.entity.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FunctionTypes {

    private final List<BOSUDFunction> funcs;

    private FunctionTypes(List<BOSUDFunction> funcs) {
        this.funcs = Collections.unmodifiableList(funcs);
    }

    List<BOSUDFunction> getFuncs() {
        return funcs;
    }

    public static FunctionTypes getCommonFuncs() {
        List<BOSUDFunction> l = new ArrayList<>();
        l.add(new BOSUDFunction("IF", p -> {
            args(p, 3, "IF");
            return Boolean.TRUE.equals(p[0]) ? p[1] : p[2];
        }));
        l.add(new BOSUDFunction("ISNULL", p -> {
            args(p, 1, "ISNULL");
            return p[0] == null || (p[0] instanceof String && ((String) p[0]).isEmpty());
        }));
        l.add(new BOSUDFunction("TODAY", p -> {
            args(p, 0, "TODAY");
            return startOfDay(new Date());
        }));
        l.add(new BOSUDFunction("NOW", p -> {
            args(p, 0, "NOW");
            return new Date();
        }));
        l.add(new BOSUDFunction("ABS", p -> {
            args(p, 1, "ABS");
            return p[0] == null ? null : number(p[0]).abs();
        }));
        l.add(new BOSUDFunction("ROUND", p -> {
            args(p, 2, "ROUND");
            return p[0] == null ? null : number(p[0]).setScale(number(p[1]).intValue(), RoundingMode.HALF_UP);
        }));
        l.add(new BOSUDFunction("LEN", p -> {
            args(p, 1, "LEN");
            return p[0] == null ? 0L : (long) p[0].toString().length();
        }));
        l.add(new BOSUDFunction("DAYS", p -> {
            args(p, 2, "DAYS");
            if (p[0] == null || p[1] == null) {
                return null;
            }
            long diff = startOfDay(date(p[0])).getTime() - startOfDay(date(p[1])).getTime();
            return Math.round(diff / 86400000d);
        }));
        return new FunctionTypes(l);
    }

    private static void args(Object[] p, int n, String name) {
        if (p.length != n) {
            throw new IllegalArgumentException(name + " takes " + n + " arguments, got " + p.length);
        }
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + v);
        }
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(v.toString().trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + v);
        }
    }

    private static Date startOfDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
