/*
 * Holds a single coin count as one immutable value.
 */
package com.zm.module.wallpaper.data

data class CoinEntity(
    val coin: Int,
)
