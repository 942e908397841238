/*
 * Evaluation state shared by the tokens of one formula run: an operand stack, a returned flag and
 * named predefined parameters.
 */
package kd.mmc.mps.mservice.planengine.fomula;

import java.util.HashMap;
import java.util.Stack;

public class ExprContext {

    private Stack<Object> stack;
    private boolean isReturned;
    private HashMap<String, Object> preDefinedValues; // 预定义参数值，#keys

    public ExprContext() {
        stack = new Stack<Object>();
        isReturned = false;
        preDefinedValues = new HashMap<String, Object>();
    }

    public boolean isReturned() {
        return isReturned;
    }

    public void setReturned(boolean isReturned) {
        this.isReturned = isReturned;
    }

    public Stack<Object> getStack() {
        return stack;
    }

    @SuppressWarnings("unchecked")
    public <T> T pop() {
        // The cast is unchecked, so a wrong T surfaces as ClassCastException at the caller's
        // assignment. An empty stack throws EmptyStackException.
        return (T) stack.pop();
    }

    public void push(Object p) {
        stack.push(p);
    }
    
    public void addPreDefinedParam(String key, Object val) {
        preDefinedValues.put(key, val);
    }
    
    @SuppressWarnings("unchecked")
    public <T> T getPreDefinedParam(String key) {
        // An unknown key yields null; a wrong T fails at the caller's assignment.
        return (T) preDefinedValues.get(key);
    }
}
