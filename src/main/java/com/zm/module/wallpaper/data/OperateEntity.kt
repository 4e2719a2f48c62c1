/*
 * Describes one operate dialog setup, where dialog_type, page_url, dialog_probability, is_receive
 * and both time strings can be reassigned and the rest are fixed.
 */
package com.zm.module.wallpaper.data

data class OperateEntity(
    val coin:Int,
    var dialog_type:Int,//Dialog类型
    var page_url:String,
    val strategy_id:Int,
    val close_rate:Int,//关闭概率
    val dialog_img:String,//弹框IMG
    var dialog_probability:Int,//弹框概率
    val flag:String,//标示
    val id:Int,
    val coin_id:Int,//金币ID
    var is_receive:Int,//是否可领取
    var end_time:String,
    var start_time:String
)
