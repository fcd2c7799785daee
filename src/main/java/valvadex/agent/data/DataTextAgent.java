package valvadex.agent.data;

import java.util.concurrent.ConcurrentHashMap;

/** A table of the agent's texts by hash. */
public class DataTextAgent extends ConcurrentHashMap<Integer, String> {

    public static final DataTextAgent MESSAGE = new DataTextAgent();

    public void add(int hash, String text) {
        put(hash, text);
    }
}
