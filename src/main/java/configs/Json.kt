package configs

import com.google.gson.Gson

private val gson = Gson()

fun <T> fromJson(json: String, cls: Class<T>): T = gson.fromJson(json, cls)
