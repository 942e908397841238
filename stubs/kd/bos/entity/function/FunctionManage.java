/* Stand-in for the platform's function library: the functions of a group by name (any case). */
package kd.bos.entity.function;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.formula.excel.UDFunction;

public class FunctionManage {

    private final Map<String, UDFunction> funcMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private FunctionManage() {
    }

    /** The common functions. */
    public static FunctionManage get() {
        return get(FunctionTypes.getCommonFuncs());
    }

    public static FunctionManage get(FunctionTypes types) {
        FunctionManage m = new FunctionManage();
        for (BOSUDFunction f : types.getFuncs()) {
            m.funcMap.put(f.getName(), f);
        }
        return m;
    }

    public Map<String, UDFunction> getFuncMap() {
        return funcMap;
    }
}
