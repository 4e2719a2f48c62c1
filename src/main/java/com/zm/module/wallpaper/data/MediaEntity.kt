/*
 * Wraps a list of MediaEntityItem records as one value.
 */
package com.zm.module.wallpaper.data

data class MediaEntity(val list:List<MediaEntityItem>)
