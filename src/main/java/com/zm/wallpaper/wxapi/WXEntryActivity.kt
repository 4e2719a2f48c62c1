/*
 * Receives WeChat SDK callbacks for auth and share requests and turns them into app actions.
 * onCreate, onNewIntent and onActivityResult hand the incoming Intent to the IWXAPI from
 * ShareUntil, which calls back onResp with this activity as handler. A successful auth passes its
 * code to UserInfoViewModel, either to bind WeChat or to log in. Share results and failures only
 * show a toast, and the activity then finishes itself.
 */
package com.zm.wallpaper.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.zm.common.BaseActivity
import com.zm.module.mine.viewmodel.UserInfoViewModel
import com.zm.module.share.ShareUntil
import configs.Constants
import logging.core.Logger
import tracking.EventTracker

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var wxApi: IWXAPI? = null
    lateinit var mContext: Context
    private lateinit var viewModel: UserInfoViewModel
    /**
     * Compared with resp.type to tell an auth response, which is cast to SendAuth.Resp below, from
     * a share response; any other type matches no branch and only finishes.
     */
    private val loginType = 1
    private val shareType = 2


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        wxApi = ShareUntil.getWxApi()
        if (wxApi == null) wxApi = ShareUntil.getWxApi()
        else wxApi!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Logger.tag("LOGIN").log("onReq")
    }

    override fun onResp(resp: BaseResp?) {
        // A null response returns before finish(), so in that case the activity stays open.
        if (resp == null) return
        val type = resp.type
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                if (type==loginType){
                    // 获取到微信code
                    EventTracker.track("user_action", listOf("null", "Login_wechat_agree", "null", "null"))
                    var code = (resp as SendAuth.Resp).code
                    // The ViewModel is scoped to BaseActivity.currentActivity() rather than to
                    // this activity, which finishes at the end of onResp, so the bind or login
                    // result lands in that other screen's ViewModel.
                    viewModel = ViewModelProviders.of(BaseActivity.currentActivity()).get(UserInfoViewModel::class.java)
                    val state = resp.state
                    // Binding is chosen when the state starts with "wechatBind" or when
                    // Constants.isLoginMode() is false; in that second case a null state still
                    // binds with type "1".
                    if ((state != null && state.startsWith("wechatBind")) || !Constants.isLoginMode()) {
                        // the bind type follows the last '_' of the state, "1" otherwise
                        val bindType = state?.let {
                            // The index must be above 0, so "wechatBind_2" gives "2", "wechatBind"
                            // gives "1", and "wechatBind_" gives an empty string.
                            if (it.lastIndexOf("_") > 0) {
                                try {
                                    it.subSequence(it.lastIndexOf("_") + 1, it.length).toString()
                                } catch (e: Throwable) {
                                    "1"
                                }
                            } else {
                                "1"
                            }
                        } ?: "1"
                        viewModel.bindWechat(code, bindType)
                    } else {
                        viewModel.wechatLogin(code)
                    }
                }else if (type==shareType){
                    Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show()
                }

            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                if (type==loginType){
                    Toast.makeText(mContext, "微信授权取消", Toast.LENGTH_SHORT).show()
                }else if (type==shareType){
                    Toast.makeText(mContext, "分享取消", Toast.LENGTH_SHORT).show()
                }

            }
            BaseResp.ErrCode.ERR_AUTH_DENIED->{
                if (type==loginType){
                    Toast.makeText(mContext, "微信授权被拒绝", Toast.LENGTH_SHORT).show()
                    EventTracker.track("user_action", listOf("null", "Login_wechat_refuse", "null", "null"))
                }else if (type==shareType){
                    Toast.makeText(mContext, "微信分享被拒绝", Toast.LENGTH_SHORT).show()
                }

            }
           else-> {

            }
        }
        // Every non-null response ends the activity here, whatever its errCode or type.
        finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        wxApi?.handleIntent(data, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the newest Intent before it is dispatched, and
        // the activity finishes right after.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
        finish()
    }

}
