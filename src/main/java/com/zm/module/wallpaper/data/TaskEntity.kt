/*
 * BaseEntity subclass with a nullable task id, coin-receipt status and coin amount, each
 * defaulting to 0.
 */
package com.zm.module.wallpaper.data

import data.BaseEntity

class TaskEntity: BaseEntity() {

    var id: Int? = 0
    var receive_coin_status: Int? = 0
    var coin: Int? = 0
}
