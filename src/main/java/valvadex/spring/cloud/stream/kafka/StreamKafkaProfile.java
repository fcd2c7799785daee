/*
 * Reads the headers of a received Kafka record into a trace context. When header tracing is on,
 * the headers are recorded as a profile message step. When multi-trace is on, caller identifiers
 * are taken from the traceparent and other configured headers. recvKafkaHeader first decodes every
 * header into one string map, and both paths read that map. recvMtrace then parses the
 * traceparent, applies the POID, caller and custom header values, and finally assigns an mtid
 * through createId if none was set.
 */
package valvadex.spring.cloud.stream.kafka;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.lang.value.TextValue;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class StreamKafkaProfile {

    /**
     * Shared budget for parse-error logging. Each failure decrements it, and a log is written
     * while the value before the decrement is still zero or more, so at most 31 errors are logged
     * process-wide.
     */
    static int mtraceErrorCount = 30;
    public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers ) {
        if(ctx == null){
            return ;
        }
        Configure conf = Configure.getInstance();
        boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);

        // Returning here skips decoding headers when neither consumer of the map is enabled.
        if(!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled) {
            return ;
        }

        final Map<String,String> mapHeader = new HashMap<>();
        if(headers != null) {
            headers.forEach(h -> {
                int len = 0;
                try {
                    byte[] b = h.value();
                    if(b == null) {
                        mapHeader.put(h.key(),"null");
                    } else {
                        len = b.length;
                        // Values over 1024 bytes are cut to their first 1024 bytes and decoded
                        // with the platform default charset. If decoding throws, only the length
                        // is kept; len stays 0 when value() itself threw.
                        if (len > 1024) {
                            mapHeader.put(h.key(), new String(b, 0, 1024));
                        } else {
                            mapHeader.put(h.key(), new String(b));
                        }
                    }
                }catch (Exception e){
                    mapHeader.put(h.key(), "byte[" + len + "]");
                }
            });
        }

        if(trace_kafka_header_enabled) {
            int start_time = ctx.getElapsedTime();
            int hash = HashUtil.hash("KAFKA-HEADERS");
            DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
            MessageStep step = new MessageStep();
            step.hash = hash;
            step.start_time = start_time;

            StringBuilder vb = new StringBuilder();
            for(String key : mapHeader.keySet()){
                vb.append(key).append("=");
                // Keys on the HTTP header ignore list are masked as "#". Each header becomes one
                // key=value line, in HashMap iteration order.
                if(ConfTrace.trace_http_header_ignore_keys.hasKey(key)){
                    vb.append("#\n");
                }else {
                    vb.append(StringUtil.limiting(mapHeader.get(key),1024)).append("\n");
                }
            }
            step.desc = vb.toString();
            ctx.profile.add(step);
        }

        if (ConfMTrace.mtrace_enabled) {
            try {
                recvMtrace(ctx, mapHeader);

            } catch (Throwable t) {
                Logger.println("StreamKafkaMTrace", 10, t);
            }
        }
    }

    private static void recvMtrace(TraceContext ctx, Map<String,String> mapHeader) {

        boolean hasTraceparentKey = false;
        long traceparentStepId = 0;
        long traceparentMtid = 0;
        String traceparent = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
        // Parse traceparent
        if (traceparent != null) {
            hasTraceparentKey = true;
            // For example, "00-<32 hex>-<16 hex>-01" splits into four parts. With fewer parts the
            // context is left untouched, but the key still counts as present, so
            // applyTraceparentCaller later runs with zero ids.
            String[] parts = traceparent.trim().split("-");
            if(parts.length < 4) {
                // Parsing is only performed if there are at least 4 parts
            } else {
                // Get trace-id value: parts[1] (32-character hex)
                String mcallerTraceIdValue = parts[1];
                ctx.mcallerTraceparentValue = mcallerTraceIdValue;

                // Extract only the last 16 characters (mtid)
                try {
                    // Taking substring(16) of a 32-character trace-id keeps its last 16 hex
                    // digits. parseUnsignedLong accepts values above Long.MAX_VALUE, so
                    // "ffffffffffffffff" becomes -1. An id of 16 characters or fewer yields an
                    // empty or short string, and an empty one throws.
                    String mtidHex = mcallerTraceIdValue.substring(16);
                    traceparentMtid = Long.parseUnsignedLong(mtidHex, 16);
                    ctx.mtid = traceparentMtid;
                    // A zero mtid leaves the flag false, so createId may still assign one at the
                    // end.
                    if (ctx.mtid != 0) {
                        ctx.mtid_build_checked = true;
                    }
                } catch (Throwable e) {
                    if (mtraceErrorCount -- >= 0) {
                        Logger.println("StreamKafka", 10, "traceparent trace-id parse error", e);
                    }
                }

                // Get parent-id value: parts[2] (16-character hex)
                try {
                    traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
                    ctx.mcaller_stepId = traceparentStepId;
                    ctx.mcaller_traceparent_spanId = parts[2];

                    if (ConfMTrace.mtrace_caller_detect_traceparent_enabled) {
                        ctx.setExtraField("traceparent_parent_span_id", new TextValue(parts[2]));
                    }
                } catch (Throwable e) {
                    if (mtraceErrorCount -- >= 0) {
                        Logger.println("StreamKafka", 10, "traceparent parent-id parse error", e);
                    }
                }
            }
        }

        boolean hasCallerTx = false;
        String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
        // The caller transaction and spec URL headers are read only when a POID header is present.
        if (poid != null) {
            ctx.setCallerPOID(poid);

            String caller = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
            if (caller != null) {
                ctx.setTransferMTID_CALLERTX(caller);
                hasCallerTx = true;
            }
            if (ConfMTrace.stat_mtrace_enabled) {
                String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
                if (val != null && val.length() > 0) {
                    ctx.setTransferSPEC_URL1(val);
                }
            }
        }


        if (hasTraceparentKey) {
            MTraceHelper.applyTraceparentCaller(ctx, traceparentStepId, traceparentMtid);
        }

        // Apply custom trace header
        if (ConfMTrace._custom_trace_header_enabled) {
            MTraceHelper.applyCustomTrace(ctx, mapHeader.get(ConfMTrace.custom_trace_header_key), hasCallerTx, traceparentMtid);
        }

        // This runs last so that the traceparent and custom header steps get the first chance to
        // set the mtid.
        if (ctx.mtid_build_checked == false) {
            ctx.mtid = createId();
            ctx.mtid_build_checked = true;
        }
    }

    static long createId() {
        // A rate of zero or less disables ids entirely, even when all-transaction tracing is on.
        if (ConfMTrace.mtrace_rate <= 0) {
            return 0;
        }
        if (ConfMTrace.mtrace_alltx_enabled) {
            return KeyGen.next();
        } else {
            long next = KeyGen.next();
            // Samples on the hundreds and thousands decimal digits, with abs covering negative
            // keys. For example, with a rate of 30, the key 123456 gives 1234 % 100 = 34, which is
            // not below 30, so it returns 0.
            if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
                return next;
            } else {
                return 0;
            }
        }
    }
}
