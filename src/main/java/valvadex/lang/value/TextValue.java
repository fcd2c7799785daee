/*
 * Holds one string, possibly null, as an extra-field value.
 */
package valvadex.lang.value;

public class TextValue {
    public String value;

    public TextValue(String value) {
        this.value = value;
    }
}
