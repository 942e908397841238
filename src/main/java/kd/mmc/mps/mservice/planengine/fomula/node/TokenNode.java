/*
 * Node of the expression tree: a list of tokens plus optional left and right subtrees, each linked
 * back through parent. action evaluates in post-order: left, then right, then this node's own
 * tokens. All of them share the value stack in ExprContext, and comma-separated results are folded
 * into one Object array. A node built by the TokenNode(TokenNode) constructor is a bracket
 * wrapper: it has no token list and only forwards to its wrapped child.
 */
package kd.mmc.mps.mservice.planengine.fomula.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.fomula.IToken;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;

public class TokenNode {

    /**
     * Null for bracket wrappers; otherwise holds at least the token given to the constructor.
     */
    private List<IToken> tokens;

    private TokenNode left;

    private TokenNode right;

    /**
     * Set by setLeft, setRight and setChild; getRoot follows it upward.
     */
    private TokenNode parent;

    private boolean isBracketNode;

    /**
     * Only affects toString, which then wraps the node in square brackets.
     */
    private boolean isMiddleBracketNode;

    public TokenNode(IToken token) {
        tokens = new ArrayList<>();
        tokens.add(token);
    }

    public TokenNode(TokenNode node) {
        isBracketNode = true;
        // The wrapped node sits in left; action and toString both forward to it.
        left = node;
    }

    public IToken getFirst() {
        return tokens.get(0);
    }

    public IToken getLast() {
        return tokens.get(tokens.size() - 1);
    }

    public void addOperand(IToken token) {
        tokens.add(token);
    }

    public void addFirst(IToken token) {
        tokens.add(0, token);
    }

    public void pushOperand(IToken token) {
        // Same effect as addFirst: inserts at index 0.
        tokens.add(0, token);
    }

    public TokenNode getLeft() {
        return left;
    }

    public void setLeft(TokenNode left) {
        left.parent = this;
        this.left = left;
    }

    public TokenNode getRight() {
        return right;
    }

    public void setRight(TokenNode right) {
        right.parent = this;
        this.right = right;
    }

    public TokenNode getRoot() {
        TokenNode parent = this;
        while (parent.parent != null) {
            parent = parent.parent;
        }
        return parent;
    }

    public boolean isFull() {
        return left != null && right != null;
    }

    public void setChild(TokenNode child) {
        child.parent = this;
        // Fills left first and right second; once both are taken, the existing children stay as
        // they are.
        if (left == null) {
            left = child;
        } else if (right == null) {
            right = child;
        }
    }

    /**
     * @see #toString
     */
    public void setMiddleBracketNode(boolean isMiddleBracketNode) {
        this.isMiddleBracketNode = isMiddleBracketNode;
    }

    public boolean isBracketNode() {
        return isBracketNode;
    }

    public boolean isSingleTokenNode() {
        // False for bracket wrappers, whose token list is null.
        return tokens != null && tokens.size() == 1;
    }

    public IToken getToken(int pos) {
        return tokens.get(pos);
    }

    public List<IToken> getParamTokens() {
        // Same tokens in the same order with commas dropped, e.g. a , b gives a b.
        List<IToken> paramTokens = new ArrayList<>(6);
        for (IToken token : tokens) {
            if (token.getType() == TokenType.COMMA) {
                continue;
            }
            paramTokens.add(token);
        }

        return paramTokens;
    }

    public void action(ExprContext ctx) {
        // A bracket wrapper only evaluates its wrapped child.
        if (isBracketNode) {
            left.action(ctx);
            return;
        }

        // left right snippet, then current
        if (left != null) {
            left.action(ctx);
        }
        if (right != null) {
            right.action(ctx);
        }

        Stack<Object> stack = ctx.getStack();
        int commaCount = 0;
        // Each token acts on the shared stack in list order; the commas are counted to know how
        // many values make up one argument list.
        for (IToken token : tokens) {
            token.action(ctx);
            if (token.getType() == TokenType.COMMA) {
                commaCount++;
            }
        }

        // 函数栈方式调用
        // 函数参数之间的逗号至少为1个或多个，这样至少参数为2个或多个，所以产生的数组参数至少为一个，长度为逗号的个数加1
        if (commaCount != 0) {
            // Fills the array from the back so it keeps stack order: with the stack ending x, y, z
            // and two commas, values becomes [x, y, z] and is pushed back as a single entry.
            Object[] values = new Object[commaCount + 1];
            for (int i = commaCount; i >= 0; i--) {
                values[i] = stack.pop();
            }
            stack.push(values);
        }

    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A bracket wrapper prints as its child in parentheses and skips the rest.
        if (isBracketNode && left != null) {
            String leftStr = left.toString();
            sb.append('(').append(leftStr).append(')');
            return sb.toString();
        }

        if (isMiddleBracketNode) {
            sb.append('[');
        }
        if (left != null) {
            String leftStr = left.toString();
            sb.append(leftStr);
        }
        for (int i = 0; i < tokens.size(); i++) {
            IToken token = tokens.get(i);
            // A space is put after each comma token, so the next token's text is separated from
            // it.
            if (i > 0) {
                if (tokens.get(i - 1).getType() == TokenType.COMMA) {
                    sb.append(' ');
                }
            }

            if (token != null) {
                String tokenStr = token.toString();
                sb.append(tokenStr);
            }

        }
        if (right != null) {
            String rightStr = right.toString();
            sb.append(rightStr);
        }
        if (isMiddleBracketNode) {
            sb.append(']');
        }
        return sb.toString();
    }

}
