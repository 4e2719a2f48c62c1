package shaded.reflect.jvm.internal.impl.builtins;

/**
 * The built-in types of the reflection runtime; BuiltInsRegistry extends it.
 */
public interface BuiltIns {
}
