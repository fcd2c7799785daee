/*
 * Holds one transaction's profile steps, its multi-trace caller fields and named extra fields, all
 * public and filled in by callers. The start time is fixed at construction for elapsed-time reads.
 */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.lang.step.MessageStep;
import valvadex.lang.value.TextValue;

/** One transaction's trace: its profile steps and its multi-trace caller data. */
public class TraceContext {

    private final long startTime = System.currentTimeMillis();
    public final List<MessageStep> profile = new ArrayList<>();

    public long mtid;
    public boolean mtid_build_checked;
    public long mcaller_stepId;
    public String mcaller_traceparent_spanId;
    public String mcallerTraceparentValue;
    public String mcaller_poid;
    public long mcaller_txid;
    public String mcaller_spec;
    public final Map<String, TextValue> extraFields = new HashMap<>();

    /**
     * Milliseconds since construction, narrowed to int.
     */
    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public void setExtraField(String name, TextValue value) {
        extraFields.put(name, value);
    }

    public void setCallerPOID(String poid) {
        mcaller_poid = poid;
    }

    /** The value is "MTID,CALLERTX", two decimal longs; one that does not parse throws. */
    public void setTransferMTID_CALLERTX(String value) {
        // Example: "5,6" gives mtid 5 and caller txid 6. A value without a comma throws
        // ArrayIndexOutOfBoundsException, and any extra parts are ignored.
        String[] parts = value.split(",");
        long callerMtid = Long.parseLong(parts[0]);
        mcaller_txid = Long.parseLong(parts[1]);
        // Assigned only after both parses, so a value that fails to parse leaves mtid unchanged. A
        // zero mtid is stored but not marked built.
        mtid = callerMtid;
        if (mtid != 0) {
            mtid_build_checked = true;
        }
    }

    public void setTransferSPEC_URL1(String spec) {
        mcaller_spec = spec;
    }
}
