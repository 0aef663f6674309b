package com.braterio.logfaces.server.access;

/**
 * Holds information about access in current thread.
 */
public class AccessContext {
    private static final ThreadLocal current = new ThreadLocal();

    public static void setCurrent(AccessFilter auth) {
        // Null leaves any earlier value in place. Only clearCurrent resets it, which pooled
        // threads need between requests.
        if (auth != null) {
            current.set(auth);
        }
    }

    public static void clearCurrent() {
        current.remove();
    }

    public static AccessFilter getCurrent() {
        return (AccessFilter) current.get();
    }

}
