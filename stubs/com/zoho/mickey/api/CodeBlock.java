// Stand-in for the host's transaction block: runs a task in a new transaction on a connection bound to the current thread, committing on success and rolling back on failure, with handler callbacks.
package com.zoho.mickey.api;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CodeBlock {
    public interface Handler {
        void invokeBefore(CodeBlock cb);

        void invokeOnSuccess(CodeBlock cb);

        void invokeOnFailure(CodeBlock cb, Throwable t);

        void invokeFinally(CodeBlock cb);
    }

    public interface Task {
        void run() throws Exception;
    }

    private final List<Handler> handlers = new ArrayList<>();
    private boolean newTransaction;

    public static CodeBlock newBlock() {
        return new CodeBlock();
    }

    public CodeBlock withNewTransaction() {
        newTransaction = true;
        return this;
    }

    public CodeBlock addHandler(Supplier<? extends Handler> handler) {
        handlers.add(handler.get());
        return this;
    }

    public void execute(Task task) throws Exception {
        Connection outer = ConnectionPool.bound();
        Connection c = newTransaction || outer == null ? ConnectionPool.open() : null;
        try {
            handlers.forEach(h -> h.invokeBefore(this));
            if (c != null) {
                c.setAutoCommit(false);
                ConnectionPool.bind(c);
            }
            task.run();
            if (c != null) {
                c.commit();
            }
            handlers.forEach(h -> h.invokeOnSuccess(this));
        } catch (Exception | Error e) {
            if (c != null) {
                c.rollback();
            }
            handlers.forEach(h -> h.invokeOnFailure(this, e));
            throw e;
        } finally {
            if (c != null) {
                ConnectionPool.bind(outer);
                c.close();
            }
            handlers.forEach(h -> h.invokeFinally(this));
        }
    }
}
