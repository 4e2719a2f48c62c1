/*
 * Nineteen string constants; most values join a two-letter stem, an optional p or d, and an _s or
 * _c suffix.
 */
package app.report

object ReportKeyNames {
    const val rsS = "rs_s"
    const val rxS = "rx_s"
    const val lsPS = "ls_p_s"
    const val lxPS = "lx_p_s"
    const val rsPS = "rs_p_s"
    const val rxPS = "rx_p_s"
    const val lsDS = "ls_d_s"
    const val rsDS = "rs_d_s"
    const val rxDS = "rx_d_s"
    const val lsC = "ls_c"
    const val lxC = "lx_c"
    const val rsC = "rs_c"
    const val rxC = "rx_c"
    const val lsPC = "ls_p_c"
    const val rsPC = "rs_p_c"
    const val rxPC = "rx_p_c"
    const val lxS = "lx_s"
    const val lsS = "ls_s"
    /**
     * qp alone has no underscore or suffix.
     */
    const val qp = "qp"
}
