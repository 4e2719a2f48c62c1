/*
 * Holds thirty-five string constants whose names are their values camel-cased without underscores,
 * for example arOck holds ar_ock. Most values begin with ar_, vd_, pd_ or lk_, and bare ar, vd, pd
 * and lk keys are also defined.
 */
package app.report

object ReportFieldKeys {
    const val lk = "lk"
    const val ar = "ar"
    const val sl = "sl"
    const val vs = "vs"
    const val vdSw = "vd_sw"
    const val vdSl = "vd_sl"
    const val vdSls = "vd_sls"
    const val vdSbd = "vd_sbd"
    const val vdSbs = "vd_sbs"
    const val sp = "sp"
    const val pdS = "pd_s"
    const val pdSl = "pd_sl"
    const val pdSs = "pd_ss"
    const val lkVd = "lk_vd"
    const val lkU = "lk_u"
    const val lkUs = "lk_us"
    /**
     * arC through arSss all share the ar_ prefix, sixteen keys in total.
     */
    const val arC = "ar_c"
    const val arOck = "ar_ock"
    const val arOcd = "ar_ocd"
    const val arOcs = "ar_ocs"
    const val arBc = "ar_bc"
    const val arBs = "ar_bs"
    const val arApc = "ar_apc"
    const val arApcs = "ar_apcs"
    const val arTc = "ar_tc"
    const val arPrc = "ar_prc"
    const val arPac = "ar_pac"
    const val arSc = "ar_sc"
    const val arPno = "ar_pno"
    const val arPnc = "ar_pnc"
    const val arPdc = "ar_pdc"
    const val arSss = "ar_sss"
    const val bd = "bd"
    const val pd = "pd"
    const val vd = "vd"
}
