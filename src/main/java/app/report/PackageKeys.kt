/*
 * Holds one string constant; as a const val it can appear in annotations.
 */
package app.report

object PackageKeys {
    const val pk = "pk"
}
