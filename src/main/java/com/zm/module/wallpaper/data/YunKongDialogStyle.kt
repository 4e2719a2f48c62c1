package com.zm.module.wallpaper.data

/**
 * 弹框样式
 * */
data class YunKongDialogStyle(val dialog_style: Int)
