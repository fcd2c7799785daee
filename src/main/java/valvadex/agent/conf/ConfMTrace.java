/*
 * Multi-trace switches and header key names, read from Configure into mutable statics that callers
 * and tests may overwrite.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

/** Multi-trace settings, read once when the class loads; names that start with _ are derived. */
public class ConfMTrace {

    /**
     * Must be declared first, because static fields initialize in textual order and the fields
     * below would otherwise see a null conf.
     */
    private static final Configure conf = Configure.getInstance();

    public static boolean mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
    public static boolean mtrace_caller_detect_traceparent_enabled = conf.getBoolean("mtrace_caller_detect_traceparent_enabled", false);
    public static boolean stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
    public static boolean mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
    /**
     * A non-numeric setting throws while the class initializes.
     */
    public static int mtrace_rate = Integer.parseInt(conf.getProperty("mtrace_rate", "100").trim());
    public static String custom_trace_header_key = conf.getProperty("custom_trace_header_key", "").trim();

    /**
     * Computed once from the key, so changing custom_trace_header_key later does not update this
     * flag.
     */
    public static boolean _custom_trace_header_enabled = !custom_trace_header_key.isEmpty();
    /** W3C Trace Context. */
    public static final String _trace_mtrace_traceparent_key = "traceparent";
    public static final String _trace_mtrace_poid_key = "x-valvadex-poid";
    public static final String _trace_mtrace_caller_key = "x-valvadex-caller";
    public static final String _trace_mtrace_spec_key1 = "x-valvadex-spec";
}
