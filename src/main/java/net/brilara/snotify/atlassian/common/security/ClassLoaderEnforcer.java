/*
 * Runs an action on a message and its addresses with a chosen class loader as the thread's context
 * class loader. The previous loader is restored in a finally block, even when the action throws.
 * BiConsumer can't throw checked exceptions, so the action can store one with setException for the
 * caller to read after run returns.
 */
package net.brilara.snotify.atlassian.common.security;

import jakarta.mail.Address;
import jakarta.mail.Message;

import java.util.function.BiConsumer;

/**
 * Runs an action with a given class loader as the thread's context class loader, and restores the
 * previous one after. An exception that the action can't throw is kept here.
 */
public class ClassLoaderEnforcer {
    private final ClassLoader classLoader;

    /**
     * run never clears this field, so an exception stored during one run is still returned after a
     * later run.
     */
    private Exception exception;

    public ClassLoaderEnforcer(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void run(final BiConsumer<Message, Address[]> action, final Message message, final Address[] addresses) {
        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            action.accept(message, addresses);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    public Exception getException() {
        return exception;
    }

    public void setException(final Exception exception) {
        this.exception = exception;
    }
}
