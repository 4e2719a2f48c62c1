/*
 * Holds one item's ids, name, preface, picture, hit count and url.
 */
package com.zm.module.wallpaper.data

class SingleEntity(
    val id: Int,
    val class_id: Int,
    var name: String,
    var preface: String,
    var pic: String,
    var hit: Long,
    var url: String)
