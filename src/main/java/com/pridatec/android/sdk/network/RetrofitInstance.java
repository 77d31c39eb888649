package com.pridatec.android.sdk.network;

import android.content.Context;

import com.pridatec.android.sdk.Pridatec;

import fg.s_2;

import gg.a_2;

import hg.k_2;

public class RetrofitInstance {

    private static s_2 retrofit;

    /**
     * Built once and shared; the context is only used on the first call, and later calls return
     * the cached instance.
     */
    public static s_2 getRetrofitInstance(Context context) {
        if (retrofit == null) {
            retrofit = new s_2.b_2()
                    .g(Pridatec.getOkHttpClient(context))
                    .b("https://api.chatbots.example/v1/")
                    .a(k_2.f())
                    .a(a_2.f())
                    .d();
        }
        return retrofit;
    }
}
