package com.pridatec.android.sdk.helpers;

import com.pridatec.android.sdk.Pridatec;

import org.joda.time.DateTime;

public class AdUtils {

    public static final int POST_SYNC_DELAY_MS = 650;
    public static final int MIN_BANNER_REFRESH_INTERVAL_SEC = 60;

    /**
     *  should show ad now ?
     *  @param adId - unique ad id
     *  @param sinceInMinutes - in minutes
     */
    public static boolean shouldShowAd(String adId, int sinceInMinutes) {

        final DateTime lastRequested = Pridatec.getLastAdRequestDate(adId);

        final boolean needToShowAdForFirstTime = lastRequested == null;

        // An ad that has never been requested is due now. Otherwise it is due once sinceInMinutes
        // have passed since the last request: last request at 10:00 with 30 is due only after
        // 10:30.
        return (!needToShowAdForFirstTime)? lastRequested.plusMinutes(sinceInMinutes).isBeforeNow() : needToShowAdForFirstTime;
    }

    /**
     *  should show ad now ?
     *  @param adId - unique ad id
     *  @param sinceInSeconds - in seconds
     */
    public static boolean shouldShowAdInSeconds(String adId, int sinceInSeconds) {

        final DateTime lastRequested = Pridatec.getLastAdRequestDate(adId);

        final boolean needToShowAdForFirstTime = lastRequested == null;

        // This works like shouldShowAd but counts in seconds: last request at 10:00:00 with 45 is
        // due after 10:00:45.
        return (!needToShowAdForFirstTime)? lastRequested.plusSeconds(sinceInSeconds).isBeforeNow() : needToShowAdForFirstTime;
    }
}
