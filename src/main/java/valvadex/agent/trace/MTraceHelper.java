package valvadex.agent.trace;

import valvadex.util.HashUtil;

public class MTraceHelper {

    /** Runs after the caller header is read, so a readable traceparent (mtid not 0) has the last word. */
    public static void applyTraceparentCaller(TraceContext ctx, long stepId, long mtid) {
        if (mtid != 0) {
            ctx.mtid = mtid;
            ctx.mtid_build_checked = true;
            ctx.mcaller_stepId = stepId;
        }
    }

    /** Gives the mtid only where neither the caller header nor the traceparent gave one. */
    public static void applyCustomTrace(TraceContext ctx, String value, boolean hasCallerTx, long traceparentMtid) {
        if (hasCallerTx || traceparentMtid != 0 || value == null || value.isEmpty()) {
            return;
        }
        ctx.mtid = HashUtil.hash(value);
        ctx.mtid_build_checked = true;
    }
}
