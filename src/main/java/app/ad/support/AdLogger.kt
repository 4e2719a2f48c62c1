package app.ad.support

import core.utils.Loggers

/** The app's tagged logger (see [Loggers]), as the ad code names it. */
object AdLogger : Loggers()
