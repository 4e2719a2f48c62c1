/*
 * One tab: a fixed id plus an editable name and preface.
 */
package com.zm.module.wallpaper.data

data class TabEntityItem(
    val id: Int,
    var name: String,
    var preface: String
)
