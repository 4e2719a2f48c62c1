package app.core.common.logging

import core.utils.Loggers

/** The app's tagged logger (see [Loggers]). */
object LogHub : Loggers()
