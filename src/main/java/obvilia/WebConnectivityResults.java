/*
 * Native-backed result record with two double byte counters and a measurement string, all accessed
 * through native getters and setters. Instances come either from the no-arg constructor, which
 * allocates a new native record, or from the package-private constructor wrapping an existing
 * reference. equals, hashCode and toString re-read all three fields through the natives on every
 * call.
 */
package obvilia;

import go.Seq;

import java.util.Arrays;

public final class WebConnectivityResults implements Seq.Proxy {
    static {
        Obvilia.touch();
    }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    /**
     * Adopts an existing native reference number and registers it with Seq.
     */
    WebConnectivityResults(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public WebConnectivityResults() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native double getKibiBytesReceived();
    public final native void setKibiBytesReceived(double v);

    public final native double getKibiBytesSent();
    public final native void setKibiBytesSent(double v);

    public final native String getMeasurement();
    public final native void setMeasurement(String v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof WebConnectivityResults)) {
            return false;
        }
        WebConnectivityResults that = (WebConnectivityResults)o;
        // Primitive != means a NaN counter never matches, even against another NaN, while 0.0 and
        // -0.0 compare equal.
        if (this.getKibiBytesReceived() != that.getKibiBytesReceived())
            return false;
        if (this.getKibiBytesSent() != that.getKibiBytesSent())
            return false;
        // Measurement is compared null-safely: two nulls match, otherwise String.equals decides.
        if (this.getMeasurement() == null) {
            if (that.getMeasurement() != null)
                return false;
        } else if (!this.getMeasurement().equals(that.getMeasurement()))
            return false;

        return true;
    }

    @Override public int hashCode() {
        // The doubles are autoboxed to Double, so their hashes come from Double.hashCode.
        return Arrays.hashCode(new Object[] {
            getKibiBytesReceived(), getKibiBytesSent(), getMeasurement()
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("WebConnectivityResults").append("{");
        // Example output:
        // "WebConnectivityResults{KibiBytesReceived:1.5,KibiBytesSent:0.0,Measurement:null,}",
        // with a trailing comma after the last field.
        b.append("KibiBytesReceived:").append(getKibiBytesReceived()).append(",");
        b.append("KibiBytesSent:").append(getKibiBytesSent()).append(",");
        b.append("Measurement:").append(getMeasurement()).append(",");
        return b.append("}").toString();
    }
}
