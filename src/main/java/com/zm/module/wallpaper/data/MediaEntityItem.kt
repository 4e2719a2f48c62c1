/*
 * Describes one media record, where only id and class_id are read-only and every other field can
 * be reassigned.
 */
package com.zm.module.wallpaper.data

data class MediaEntityItem(
    val id:Int,
    val class_id:Int,
    var name:String,
    var preface:String,
    var pic:String,
    var hit:Long,
    var hitStr:String,
    var duration:String,
    var taglist:String,
    var url:String,
    var share_url:String,
    var is_collect:Int
)
