package com.garvolia.wallpaper.data

/** The backend's answer to /huawei/switchStatus: state 1 puts the install on the HW channel. */
data class HwStateEntity(val state: Int)
