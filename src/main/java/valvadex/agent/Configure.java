/*
 * Loads the agent's settings lazily into one shared Properties object and reads boolean values
 * from it.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The agent's settings, loaded once from the file that the system property valvadex.config names. */
public class Configure extends Properties {

    private static Configure instance;

    /**
     * Synchronized, so concurrent first calls load a single instance. A missing file leaves the
     * settings empty, and a read error is logged.
     */
    public static synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    instance.load(in);
                } catch (IOException e) {
                    Logger.println("Configure", 10, e);
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getProperty(key);
        // The value is trimmed first. Anything other than true, in any case, gives false; only an
        // absent key gives def.
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }
}
