/*
 * A string HashSet; hasKey is exact, case-sensitive membership.
 */
package valvadex.util;

import java.util.HashSet;

public class StringSet extends HashSet<String> {

    public boolean hasKey(String key) {
        return contains(key);
    }
}
