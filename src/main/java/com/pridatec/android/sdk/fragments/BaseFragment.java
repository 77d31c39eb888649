/*
 * Gives subclass fragments a Retrofit client and a BotService, built in onCreate from the SDK's
 * HTTP client and the build-configured base URL, with Gson conversion.
 */
package com.pridatec.android.sdk.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.network.BotService;

import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import java.util.Objects;

public class BaseFragment extends Fragment {

    public BotService botService;
    public Retrofit retrofit;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both are built only when null and before super.onCreate, so subclasses can use
        // botService once onCreate has run; getContext must be non-null, or requireNonNull throws.
        if(retrofit == null){

            retrofit = new Retrofit.Builder().client(Pridatec.getOkHttpClient(Objects.requireNonNull(getContext()).getApplicationContext()))
                    .baseUrl(com.pridatec.android.sdk.BuildConfig.API_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        if(botService == null){
            botService = retrofit.create(BotService.class);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
