package app.push.config;

public class NameValuePair implements NameValue {
    private final String name;
    private final String value;

    public NameValuePair(String str, String str2) {
        // Name must be non-null; value may be null.
        if (str == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = str;
        this.value = str2;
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
