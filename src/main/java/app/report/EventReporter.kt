/*
 * Forwards analytics events to BaseReportSDK and logs each one through ReportLog first. Most
 * helpers fix an event name and call reportSimpleEvent, which packs two parameters into a list for
 * reportEvent and BaseReportSDK.onEvent. reportOneEvent and reportBhEvent reach onOneEvent and
 * onBhOneEvent instead. reportCreateTime and reportAlive read or write flags in Constants.
 */
package app.report

import android.content.Context
import com.android.sdk.report.BaseReportSDK
import configs.AliveType
import configs.Constants
import selviria.device.model.DeviceModel

object EventReporter {
    /**
     * Returns the object itself, so EventReporter.instance and EventReporter name the same
     * singleton.
     */
    val instance: EventReporter get() = this

    /** A sub-event under the event its name starts with ("ll_s" under "ll"). */
    fun reportEvent(subEn: String) = reportSimpleEvent(subEn.substringBeforeLast('_'), subEn)

    /**
     * The one-argument reportEvent lands here with en set to subEn up to its last underscore. For
     * example, "dd_p_x" gives "dd_p", and a name with no underscore gives itself as en.
     */
    fun reportSimpleEvent(
        en: String,
        subEn: String,
        p1: String? = null,
        p2: String? = null
    ){
        // Both parameters are always passed, so the list has two entries even when they are null,
        // for example [x, null].
        return reportEvent(en, subEn, listOf(p1, p2))
    }

    /**
     * 注册时间，需要先绑定手机后才会上报
     */
    fun reportCreateTime(context: Context) {
        // Runs only while the reported flag is false and the bound phone is non-empty. Once the
        // flag is set, later calls do nothing.
        if (!Constants.getCreateTimeReported() && Constants.getBindPhone().length > 0) {
            // Returning here leaves the flag false, so a later call can still report once a create
            // time exists.
            if (DeviceModel.getCreateTime(context).isNullOrEmpty()) {
                return
            }
            Constants.setCreateTimeReported(true)
            return reportOneEvent("nu", "nud", listOf(DeviceModel.getCreateTime(context), "0"))
        }
    }

    fun reportAwEvent(subEn: String, p1: String, p2: String? = null)
    = reportSimpleEvent("aw", subEn, p1, p2)

    fun reportArEvent(subEn: String) = reportSimpleEvent("ar", subEn)

    fun reportCsEvent(subEn: String) = reportSimpleEvent("cs", subEn)

    fun reportQpEvent(subEn: String) = reportSimpleEvent("qp", subEn)

    fun reportLkEvent(subEn: String, p1: String, p2: String? = null)
    = reportSimpleEvent("lk", subEn, p1, p2)

    /**
     * The log line shows en=on, but the SDK call carries no event name, only subEn and the
     * properties.
     */
    fun reportBhEvent(subEn: String, properties: List<String>) {
        ReportLog.log("en=on,subEn=$subEn,params=$properties")
        BaseReportSDK.onBhOneEvent(subEn, properties)
    }

    fun reportDdPEvent(subEn: String) = reportSimpleEvent("dd_p", subEn)

    fun reportFdEvent(subEn: String) = reportSimpleEvent("fd", subEn)

    fun reportHpEvent(subEn: String, p1: String, p2: String? = null)
    = reportSimpleEvent("hp", subEn, p1, p2)

    fun reportPdEvent(subEn: String, p1: String, p2: String? = null) {
        return reportSimpleEvent("pd", subEn, p1, p2)
    }

    fun reportPkEvent(subEn: String) = reportSimpleEvent("pk", subEn)

    fun reportYkEvent(subEn: String, p1: String)
    = reportSimpleEvent("yk", subEn, p1)

    fun reportLlPEvent(subEn: String) = reportSimpleEvent("ll_p", subEn)

    fun reportRwEvent(subEn: String) = reportSimpleEvent("rw", subEn)

    fun reportWdPEvent(subEn: String) = reportSimpleEvent("wd_p", subEn)

    fun reportBdEvent(subEn: String, p1: String, p2: String? = null)
    = reportSimpleEvent("bd", subEn, p1, p2)

    fun reportHdEvent(subEn: String) = reportSimpleEvent("hd", subEn)

    fun reportNrEvent(subEn: String, p1: String, p2: String? = null)
    = reportSimpleEvent("nr", subEn, p1, p2)

    fun reportOneEvent(en: String, subEn: String, properties: List<String?>) {
        ReportLog.log("en=$en,subEn=$subEn,params=$properties")
        BaseReportSDK.onOneEvent(en, subEn, properties)
    }

    fun reportVdEvent(subEn: String, p1: String, p2: String? = null)
    = reportSimpleEvent("vd", subEn, p1, p2)

    fun reportSrEvent(subEn: String, p1: String, p2: String? = null)
    = reportSimpleEvent("sr", subEn, p1, p2)

    /**
     * Nothing is sent to the SDK here; only the mark taken from aliveType is stored through
     * Constants.
     */
    fun reportAlive(aliveType: AliveType){
        Constants.setAliveMark(aliveType.getMark())
    }

    fun reportShEvent(subEn: String, p1: String)
    = reportSimpleEvent("sh", subEn, p1)

    fun reportEvent(en: String, subEn: String, properties: List<String?>) {
        ReportLog.log("en=$en,subEn=$subEn,params=$properties")
        BaseReportSDK.onEvent(en, subEn, properties)
    }
}
