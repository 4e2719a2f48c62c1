/*
 * Pairs a status code with a message and extends BaseEntity.
 */
package com.zm.module.wallpaper.data

import data.BaseEntity

data class CollectEntity(val status:Int,val msg:String):BaseEntity()
