/*
 * Builds one Retrofit lazily in a static field and returns that same object on every later call.
 */
package com.pridatec.android.sdk.network;

import android.content.Context;

import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;

import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitInstance {

    private static Retrofit retrofit;

    /**
     * Only the first caller's context is used to obtain the OkHttp client; contexts passed later
     * are ignored.
     */
    public static Retrofit getRetrofitInstance(Context context) {
        if (retrofit == null) {
            // Scalars comes first because Retrofit tries converters in order, so String results
            // are read as plain text while Gson handles the other types.
            retrofit = new Retrofit.Builder()
                    .client(Pridatec.getOkHttpClient(context))
                    .baseUrl(BuildConfig.API_BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
