/*
 * Read-only access to a string name and its associated string value.
 */
package app.push.config;

public interface NameValue {
    String getName();

    String getValue();
}
