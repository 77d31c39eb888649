/*
 * Takes one ad unit from an init bid request to ready ads. startRequest builds a request with this
 * class as the callback, wrapped in a retrying callback, and starts an optional countdown timer. A
 * response clears activeRequest and stops the timer. A successful body fills adQueue, and
 * prepareNextAd drains it one valid ad at a time through the preparer. Both preparer callbacks
 * call prepareNextAd again, so ads are prepared one after another until the queue is empty and
 * onFinished fires.
 */
package com.greedygame.sdkx.core

import android.os.CountDownTimer

import androidx.annotation.VisibleForTesting

import com.greedygame.commons.utils.Logger
import com.greedygame.core.AppConfig
import com.greedygame.core.GreedyGameAds
import com.greedygame.core.models.core.BidModel
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.network.model.responses.BidResponse
import com.greedygame.core.signals.AdInvalidSignal

import callbacks.ProviderCallback

import units.UnitConfig

import ads.AdContainer
import ads.AdPreparer
import ads.DefaultRequestPolicy
import ads.PreparationListener
import ads.RequestCallback
import ads.RetryingRequestCallback
import ads.SignalDispatcher

import java.io.File
import java.net.HttpURLConnection
import java.util.ArrayDeque

import lifecycle.DestroyListener

import requests.InitRequest
import requests.Request

import responses.ApiResponse

internal class InitHandler(
    private val appConfig: AppConfig,
    private val unitConfig: UnitConfig,
    private val providerCallback: ProviderCallback,
    private val listener: PreparationListener
) : DestroyListener, RequestCallback<BidModel, BidResponse> {
    /**
     * The request in flight. It is nulled on any response or timer expiry, so startRequest cancels
     * only a request that is still pending.
     */
    var activeRequest: InitRequest? = null
    private var bidResponse: BidResponse? = null

    init {
        GreedyGameAds.addInternalDestroyListener(this)
    }

    val tag = "InitHandler ${unitConfig.unitId}"
    private var timeoutTimer: CountDownTimer? = null
    /**
     * Ads are consumed from the head by prepareNextAd. New responses append to this queue, and
     * only reset clears it.
     */
    val adQueue : ArrayDeque<Ad> = ArrayDeque()

    /**
     * Built on the first prepareNextAd call that reaches a valid ad with an accepted campaign id.
     */
    private val preparer by lazy {
        AdPreparer.Builder(appConfig.context).appConfig(appConfig).unitConfig(unitConfig).listener(listener).build()
    }

    override fun onFailure(
        request: Request<BidModel, BidResponse>,
        response: ApiResponse<String>,
        throwable: Throwable
    ) {
        Logger.error(tag, "init Failed ", throwable)
        cancelTimer()
        activeRequest = null
        notifyInitFailed("Init Failed due to invalid response or no content")
    }

    override fun onSuccess(
        request: Request<BidModel, BidResponse>,
        response: ApiResponse<BidResponse>
    ) {
        activeRequest = null
        cancelTimer()
        // A 204 or a null body counts as a failure. A null ads list skips queueing, but the chain
        // still runs, and it reports onFinished if the queue holds nothing.
        if (response.code != HttpURLConnection.HTTP_NO_CONTENT && response.body != null) {
            Logger.debug(tag, "init Success")
            bidResponse = response.body
            val ads = bidResponse?.ads
            if (ads != null) {
                // An empty list ends the unit with onError followed by onFinished, and no
                // preparation is attempted.
                if (ads.isEmpty()) {
                    notifyInitFailed("No valid ads where available to serve")
                    return
                }
                adQueue.addAll(ads)
            }


            prepareNextAd()
        } else {
            notifyInitFailed("Init Failed due to invalid response or no content")
        }
    }

    @VisibleForTesting
    fun onAdPrepared(adContainer: AdContainer) {
        // An ad without a partner fill type is dropped without a callback, but the chain still
        // moves on.
        val fillType = adContainer.ad.partner?.fillType
        if (fillType != null) {
            notifyAdReady(adContainer)
        } else {
            Logger.debug(tag, "Fill type Invalid after ad prepared. ")
        }
        prepareNextAd()
    }

    fun startRequest(initRequestBuilder: InitRequest.Builder){
        activeRequest?.let {
            Logger.debug(tag, "Found active request.Cancelling $it")
            it.cancel()
        }
        // The retrying callback receives a 5000 timeout, a backoff of 32 and 3 retries, and wraps
        // this handler.
        val requestConfig = DefaultRequestPolicy
                .Builder()
                .timeout(5000)
                .backoff(32)
                .retryCount(3)

        activeRequest =
                initRequestBuilder
                        .callback(RetryingRequestCallback(requestConfig, this))
                        .build()
        // The timer is created before execute and only started after it. When adRequestTimeout is
        // 0, no timer is created and the start call does nothing.
        startTimeoutTimer()
        activeRequest?.execute()
        timeoutTimer?.start()
    }

    @VisibleForTesting
    fun onAdPreparationFailed(error: String) {
        // Moves to the next ad before logging, so one failed ad never stalls the queue.
        prepareNextAd()
        Logger.debug(tag, "Ad Prep Failed $error")
    }

    /**
     * Every failure path sends onError and then onFinished, so callers always receive a terminal
     * call.
     */
    private fun notifyInitFailed(error: String) {
        Logger.debug(tag, "init Failed $error")
        providerCallback.onError(unitConfig, error)
        providerCallback.onFinished(unitConfig)
    }

    @VisibleForTesting
    fun prepareNextAd() {
        if (adQueue.isEmpty()) {
            providerCallback.onFinished(unitConfig)
            return
        }
        // Skip ads that are not valid
        var ad: Ad? = adQueue.poll()
        // Polls past invalid ads. For example, with a queue of [invalid, valid], the loop polls
        // twice, stops on the valid ad and leaves the queue empty.
        while (ad != null) {
            if (ad.isValid) {
                break
            } else {
                ad =  adQueue.poll()
            }
        }
        // A null here means every remaining ad was invalid and the queue is drained.
        if (ad == null) {
            providerCallback.onFinished(unitConfig)
            return
        }
        Logger.debug(tag, "Preparing ad ${ad.id}")
        // A rejected id goes through onAdPreparationFailed, which tries the next ad.
        val campaignPath = try {
            resolveCampaignPath(ad.campaignId!!)
        } catch (e: IllegalArgumentException) {
            onAdPreparationFailed("Invalid campaign id for ad ${ad.id}")
            return
        }
        preparer.prepare(
            AdContainer(ad),
            campaignPath,
            ::onAdPrepared,
            ::onAdPreparationFailed
        )
    }

    private fun cancelTimer() {
        timeoutTimer?.cancel()
        timeoutTimer = null
    }

    private fun startTimeoutTimer() {
        val timeoutInSeconds = appConfig.adRequestTimeout
        // Zero disables the timeout.
        if (timeoutInSeconds == 0) return

        cancelTimer()
        // For example, 10 seconds gives 10000 ms, with a log tick every 1000 ms.
        val timeout = timeoutInSeconds * 1000L
        timeoutTimer = object : CountDownTimer(timeout, 1000) {

            // Cancels the pending request and sends an invalid signal. It then calls
            // onAdPreparationFailed, which runs prepareNextAd and reports onFinished if the queue
            // is empty.
            override fun onFinish() {
                Logger.warn(tag, "Ad Request timed out as per setting.Cancelling request for ${unitConfig.unitId}")
                activeRequest?.cancel()
                activeRequest = null

                val reason = "Request Timed out wrt pub config"
                SignalDispatcher(AdInvalidSignal(reason = reason)).send()
                onAdPreparationFailed(reason)
            }

            override fun onTick(millisUntilFinished: Long) {
                Logger.debug(tag, "network request timeout pending time $millisUntilFinished")
            }
        }
    }

    override fun reset() {
        adQueue.clear()
        this.bidResponse = null
    }

    @VisibleForTesting
    fun resolveCampaignPath(campaignId: String): String {
        // Accepts only a single path segment. It rejects ".", "..", any slash or backslash, and
        // any name that File would change. For example, "abc123" passes, while "a/b" throws
        // IllegalArgumentException, which prepareNextAd catches.
        require(
            campaignId != "." && campaignId != ".." &&
                !campaignId.contains('/') && !campaignId.contains('\\') &&
                !campaignId.contains(File.separatorChar) &&
                File(campaignId).name == campaignId
        ) { "Invalid campaign id" }
        // Resolves the id to an absolute path directly under the SDK storage base.
        return File(SDKHelper.INSTANCE.storageBasePath, campaignId).absolutePath
    }

    private fun notifyAdReady(adContainer: AdContainer) {
        providerCallback.onAdReady(unitConfig,adContainer)
    }
}
