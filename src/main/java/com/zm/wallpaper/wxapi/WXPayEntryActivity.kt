/*
 * Receives the WeChat Pay result for a payment started by WxPayHelper.launchPay, using the same
 * IWXAPI from WxPayHelper.wxapi to dispatch Intents back to onResp. Each of the three handled
 * codes shows a toast, and every response closes the activity. A successful payment also schedules
 * a balance refresh.
 */
package com.zm.wallpaper.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import service.IQueryBalanceService

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    lateinit var iwxapi:IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first access to WxPayHelper.wxapi creates and registers the API, so it is ready
        // before handleIntent.
        iwxapi = WxPayHelper.wxapi
        iwxapi.handleIntent(intent, this)
    }
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        iwxapi.handleIntent(intent, this)
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        Log.d("WxPay", "resp")
        when (resp!!.errCode) {
            BaseResp.ErrCode.ERR_COMM -> Toast.makeText(this, "支付错误", Toast.LENGTH_SHORT).show()
            BaseResp.ErrCode.ERR_USER_CANCEL -> Toast.makeText(this, "取消支付", Toast.LENGTH_SHORT).show()
            BaseResp.ErrCode.ERR_OK -> {
                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                // GlobalScope is not tied to this activity, so the balance query still runs 1500
                // ms after finish(); if ARouter finds no IQueryBalanceService, the query is
                // skipped.
                GlobalScope.launch {
                    delay(1500)
                    val service = ARouter.getInstance().navigation(IQueryBalanceService::class.java)
                    service?.queryBalance()
                }
            }
        }
        finish()
    }

    override fun onReq(req: BaseReq?) {

    }
}
