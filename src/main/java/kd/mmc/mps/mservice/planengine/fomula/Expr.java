/*
 * Compiles a formula string into a tree of TokenNode objects and evaluates it against an
 * ExprContext. The constructor runs Lexer, hands its token list to parseTokens, and then
 * classifies the tokens with computeSupplyIndependent. parseTokens builds the tree recursively by
 * collapsing parenthesised, square-bracketed and return sub-sequences into single nodes. The
 * lexer's token list is kept and read again by getAwaredColumns. execute needs a parsed root and
 * expects evaluation to leave the result on top of the context stack.
 */
package kd.mmc.mps.mservice.planengine.fomula;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.mservice.planengine.fomula.enums.TokenType;
import kd.mmc.mps.mservice.planengine.fomula.node.IFTokenNode;
import kd.mmc.mps.mservice.planengine.fomula.node.MethodTokenNode;
import kd.mmc.mps.mservice.planengine.fomula.node.TokenNode;
import kd.mmc.mps.mservice.planengine.fomula.token.AttributeFetchToken;
import kd.mmc.mps.mservice.planengine.fomula.token.ColumnToken;
import kd.mmc.mps.mservice.planengine.fomula.token.ConstToken;
import kd.mmc.mps.mservice.planengine.fomula.token.OperatorToken;
import kd.mmc.mps.mservice.planengine.fomula.token.PlaceHoldToken;

public class Expr {

    private static final Log logger = LogFactory.getLog(Expr.class);

    private TokenNode root; // 语法树根节点
    private Lexer    lexer; // 词法分析器
    private HashSet<String> awaredCols; // 本表达式所关心的源单列
    private boolean supplyIndependent;
    private static final String REQUIRE_DATA_PARAM = "requireData";

    /**
     * Lexer or parseTokens errors propagate as ParseException, so no half-built Expr is returned.
     * supplyIndependent is computed last because its failure log prints root.
     */
    public Expr(String exprStr) throws ParseException {
        lexer = new Lexer(exprStr);
        root = parseTokens(lexer.parse());
        supplyIndependent = computeSupplyIndependent();
    }

    /**
     * 公式解析成功后才能使用本类
     */
    public boolean isWellFormatted() {
        // parseTokens returns null when it has no tokens to combine, so root can be null.
        return root != null;
    }

    /**
     * 公式关系的单据列名, 作为模板在构造DP报文时, 需要构造这个消耗列, 以便在正解析是动态取得对应地的值
     */
    public synchronized HashSet<String> getAwaredColumns() {
        // A new set replaces the field on every call, and the synchronized modifier keeps
        // concurrent callers from interleaving that reassignment. Sets returned earlier are not
        // altered by later calls.
        awaredCols = new HashSet<String>();
        for (IToken token : lexer.getTokens()) {
            if (token.getType() == TokenType.COLUMN) {
                // Keeps the text after the first "@", so a column token rendered as "@qty"
                // contributes "qty". The token's string form must contain that prefix.
                String[] tmp = token.toString().split("@");
                awaredCols.add(tmp[1]);
            }
        }
        return awaredCols;
    }

    public boolean isSupplyIndependent() {
        return supplyIndependent;
    }

    private boolean computeSupplyIndependent() {
        try {
            List<IToken> tokens = (lexer == null) ? null : lexer.getTokens();
            if (tokens == null || tokens.isEmpty()) {
                return false;
            }

            boolean sawColumn = false;
            for (IToken token : tokens) {
                ColumnToken col = null;
                if (token instanceof ColumnToken) {
                    col = (ColumnToken) token;
                } else if (token instanceof AttributeFetchToken) {
                    col = ((AttributeFetchToken) token).getCol();
                }
                if (col == null) {
                    continue;
                }

                String colName = col.getColName();
                // A column without a name can't be classified, so the whole formula counts as
                // dependent.
                if (colName == null) {
                    return false;
                }
                String name = colName.startsWith("@") ? colName.substring(1) : colName;
                if (!REQUIRE_DATA_PARAM.equalsIgnoreCase(name)) {
                    return false;
                }
                sawColumn = true;
            }
            return sawColumn;
        } catch (Throwable e) {
            logger.error("Expr.computeSupplyIndependent failed, fallback to row-by-row formula execution. expr: "
                + (root == null ? "<unparsed>" : root.toString()), e);
        }
        return false;
    }

    public TokenNode getRootTokenNode() {
        return root;
    }

    /**
     * 简单算式与多语句算式解析，生成算式结构节点树
     * 
     * @param tokens 算式结构节点集合
     * @return 算式结构节点树（编译时）
     * @throws ParseException 解析异常
     */
    private TokenNode parseTokens(List<IToken> tokens) throws ParseException {
        // Works in one pass over pending state. operandNode holds the latest operand, operatorNode
        // the operator being filled, connectNode the logical join, ifNode the current if and
        // methodNode the last function. Open brackets buffer tokens on their stacks until the
        // closer arrives. The buffered tokens are then parsed recursively and reinserted as one
        // node.
        Stack<TokenNode> bracketStack = new Stack<TokenNode>(); // 小括号存储栈
        Stack<TokenNode> middleBracketStack = new Stack<TokenNode>(); // 中括号存储栈
        Stack<IFTokenNode> logicStack = new Stack<IFTokenNode>(); // 逻辑语句logic语句存储栈
        TokenNode operatorNode = null; // 算式--运算节点
        TokenNode operandNode = null; // 算式--被运算算式结构节点
        TokenNode connectNode = null; // 算式--逻辑结合节点
        TokenNode returnNode = null; // 算式--返回节点
        MethodTokenNode methodNode = null; // 算式--函数结合节点
        IFTokenNode ifNode = null; // 算式--逻辑节点
        List<IToken> returnSubTokens = new ArrayList<IToken>(0); // 算式--逻辑子
                                                                 // Token集合节点
        TokenNode node;
        for (IToken token : tokens) {
            node = new TokenNode(token);
            // This check comes first so that brackets and operators after return are buffered
            // verbatim instead of being handled by the cases below.
            if (null != returnNode) { // return 关键字后面的也做计算
                // 逻辑表达式结尾，return 语句终止符为 ;
                if (token.getType() != TokenType.SEMICOLON) {
                    returnSubTokens.add(token);
                    continue;
                }
                TokenNode ret = parseTokens(returnSubTokens);
                ret.addOperand(new ConstToken(";", TokenType.SEMICOLON));
                returnNode.setRight(ret);
                returnNode = null;
                returnSubTokens = new ArrayList<IToken>(0);
                continue;
            }
            // While a square bracket is open, every token except its closer is only stacked,
            // including nested opening brackets.
            if (!middleBracketStack.isEmpty() && token.getType() != TokenType.RIGHTMIDDLEBRACKET) {
                middleBracketStack.push(node);
                continue;
            }
            switch (token.getType()) {
                case LEFTBRACKET: { // (
                    bracketStack.push(node);
                    break;
                }
                case RIGHTBRACKET: { // )
                    // The first popped element is always treated as content and never as the
                    // opening marker, so at least one token must sit between the parentheses.
                    TokenNode top = bracketStack.pop();
                    // Inserting at index 0 while popping restores left-to-right order. Compound
                    // nodes are wrapped in PlaceHoldToken so that the recursive call treats them
                    // as ready-made operands.
                    List<IToken> subTokens = new ArrayList<IToken>();
                    if (top.isSingleTokenNode()) {
                        subTokens.add(0, top.getFirst());
                    }
                    else {
                        subTokens.add(0, new PlaceHoldToken(top));
                    }
                    while (true) {
                        top = bracketStack.pop();
                        if (top.isBracketNode()) {
                            subTokens.add(0, new PlaceHoldToken(top));
                        }
                        else if (top.getFirst().getType() == TokenType.LEFTBRACKET) {
                            break;
                        }
                        else {
                            if (top.isSingleTokenNode()) {
                                subTokens.add(0, top.getFirst());
                            }
                            else {
                                subTokens.add(0, new PlaceHoldToken(top));
                            }
                        }
                    }
                    node = new TokenNode(parseTokens(subTokens));
                    // The parsed group goes to the first pending consumer, in this order: the if
                    // condition, the method, the enclosing parenthesis, an operator still missing
                    // an operand, the right side of a join, and finally an empty operand slot.
                    if (null != ifNode) {
                        ifNode.setLogicNode(node);
                    }
                    else if (null != methodNode) {
                        // The method receives the flat subTokens, not the parsed node, so commas
                        // and placeholders remain its operand list.
                        for (IToken t : subTokens) {
                            methodNode.addOperand(t);
                        }
                    }
                    else if (!bracketStack.isEmpty()) {
                        bracketStack.push(node);
                    }
                    else if (operatorNode != null && !operatorNode.isFull()) {
                        operatorNode.setChild(node);
                    }
                    else if (connectNode != null) {
                        connectNode.setRight(node);
                    }
                    else {
                        if (operandNode == null) {
                            operandNode = node;
                        }
                    }
                    break;
                }
                case ATTRIBUTEFETCHER: {
                    if (!bracketStack.isEmpty()) {
                        bracketStack.push(node);
                    }
                    else {
                        operandNode = node;
                        if (operatorNode != null && !operatorNode.isFull()) {
                            operatorNode.setChild(operandNode);
                        }
                    }
                    break;
                }
                case OPERATOR: { // + - * /
                    if (!bracketStack.isEmpty()) { // 如果括号内 也作算式计算
                        bracketStack.push(node);
                    }
                    else {
                        if (null == operatorNode) {
                            operatorNode = node;
                        }
                        // The operator takes the pending operand and the slot is cleared. For
                        // "a+b", the "+" node gets a here and gets b later in the operand cases.
                        if (!operatorNode.isFull()) {
                            operatorNode.setChild(operandNode);
                            operandNode = null;
                        }
                        else {
                            // 事实上, 如果永远只是两个数相加...那根本不必了...但是考虑到 aaaaa+ccc,
                            // 那这就麻烦了...如何模拟数学的+- 于 *\/
                            if (((OperatorToken) node.getFirst()).getOperatorType().ordinal() > ((OperatorToken) operatorNode
                                .getFirst()).getOperatorType().ordinal()) {
                                // TODO: 这块必须细细考虑
                                node.setLeft(operatorNode.getRight());
                                // This runs when the current operator is full and the new operator
                                // type has a larger ordinal. The new node takes the old right
                                // operand as its left and replaces it, so "a op1 b op2 c" becomes
                                // op1 over a and (b op2 c).
                                operatorNode.setRight(node);
                                operatorNode = node;
                            }
                            else {
                                // The new operator takes as its left operand the part of the chain
                                // that binds at least as tight as itself, so "a-b+c" becomes
                                // (a-b)+c and "a+b*c*d" becomes a+((b*c)*d).
                                int ordinal = ((OperatorToken) node.getFirst()).getOperatorType().ordinal();
                                TokenNode upper = null;
                                TokenNode lower = operatorNode.getRoot();
                                while (lower != operatorNode
                                    && ((OperatorToken) lower.getFirst()).getOperatorType().ordinal() < ordinal) {
                                    upper = lower;
                                    lower = lower.getRight();
                                }
                                node.setLeft(lower);
                                if (upper != null) {
                                    upper.setRight(node);
                                }
                                operatorNode = node;
                            }
                        }
                    }
                    break;
                }
                case LEFTMIDDLEBRACKET: {
                    // This case is only reached with an empty stack, because a nested opening
                    // bracket is already pushed by the buffering check above.
                    if (middleBracketStack.isEmpty()) {
                        middleBracketStack.push(node);
                    }
                    break;
                }
                case RIGHTMIDDLEBRACKET: {
                    List<IToken> subTokens = new ArrayList<IToken>();
                    while (true) {
                        TokenNode top = middleBracketStack.pop();
                        if (top.isBracketNode()) {
                            subTokens.add(0, new PlaceHoldToken(top));
                        }
                        else if (top.getFirst().getType() == TokenType.LEFTMIDDLEBRACKET) {
                            break;
                        }
                        else {
                            if (top.isSingleTokenNode()) {
                                subTokens.add(0, top.getFirst());
                            }
                            else {
                                subTokens.add(0, new PlaceHoldToken(top));
                            }
                        }
                    }
                    // The recursive result becomes the pending operand and is flagged as a
                    // square-bracket node. If an outer bracket is still open, the result is pushed
                    // back so the outer group sees it as one element.
                    operandNode = parseTokens(subTokens);
                    operandNode.setMiddleBracketNode(true);
                    if (!middleBracketStack.isEmpty()) {
                        middleBracketStack.push(operandNode);
                    }
                    break;
                }
                case CONNECT: { // 逻辑结合节点
                    if (!bracketStack.isEmpty()) {
                        bracketStack.push(node);
                    }
                    else {
                        if (null == connectNode) {
                            connectNode = node;
                        }
                        // The operator chain built so far becomes the next child of the join. Once
                        // the join is full, a new connect node takes it as its left child. So "p
                        // && q || r", where p, q and r are operator chains, groups as (p && q) ||
                        // r.
                        if (!connectNode.isFull() && operatorNode != null) {
                            connectNode.setChild(operatorNode.getRoot());
                        }
                        if (connectNode.isFull()) { // 此情况多见于连接词放在了最前
                                                    // "&&1234"
                            node.setLeft(connectNode);
                            connectNode = node;
                        }
                        operatorNode = null;
                        operandNode = null;
                    }
                    break;
                }
                case CONST:
                case NUMBER: { // 基本数据类型节点
                    if (!bracketStack.isEmpty()) {
                        bracketStack.push(node);
                    }
                    else {
                        if (operandNode == null) {
                            operandNode = node;
                        }
                        else { // Method Node Operand
                            // An operand ending in a comma is an argument list under construction,
                            // so the value is appended to it; otherwise the newer value replaces
                            // the pending operand.
                            if (operandNode.getLast().getType() == TokenType.COMMA) {
                                operandNode.addOperand(node.getFirst());
                            }
                            else {
                                operandNode = node;
                            }
                        }
                        if (operatorNode != null && !operatorNode.isFull()) {
                            operatorNode.setChild(operandNode);
                        }
                    }
                    break;
                }
                case COMMA: {
                    if (!bracketStack.isEmpty()) { // 方法参数
                        // The pending operand is stacked before the comma so the closing
                        // parenthesis collects arguments in their written order.
                        if (token.getType() == TokenType.COMMA && operandNode != null) {
                            bracketStack.push(operandNode);
                            operandNode = null;
                        }
                        bracketStack.push(node);
                    }
                    else {
                        if (operandNode == null) {
                            operandNode = node;
                        }
                        else {
                            operandNode.addOperand(node.getFirst());
                        }
                    }
                    break;
                }
                case PLACEHOLD: {
                    // A placeholder carries a node built by an outer call; it is unwrapped and
                    // offered to the same consumers as any other operand.
                    PlaceHoldToken tmp = (PlaceHoldToken) node.getFirst();
                    node = tmp.getNode();
                    if (operatorNode != null && !operatorNode.isFull()) {
                        operatorNode.setChild(node);
                    }
                    else if (connectNode != null && !connectNode.isFull()) {
                        connectNode.setChild(node);
                    }
                    else {
                        if (operandNode == null) {
                            operandNode = node;
                        }
                        else {
                            if (operandNode.getLast().getType() == TokenType.COMMA) {
                                operandNode.addOperand(tmp);
                            }
                        }
                    }
                    break;
                }
                case IF: { // 逻辑
                    if (null == ifNode) {
                        ifNode = new IFTokenNode(token);
                    }
                    else {
                        // else if: 在计算ifNode时候，入栈
                        logicStack.push(ifNode);
                        // The receiver is evaluated before the assignment inside the argument. As
                        // a result, the old ifNode gets the new node as its child and stays on
                        // logicStack, while the new node becomes current.
                        ifNode.setChild(ifNode = new IFTokenNode(token));
                    }
                    break;
                }
                case ELSE: // 逻辑
                    // An else returns to the enclosing if only when the current one is full and an
                    // enclosing one exists.
                    if (null != ifNode && ifNode.isFull() && !logicStack.isEmpty()) { // 子句完全闭合，逻辑节点出栈
                        ifNode = logicStack.pop();
                    }
                    break;
                case METHOD: { // 方法
                    methodNode = new MethodTokenNode(token);
                    break;
                }
                case RETURN: // 逻辑
                    // The return node is hung on the current if, if there is one, and the
                    // following tokens are buffered until a semicolon.
                    returnNode = node;
                    if (null != returnSubTokens) {
                        returnSubTokens.clear();
                    }
                    if (null != ifNode) {
                        ifNode.setChild(returnNode);
                    }
                    break;
                default:
                    // Any other token type, such as a semicolon with no pending return, makes the
                    // whole formula fail to parse.
                    throw new ParseException("unknown token type");
            }
        }
        // The result is chosen by priority: an if chain with no open nesting, else the top of
        // logicStack, else a method node, else the join, operator chain or bare operand. With no
        // tokens, every candidate is null and null is returned.
        if (logicStack.isEmpty() && ifNode != null) {
            return ifNode;
        }
        else if (!logicStack.isEmpty()) {
            return logicStack.peek();
        }
        else if (methodNode != null) {
            return methodNode;
        }
        else {
            if (connectNode != null && operatorNode != null) {
                // A trailing operator chain after the last join becomes its right side, such as r
                // in "p && q || r".
                connectNode.setRight(operatorNode.getRoot());
            }
            return connectNode == null ? (operatorNode == null ? operandNode : operatorNode.getRoot()) : connectNode.getRoot();
        }
    }

    /**
     * 算式开始执行
     * 
     * @param ctx 算式上下文
     * @return 算式执行结果
     */
    public Object execute(ExprContext ctx) {
        root.action(ctx);
        // Only the top value is popped. Anything evaluation left beneath it stays on the context
        // stack and carries into later calls that reuse the same context. An if that took no
        // branch leaves nothing, which gives null.
        return ctx.getStack().isEmpty() ? null : ctx.getStack().pop();
    }

    @Override
    public String toString() {
        return root.toString();
    }

}
