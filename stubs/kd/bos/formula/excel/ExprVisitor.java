/* Stand-in for the formula engine's expression visitor: told of every name and function call in the tree. */
package kd.bos.formula.excel;

public interface ExprVisitor {

    default void visitName(String name) {
    }

    default void visitFunction(String name) {
    }
}
