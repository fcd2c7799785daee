/*
 * Tests recvKafkaHeader by building Kafka headers, passing them with a fresh TraceContext and
 * checking the steps and caller fields it fills. The settings are shared statics plus a singleton
 * Configure, so @Before puts them back to known values and each test changes only what it needs.
 */
package valvadex.spring.cloud.stream.kafka;

import static org.junit.Assert.*;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class StreamKafkaProfileTest {

    /**
     * The value is version, a 32-hex trace id, a 16-hex span id and flags. TRACE_MTID is the trace
     * id's last 16 hex digits, the mtid the tests expect.
     */
    static final String TRACEPARENT = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01";
    static final long TRACE_MTID = 0x8448eb211c80319cL;

    @Before
    public void defaults() {
        // This is written into the shared Configure instance, so it is reset here to stop
        // headersStep's true from carrying into later tests.
        Configure.getInstance().setProperty("trace_kafka_header_enabled", "false");
        ConfMTrace.mtrace_enabled = true;
        ConfMTrace.mtrace_caller_detect_traceparent_enabled = false;
        ConfMTrace.stat_mtrace_enabled = false;
        ConfMTrace.mtrace_alltx_enabled = false;
        ConfMTrace.mtrace_rate = 100;
        ConfMTrace._custom_trace_header_enabled = false;
    }

    /**
     * Takes keys and values in alternating order. An odd count throws, and a null value adds a
     * header with null bytes.
     */
    static TraceContext recv(String... keyValues) {
        RecordHeaders headers = new RecordHeaders();
        for (int i = 0; i < keyValues.length; i += 2) {
            headers.add(keyValues[i], keyValues[i + 1] == null ? null : keyValues[i + 1].getBytes());
        }
        TraceContext ctx = new TraceContext();
        StreamKafkaProfile.recvKafkaHeader(ctx, "topic", headers);
        return ctx;
    }

    @Test
    public void bothSettingsOffLeaveTheContextAsItWas() {
        // With the header setting already false from @Before, even the poid header is expected to
        // be left unstored.
        ConfMTrace.mtrace_enabled = false;
        TraceContext ctx = recv("traceparent", TRACEPARENT, "x-valvadex-poid", "p1");
        assertTrue(ctx.profile.isEmpty());
        assertFalse(ctx.mtid_build_checked);
        assertNull(ctx.mcaller_poid);
    }

    @Test
    public void headersStep() {
        Configure.getInstance().setProperty("trace_kafka_header_enabled", "true");
        ConfMTrace.mtrace_enabled = false;
        ConfTrace.trace_http_header_ignore_keys.add("secret");
        // The value is 2000 chars and the step must show only its first 1024. A masked key shows
        // #, and a null value shows null.
        String big = "a".repeat(2000);
        TraceContext ctx = recv("plain", "v1", "secret", "s3cr3t", "big", big, "none", null);

        assertEquals(1, ctx.profile.size());
        MessageStep step = ctx.profile.get(0);
        assertEquals("KAFKA-HEADERS", DataTextAgent.MESSAGE.get(step.hash));
        assertTrue(step.desc.contains("plain=v1\n"));
        assertTrue(step.desc.contains("secret=#\n"));
        assertTrue(step.desc.contains("big=" + big.substring(0, 1024) + "\n"));
        assertTrue(step.desc.contains("none=null\n"));
    }

    @Test
    public void traceparent() {
        ConfMTrace.mtrace_caller_detect_traceparent_enabled = true;
        // The caller header alone would give mtid 5. The traceparent's mtid and span-based stepId
        // are expected instead, yet txid 6 from the caller stays.
        TraceContext ctx = recv("traceparent", TRACEPARENT, "x-valvadex-poid", "p1", "x-valvadex-caller", "5,6");
        assertEquals(TRACE_MTID, ctx.mtid);
        assertTrue(ctx.mtid_build_checked);
        assertEquals(0xb7ad6b7169203331L, ctx.mcaller_stepId);
        assertEquals("b7ad6b7169203331", ctx.mcaller_traceparent_spanId);
        assertEquals("b7ad6b7169203331", ctx.extraFields.get("traceparent_parent_span_id").value);
        assertEquals(6, ctx.mcaller_txid);

        // Fewer than 4 parts: no caller data, the id comes from createId.
        ConfMTrace.mtrace_alltx_enabled = true;
        ctx = recv("traceparent", "00-0af7651916cd43dd8448eb211c80319c");
        assertNull(ctx.mcallerTraceparentValue);
        assertNotEquals(0, ctx.mtid);
    }

    @Test
    public void callerHeaders() {
        ConfMTrace.stat_mtrace_enabled = true;
        TraceContext ctx = recv("x-valvadex-poid", "p1", "x-valvadex-caller", "5,6", "x-valvadex-spec", "/orders");
        assertEquals("p1", ctx.mcaller_poid);
        assertEquals(5, ctx.mtid);
        assertTrue(ctx.mtid_build_checked);
        assertEquals(6, ctx.mcaller_txid);
        assertEquals("/orders", ctx.mcaller_spec);

        ConfMTrace.stat_mtrace_enabled = false;
        // Spec is stored only while stat_mtrace_enabled is on.
        assertNull(recv("x-valvadex-poid", "p1", "x-valvadex-spec", "/orders").mcaller_spec);

        // Logged by recvKafkaHeader's catch, which also skips createId.
        ctx = recv("x-valvadex-poid", "p1", "x-valvadex-caller", "not-a-number");
        assertEquals("p1", ctx.mcaller_poid);
        assertFalse(ctx.mtid_build_checked);
    }

    @Test
    public void customHeaderOnlyWithoutCallerOrTraceparent() {
        // Both fields are set because _custom_trace_header_enabled is derived once at class load
        // and would not follow the key.
        ConfMTrace.custom_trace_header_key = "x-order";
        ConfMTrace._custom_trace_header_enabled = true;
        assertEquals(HashUtil.hash("o-1"), recv("x-order", "o-1").mtid);
        assertEquals(5, recv("x-order", "o-1", "x-valvadex-poid", "p1", "x-valvadex-caller", "5,6").mtid);
        // The traceparent still wins here, although @Before leaves
        // mtrace_caller_detect_traceparent_enabled false.
        assertEquals(TRACE_MTID, recv("x-order", "o-1", "traceparent", TRACEPARENT).mtid);
    }

    @Test
    public void createId() {
        ConfMTrace.mtrace_alltx_enabled = true;
        // With every transaction traced and no headers, a rate of 0 expects mtid 0 and a rate of
        // 100 expects a nonzero one.
        ConfMTrace.mtrace_rate = 0;
        assertEquals(0, recv().mtid);
        ConfMTrace.mtrace_rate = 100;
        assertNotEquals(0, recv().mtid);
    }
}
