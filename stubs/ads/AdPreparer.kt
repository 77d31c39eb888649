// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): prepares an ad by storing its placeholder creative in the campaign directory.
// Kotlin, because InitHandler.kt passes Kotlin function references to prepare().
package ads

import android.content.Context

import com.greedygame.core.AppConfig

import units.UnitConfig

import java.io.File

class AdPreparer private constructor(
    private val appConfig: AppConfig?,
    private val unitConfig: UnitConfig?,
    private val listener: PreparationListener?
) {

    class Builder(private val context: Context) {
        private var appConfig: AppConfig? = null
        private var unitConfig: UnitConfig? = null
        private var listener: PreparationListener? = null

        fun appConfig(appConfig: AppConfig) = apply { this.appConfig = appConfig }
        fun unitConfig(unitConfig: UnitConfig) = apply { this.unitConfig = unitConfig }
        fun listener(listener: PreparationListener) = apply { this.listener = listener }
        fun build() = AdPreparer(appConfig, unitConfig, listener)
    }

    /** Writes the placeholder creative to campaignPath; a directory that cannot be made fails. */
    fun prepare(
        adContainer: AdContainer,
        campaignPath: String,
        onPrepared: (AdContainer) -> Unit,
        onFailed: (String) -> Unit
    ) {
        val dir = File(campaignPath)
        if (!dir.isDirectory && !dir.mkdirs()) {
            onFailed("cannot create campaign directory $campaignPath")
            return
        }
        try {
            File(dir, "creative.txt").writeText("Ad ${adContainer.ad.id} for unit ${unitConfig?.unitId}")
        } catch (e: Exception) {
            onFailed("cannot store creative: ${e.message}")
            return
        }
        listener?.onPrepared(adContainer, campaignPath)
        onPrepared(adContainer)
    }
}
