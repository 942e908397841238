/*
 * Tree node for a method call whose arguments are collected in a separate placeholder child. The
 * constructor makes that child the left subtree. The inherited action therefore evaluates the
 * arguments first, packs comma-separated values into one array, and then runs the method token
 * itself.
 */
package kd.mmc.mps.mservice.planengine.fomula.node;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;
import kd.mmc.mps.mservice.planengine.fomula.token.ConstToken;

public class MethodTokenNode extends TokenNode {

    private TokenNode params;

    public MethodTokenNode(IToken token) {
        super(token);
        // left is still empty here, so setChild puts params in the left slot.
        setChild(params = new TokenNode(new ConstToken("", TokenType.PLACEHOLD)));
    }

    public void addOperand(IToken token) {
        // Argument tokens go into params, not into this node's own list.
        params.addOperand(token);
    }

    @Override
    public void action(ExprContext ctx) {
        super.action(ctx);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String leftStr = params.toString();
        sb.append(getFirst().toString()).append('(').append(leftStr).append(')');
        return sb.toString();
    }
}
