/*
 * Lists the backend's bot endpoints for Retrofit, each path resolved against the base URL of the
 * Retrofit instance that creates the proxy. Every method returns an unexecuted Call that the
 * caller runs with execute or enqueue. Path parameters fill URL segments, Query parameters become
 * query-string pairs, and Header parameters send an api_token with that one request.
 */
package com.pridatec.android.sdk.network;

import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.FeedItem;
import com.pridatec.android.sdk.models.TrendingBotItem;

import retrofit2.Call;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BotService {

    @GET("bots/details/{token}")
    Call<Bot> getBot(@Path("token") String botToken);

    @GET("bots/config")
    Call<Bot> getConfig();

    /**
     * Declared as a raw String, so the response depends on ScalarsConverterFactory, which
     * RetrofitInstance registers before Gson.
     */
    @GET("bots/setup/encrypted")
    Call<String> getEncryptedConfig();

    @GET("bots/config/{name}")
    Call<Bot> getBotByName(@Path("name") String botName);

    @GET("bots/{user}")
    Call<List<Bot>> getBotsForUser(@Path("user") String userId);

    @DELETE("bots/{user}/{token}")
    Call<Boolean> deleteBotForUser(@Path("user") String userId,
            @Path("token") String botToken);

    /**
     * The API token is sent as the api_token header, so it never appears in the URL.
     */
    @GET("bots/trending")
    Call<TrendingBotItem[]> getTrendingBotsList(@Header("api_token") String apiToken);

    /**
     * Path values bind by name, not by argument order; log("u1", "open") requests
     * bots/log/open/u1.
     */
    @GET("bots/log/{action}/{user}")
    Call<Integer> log(@Path("user") String userId, @Path("action") String action);

    /**
     * Same as the two-argument log, with the message id added as a third segment:
     * bots/log/open/u1/m9.
     */
    @GET("bots/log/{action}/{user}/{id}")
    Call<Integer> log(@Path("user") String userId, @Path("action") String action, @Path("id") String messageId);

    /**
     * Returned unparsed; the caller reads and closes the ResponseBody.
     */
    @GET("conversations/{messageId}")
    Call<ResponseBody> getMessage(@Path("messageId") String messageId);

    @GET("explore")
    Call<List<Bot>> getBotsByQuery(@Query("q") String query);

    @GET("explore")
    Call<List<Bot>> getBotsByQueryLimit(@Query("q") String query, @Query("limit") int limit);

    /**
     * skip is the offset, so limit 20 and skip 40 ask for results 41 to 60.
     */
    @GET("explore")
    Call<List<Bot>> getBotsByQueryLimitOffset(@Query("q") String query, @Query("limit") int limit,
                                 @Query("skip") int skip);

    @GET("lookup")
    Call<List<Bot>> lookupBots(@Query("q") String query, @Query("limit") int limit,
                                                 @Query("skip") int skip);

    @GET("content/search")
    Call<List<FeedItem>> getBotContentByQuery(@Query("q") String query, @Query("limit") int limit,
                                                 @Query("skip") int skip, @Header("api_token") String apiToken);
}
