/*
 * Exposes a wallpaper service through ARouter at the path below. checkOperateDialog shows the
 * operate dialog, and init does nothing.
 */
package com.zm.module.wallpaper.component.service

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.zm.module.wallpaper.operate.OperateManager
import configs.Constants
import service.IWallPaperService

@Route(path = "/wallpaper/service")
class WallPaperServiceImpl: IWallPaperService {

    /**
     * Skips the dialog whenever isVip() returns true.
     */
    override fun checkOperateDialog() {
        if (!Constants.userState.isVip()){
            OperateManager.manager.showDialog()
        }
    }

    override fun init(context: Context?) {

    }
}
