/*
 * Java handle for a native configuration record holding callbacks and an input string, each read
 * and written through native accessors. equals, hashCode and toString call those accessors on
 * every use. Their results therefore follow the current native values rather than a Java-side
 * copy.
 */
package obvilia;

import go.Seq;

import java.util.Arrays;

public final class WebConnectivityConfig implements Seq.Proxy {
    static {
        Obvilia.touch();
    }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    /**
     * Wraps an existing native reference without allocating a new record.
     */
    WebConnectivityConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public WebConnectivityConfig() {
        // Allocates a fresh native record and keeps its reference number.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native ExperimentCallbacks getCallbacks();
    public final native void setCallbacks(ExperimentCallbacks v);

    public final native String getInput();
    public final native void setInput(String v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof WebConnectivityConfig)) {
            return false;
        }
        WebConnectivityConfig that = (WebConnectivityConfig)o;
        // Null-safe field comparison: both null counts as equal, otherwise the left value's equals
        // decides.
        if (this.getCallbacks() == null) {
            if (that.getCallbacks() != null)
                return false;
        } else if (!this.getCallbacks().equals(that.getCallbacks()))
            return false;
        if (this.getInput() == null) {
            if (that.getInput() != null)
                return false;
        } else if (!this.getInput().equals(that.getInput()))
            return false;

        return true;
    }

    @Override public int hashCode() {
        // Uses the same two fields as equals, so equal configs hash alike.
        return Arrays.hashCode(new Object[] {
            getCallbacks(), getInput()
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("WebConnectivityConfig").append("{");
        // Every field is followed by a comma, e.g.
        // "WebConnectivityConfig{Callbacks:null,Input:a,}".
        b.append("Callbacks:").append(getCallbacks()).append(",");
        b.append("Input:").append(getInput()).append(",");
        return b.append("}").toString();
    }
}
