package app.ads

import ad.repository.AdConfigManager
import utils.RateUtil

/**
 * Checks the configured show rate for an SSP
 */
object AdRateChecker {
    
    /**
     * Check if ad rate is allowed for the given SSP name
     * A missing or empty "rate" value is passed on as -1
     * @param sspName The SSP name to check rate for
     * @return true if the rate check passes and the SSP has valid scripts, false otherwise
     */
    fun isRateAllowed(sspName: String): Boolean {
        val rate = AdConfigManager.getExtendString(sspName, "rate")?.let {
            // A non-empty value that is not an integer throws NumberFormatException here, which is
            // not caught.
            if (it.isNotEmpty()) it.toInt() else -1
        } ?: -1

        // Both checks always run before being combined, so neither call is skipped when the other
        // fails.
        val hasValidScripts = AdConfigManager.hasValidScripts(sspName)

        val isAllowed = RateUtil.calculation(rate)
        
        // Both the rate check and the script check must pass
        return isAllowed && hasValidScripts
    }
}
