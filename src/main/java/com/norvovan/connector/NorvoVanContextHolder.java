/*
 * Keeps a per-thread stack of action logs so nested actions can push and pop their own log and
 * read the innermost one. All three methods are static and synchronized on the class. A thread
 * without logs holds null rather than an empty stack. A thread started later inherits a copy of
 * its parent's stack.
 */
package com.norvovan.connector;

import java.util.Stack;

/**
 * An inheritable thread-local holding the {@link ActionLog}s available in the current thread.
 * <p>
 * This class uses a stack to support nested executions.
 */
public class NorvoVanContextHolder {


    private static InheritableThreadLocal<Stack<ActionLog>> actionLogStacks = new InheritableThreadLocal<Stack<ActionLog>>() {


        protected Stack<ActionLog> emptyStack() {
            return null;
        }


        @Override
        protected Stack<ActionLog> initialValue() {
            return emptyStack();
        }


        @Override
        protected Stack<ActionLog> childValue(Stack<ActionLog> parentValue) {
            // The copy is shallow: pushes and pops in the child leave the parent's stack alone,
            // but both threads share the same ActionLog objects.
            return parentValue == null ? null : (Stack<ActionLog>) parentValue.clone();
        }
    };


    public static synchronized void pushActionLog(ActionLog actionLog) {
        Stack<ActionLog> stack = actionLogStacks.get();
        if (stack == null) {
            stack = new Stack();
            actionLogStacks.set(stack);
        }
        stack.push(actionLog);
    }


    public static synchronized ActionLog popActionLog() {
        Stack<ActionLog> stack = actionLogStacks.get();
        // Emptied stacks are replaced by null, so a non-null stack always holds an entry and pop
        // cannot throw.
        if (stack != null) {
            ActionLog al = stack.pop();
            if (stack.isEmpty()) {
                actionLogStacks.set(null);
            }
            return al;
        }
        return null;
    }


    public static synchronized ActionLog peekActionLog() {
        Stack<ActionLog> stack = actionLogStacks.get();
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.peek();
    }


}
