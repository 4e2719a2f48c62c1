package data

/** A picture of the auto-change library: a file on the device ([path]), downloaded from [url] when it came from the backend. */
data class WallpaperData(var path: String? = null, var url: String? = null)
