package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringSet;

public class ConfTrace {

    /** Header keys whose values are masked, read once from a comma-separated setting. */
    public static StringSet trace_http_header_ignore_keys = new StringSet();

    static {
        for (String key : Configure.getInstance().getProperty("trace_http_header_ignore_keys", "").split(",")) {
            if (!key.trim().isEmpty()) {
                trace_http_header_ignore_keys.add(key.trim());
            }
        }
    }
}
