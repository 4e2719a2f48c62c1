package config

import app.config.ApiUrls

/** The agreement pages, as StartActivity names them. */
object AppConfig {
    /** The privacy policy. */
    val secretPageUrl: String get() = ApiUrls.SECRET_PAGE_URL

    /** The user agreement. */
    val userPageUrl: String get() = ApiUrls.USER_PAGE_URL
}
