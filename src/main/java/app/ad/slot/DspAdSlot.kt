/*
 * Value type for one ad slot; sspName and strategyId default to empty and zero.
 */
package app.ad.slot

data class DspAdSlot(
    val codeId: String,
    val sspName : String = "",
    val strategyId : Int = 0
)
