/*
 * Predicate that tests a single DbRecord.
 */
package app.push.config;

public interface Matcher {
    boolean matches(DbRecord dbRecord);
}
