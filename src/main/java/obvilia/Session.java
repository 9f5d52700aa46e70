/*
 * Java handle for a native session object identified only by its reference number. Every operation
 * is a native call, and those that need a Context take one made by newContext or
 * newContextWithTimeout. The public constructors create the session natively and register the
 * handle. The package-private one wraps a number already held natively.
 */
package obvilia;

import go.Seq;

import java.util.Arrays;

public final class Session implements Seq.Proxy {
    static {
        // Forces Obvilia's static initializer so the native library is ready before any native
        // method of this class runs.
        Obvilia.touch();
    }

    private final int refnum;

    /**
     * Each call bumps the native reference count and returns the same number.
     */
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    public Session(SessionConfig config) {
        this.refnum = __NewSession(config);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewSession(SessionConfig config);

    public Session(Context ctx, SessionConfig config) {
        this.refnum = __NewSessionWithContext(ctx, config);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewSessionWithContext(Context ctx, SessionConfig config);

    /**
     * Does not create a session, only adopts and tracks the given reference number.
     */
    Session(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native Context newContext();

    public native Context newContextWithTimeout(long timeout);

    public native void close() throws Exception;

    public native CheckInInfo checkIn(Context ctx, CheckInConfig settings) throws Exception;

    public native GeolocateResults geolocate(Context ctx) throws Exception;

    public native HTTPResponse httpDo(Context ctx, HTTPRequest request) throws Exception;

    public native SubmitMeasurementResults submit(Context ctx, String measurement) throws Exception;

    public native WebConnectivityResults webConnectivity(Context ctx, WebConnectivityConfig config) throws Exception;

    /**
     * No state is compared, so any two Session instances are equal regardless of which native
     * session they refer to.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Session)) {
            return false;
        }
        return true;
    }

    /**
     * Hashing an empty array gives 1, so every Session has hash 1, matching equals.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
        });
    }

    /**
     * Always yields "Session{}".
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Session").append("{");
        return b.append("}").toString();
    }
}
