/*
 * Immutable name and value pair whose name is required but whose value may be null.
 */
package app.push.config;

public class NameValuePair implements NameValue {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        // Only the name is checked; a null value is stored and returned as is.
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
