/*
 * Sends the device's push token to the backend for the stored user. execute takes the shared
 * OkHttp client on first use, then, only when a user id is present, runs a POST on an IO thread to
 * an update URL built from that user id. The body carries the token and a "firebase" source, and
 * the API token goes in a header. The response text is kept in stream and logged, and a
 * token_refreshed analytics event is sent only when a response string came back.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;

import org.dizitart.no2.util.StringUtils;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import io.reactivex.rxjava3.core.Single;

public class PridatecTokenUpdateService {
  private static String TAG = PridatecTokenUpdateService.class.getSimpleName();

  /**
   * Set on the first execute and reused afterwards; post relies on it being set before it runs.
   */
  private OkHttpClient client;
  /**
   * Holds the latest response text, or null after a failure; it is written from the IO thread.
   */
  public String stream = null;
  private String deviceToken = null;

  public PridatecTokenUpdateService(String deviceToken) {
    super();
    this.deviceToken = deviceToken;
  }

  /**
   * Never throws. Any failure, or an error status, returns null, which execute() reports as an
   * error.
   */
  private String post(String url, String deviceToken, String token) {

    try {
      JSONObject postData = new JSONObject();
      postData.put("token", deviceToken);
      postData.put("source", "firebase");

      RequestBody body = RequestBody.create(Pridatec.JSON, postData.toString());

      Request request = new Request.Builder() // Note post, not get
              .url(url).post(body).addHeader("api_token", token).build();

      Response response = client.newCall(request).execute();

      // Non-2xx responses are closed here and reported as null.
      if (!response.isSuccessful()) {
        response.close();
        return null;
      }

      String ret_val = "";

      ResponseBody responseBody = response.body();

      // A successful response without a body yields an empty string, which still counts as success
      // downstream.
      if (responseBody != null) {
        ret_val = responseBody.string();
        LogUtils.d(TAG, "ret value:" + ret_val);
        responseBody.close();
      }

      return ret_val;

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void execute(final Context context) {

    if (client == null)
      client = Pridatec.getOkHttpClient(context);

    if (!StringUtils.isNullOrEmpty(Pridatec.getUserId())) {
      Single.fromCallable(() -> {

        // The user id is appended directly to the configured base URL.
        String url = BuildConfig.UPDATE_USER_TOKEN_URL +
                        Pridatec.getUserId();

        try {
          String token = Pridatec.getApiToken(context);
          stream = post(url, deviceToken, token);
        } catch (Exception e) {
          e.printStackTrace();
          stream = null;
        }

        // Returning null makes the Single fail, which routes control to the error callback below
        // instead of the analytics event.
        return stream;
      })

              .subscribeOn(Schedulers.io())
              .observeOn(Schedulers.io())
              .subscribe(response -> {
                // record firebase token refresh event
                FirebaseAnalyticsHelper.getInstance(context).sendEvent("token_refreshed");
                LogUtils.d(TAG, "postback payload from PridatecTokenUpdateService: " + response);

      }, throwable -> LogUtils.d(TAG, "error occurred while registering the device token..."));

    } else {
      LogUtils.d(TAG, "ignoring update request as no userId found on device");
    }

  }

}
