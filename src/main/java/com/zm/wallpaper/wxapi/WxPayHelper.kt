/*
 * Holds the process-wide WeChat API instance and starts WeChat Pay. launchPay asks the server for
 * a signed payment order, copies its fields into a PayReq and sends it through wxapi. WeChat then
 * returns the result to WXPayEntryActivity, which reads the same wxapi.
 */
package com.zm.wallpaper.wxapi

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zm.common.BaseApplication
import com.zm.common.Kue
import configs.http
import configs.resultCode
import org.json.JSONObject
import kotlin.LazyThreadSafetyMode

class WxPayHelper {

    companion object {

        /**
         * Created and registered once, on first access; SYNCHRONIZED makes concurrent first reads
         * share one instance.
         */
        val wxapi: IWXAPI by
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                val wxapi = WXAPIFactory.createWXAPI(
                    BaseApplication.app,
                    "YOUR_WX_APP_ID",
                    true
                )
                wxapi.registerApp("YOUR_WX_APP_ID")
                wxapi
            }

        fun launchPay(type: String) {
            Kue.kue.http().post {
                url = "/user/pay"
                params(mapOf("money_type" to type))
                success {
                    val code = resultCode(it)
                    // Only a result code of 0 builds a request; any other code ends the call with
                    // no payment and no message.
                    if (code == 0) {
                        try {
                            // Expects {"data":{"app_response":{...}}} with appid, partnerid,
                            // prepayid, noncestr, timestamp, sign and package, each read with
                            // getString. A missing key throws a JSONException, which is caught
                            // below, so no PayReq is sent.
                            val payResult = JSONObject(it.body())
                            val data = payResult.getJSONObject("data")
                            val appResponse = data.getJSONObject("app_response")
                            val payRequest = PayReq()
                            payRequest.appId = appResponse.getString("appid")
                            payRequest.partnerId = appResponse.getString("partnerid")
                            payRequest.prepayId = appResponse.getString("prepayid")
                            payRequest.nonceStr = appResponse.getString("noncestr")
                            payRequest.timeStamp = appResponse.getString("timestamp")
                            payRequest.sign = appResponse.getString("sign")
                            payRequest.packageValue = appResponse.getString("package")
                            payRequest.extData = "qiha"
                            wxapi.sendReq(payRequest)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

}
