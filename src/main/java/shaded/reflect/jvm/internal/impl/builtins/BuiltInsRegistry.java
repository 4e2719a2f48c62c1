/*
 * Adds no members of its own to BuiltIns.
 */
package shaded.reflect.jvm.internal.impl.builtins;

public interface BuiltInsRegistry extends BuiltIns {
}
