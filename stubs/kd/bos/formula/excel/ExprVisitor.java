/* Stand-in for the formula engine's expression visitor: told of every function call in the tree. */
package kd.bos.formula.excel;

public interface ExprVisitor {

    void visitFunction(String name);
}
