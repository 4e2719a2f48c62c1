package data

/** A picture the backend recommends for the auto-change library: [preface] is its URL. */
data class WallpaperNetData(var preface: String? = null)
