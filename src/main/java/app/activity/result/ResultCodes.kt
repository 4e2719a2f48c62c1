/*
 * Declares two compile-time integer result codes: primary is 11 and secondary is 10.
 */
package app.activity.result

object ResultCodes {

    const val RESULT_CODE_PRIMARY = 11

    const val RESULT_CODE_SECONDARY = 10

}
