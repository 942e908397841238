/* Stand-in for the platform's business function: a formula function that gives a fresh instance per evaluation. */
package kd.bos.entity.function;

import java.util.function.Function;

import kd.bos.formula.excel.UDFunction;

public class BOSUDFunction implements UDFunction {

    private final String name;
    private final Function<Object[], Object> body;

    BOSUDFunction(String name, Function<Object[], Object> body) {
        this.name = name;
        this.body = body;
    }

    /** An instance for one evaluation; the context may be null (these functions need none). */
    public BOSUDFunction getInstance(Object context) {
        return new BOSUDFunction(name, body);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object call(Object... params) {
        return body.apply(params);
    }
}
