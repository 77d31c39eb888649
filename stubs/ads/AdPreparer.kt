// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): prepares an ad; the stand-in's ads need no creative, so an ad is prepared at once.
// Kotlin, because InitHandler.kt passes Kotlin function references to prepare().
package ads

import android.content.Context

import com.greedygame.core.AppConfig

import units.UnitConfig

class AdPreparer private constructor(private val listener: PreparationListener?) {

    class Builder(context: Context) {
        private var listener: PreparationListener? = null

        fun appConfig(appConfig: AppConfig) = this
        fun unitConfig(unitConfig: UnitConfig) = this
        fun listener(listener: PreparationListener) = apply { this.listener = listener }
        fun build() = AdPreparer(listener)
    }

    /** Tells the listener and onPrepared that the ad is prepared for campaignPath. */
    fun prepare(
        adContainer: AdContainer,
        campaignPath: String,
        onPrepared: (AdContainer) -> Unit,
        onFailed: (String) -> Unit
    ) {
        listener?.onPrepared(adContainer, campaignPath)
        onPrepared(adContainer)
    }
}
