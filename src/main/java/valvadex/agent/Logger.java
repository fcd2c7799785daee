package valvadex.agent;

/** Writes one line a call to standard error. */
public class Logger {

    public static void println(String id, int level, Throwable t) {
        println(id, level, null, t);
    }

    public static void println(String id, int level, String msg, Throwable t) {
        System.err.println("[" + id + "] " + (msg == null ? "" : msg + ": ") + t);
    }
}
