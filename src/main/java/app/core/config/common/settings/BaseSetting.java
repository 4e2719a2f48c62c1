/*
 * Declares an empty abstract base type that Setting extends.
 */
package app.core.config.common.settings;

public abstract class BaseSetting {

}
