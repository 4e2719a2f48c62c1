/*
 * Wraps a single integer that selects a dialog style.
 */
package com.zm.module.wallpaper.data

data class KingDialogStyle(
    val dialog_style:Int
)
