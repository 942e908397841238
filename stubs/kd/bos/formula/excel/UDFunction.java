/* Stand-in for the formula engine's user-defined function: a name, called with the evaluated arguments. */
package kd.bos.formula.excel;

public interface UDFunction {

    String getName();

    Object call(Object... params);
}
