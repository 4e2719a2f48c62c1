/*
 * Wraps a list of TabEntityItem values, compared by content as a data class.
 */
package com.zm.module.wallpaper.data

data class TabEntity(
    val list: List<TabEntityItem>
)
