/*
 * Tree node for an if token that runs one of its two children at evaluation time. action first
 * evaluates the condition subtree, then pops a Boolean from the context stack. It runs left when
 * that value is true and right otherwise. The if token in the inherited list is never run, because
 * action does not call the base version.
 */
package kd.mmc.mps.mservice.planengine.fomula.node;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;

public class IFTokenNode extends TokenNode {

    private TokenNode logicNode;

    public IFTokenNode(IToken token) {
        super(token);
    }

    @Override
    public void action(ExprContext ctx) {
        // With no condition node, the value popped below must already be on the stack.
        if (logicNode != null) {
            logicNode.action(ctx);
        }

        Boolean bool = (Boolean) ctx.getStack().pop();
        if (bool != null && bool) {
            getLeft().action(ctx);
        } else if (getRight() != null) {
            // Taken for both false and a null value.
            getRight().action(ctx);
        }

    }

    public void setLogicNode(TokenNode logicNode) {
        this.logicNode = logicNode;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getFirst());
        // A missing condition prints as "( )"; the ELSE part is printed only when a right child
        // exists.
        sb.append(' ').append(logicNode == null ? "( )" : logicNode.toString()).append(' ');
        if (getLeft() != null) {
            sb.append(getLeft());
        }
        if (getRight() != null) {
            sb.append(" ELSE ").append(getRight());
        }
        return sb.toString();
    }
}
