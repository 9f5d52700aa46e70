/*
 * Binds static Java entry points to native Go functions through the go.Seq bridge. Loading the
 * class runs a static block that first loads Seq and then calls _init, so every native method here
 * and in the other bound classes depends on that order. Two private proxy classes wrap a native
 * object by reference number so it can be used through the ExperimentCallbacks or Logger
 * interface. The shared counters and session factories are exposed as static natives.
 */
package obvilia;

import go.Seq;

public abstract class Obvilia {
    /**
     * The class is abstract and its only constructor is private, so it cannot be instantiated or
     * extended from outside.
     */
    private Obvilia() {} // Prevent subclasses

    private static native void _init();

    /**
     * Empty on purpose: calling it forces this class to load, which runs the static initializer
     * below before any caller uses a native method.
     */
    public static void touch() {
    }

    private static final class proxyExperimentCallbacks implements Seq.Proxy, ExperimentCallbacks {
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Raises the native-side reference count before the number is handed across, so the
            // object stays alive while native code holds it.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyExperimentCallbacks(int refnum) {
            this.refnum = refnum;
            // Registers this wrapper with Seq so the native reference is tied to this Java
            // object's lifetime.
            Seq.trackGoRef(refnum, this);
        }

        @Override public native void onProgress(double percentage, String message);

    }

    private static final class proxyLogger implements Seq.Proxy, Logger {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyLogger(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override public native void debug(String message);

        @Override public native void info(String message);

        @Override public native void warn(String message);

    }

    public static native void setActiveContexts(AtomicInt64 activeContexts);

    public static native AtomicInt64 getActiveContexts();

    public static native void setActiveSessions(AtomicInt64 activeSessions);

    public static native AtomicInt64 getActiveSessions();

    public static native Session newSession(SessionConfig config) throws Exception;

    public static native Session newSessionWithContext(Context ctx, SessionConfig config) throws Exception;

    public static native String newUUID4();

    public static native Task startTask(String settings) throws Exception;

    static {
        // Seq must be initialized before _init, since _init runs through the bridge.
        Seq.touch();
        _init();
    }
}
