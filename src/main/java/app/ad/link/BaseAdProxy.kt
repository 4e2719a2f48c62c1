/*
 * Shared base for link ads. It holds the landing page that subclasses fill in and centralizes
 * click handling: the local onClick first, then a ClickReporter report, then a click track on the
 * container.
 */
package app.ad.link

import android.view.View
import app.ad.report.ad.AdEventTracker
import selviria.ad.base.BaseAdView
import selviria.ad.util.ClickReporter
import kotlin.reflect.KClass

open class BaseAdProxy: BaseAdView() {


    var landingPage:String? = null


    fun doClick(sourceView: View?, tag: String = "zhike", clazz: KClass<*>) {
        onClick()
        // The report needs a landing page and a view with a context; without them only onClick and
        // trackClick run.
        if (landingPage != null && sourceView != null && sourceView.context != null) {
            ClickReporter().report(
                sourceView.context,
                clazz,
                landingPage!!,
                tag,
                getPosId(),
                getAdIndex(),
               adContainer?.tag as? String)
        }
        // Tracked on every click, even when no report was sent.
        AdEventTracker.trackClick(adContainer)
    }

    fun notifyLoaded() {
        onLoaded()
    }
}
