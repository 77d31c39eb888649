package com.pridatec.android.sdk.network;

import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.FeedItem;
import com.pridatec.android.sdk.models.TrendingBotItem;

import fg.b_2;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints; every path is relative to the base URL set in RetrofitInstance.
 */
public interface BotService {

    @GET("bots/details/{token}")
    b_2<Bot> getBot(@Path("token") String botToken);

    @GET("bots/config")
    b_2<Bot> getConfig();

    /**
     * The body comes back as a plain String, not parsed into a Bot.
     */
    @GET("bots/setup/encrypted")
    b_2<String> getEncryptedConfig();

    @GET("bots/config/{name}")
    b_2<Bot> getBotByName(@Path("name") String botName);

    @GET("bots/{user}")
    b_2<List<Bot>> getBotsForUser(@Path("user") String userId);

    @DELETE("bots/{user}/{token}")
    b_2<Boolean> deleteBotForUser(@Path("user") String userId,
            @Path("token") String botToken);

    /**
     * The api token goes in a request header, not the query string.
     */
    @GET("bots/trending")
    b_2<TrendingBotItem[]> getTrendingBotsList(@Header("api_token") String apiToken);

    /**
     * Path values bind by name, so the URL is action then user even though the arguments are user
     * then action.
     */
    @GET("bots/log/{action}/{user}")
    b_2<Integer> log(@Path("user") String userId, @Path("action") String action);

    /**
     * Same endpoint as above with the message id as an extra path segment.
     */
    @GET("bots/log/{action}/{user}/{id}")
    b_2<Integer> log(@Path("user") String userId, @Path("action") String action, @Path("id") String messageId);

    @GET("conversations/{messageId}")
    b_2<ResponseBody> getMessage(@Path("messageId") String messageId);

    @GET("explore")
    b_2<List<Bot>> getBotsByQuery(@Query("q") String query);

    /**
     * limit is an int, so it is always sent; passing 0 sends "limit=0".
     */
    @GET("explore")
    b_2<List<Bot>> getBotsByQueryLimit(@Query("q") String query, @Query("limit") int limit);

    /**
     * skip is the number of results to pass over, for paging together with limit.
     */
    @GET("explore")
    b_2<List<Bot>> getBotsByQueryLimitOffset(@Query("q") String query, @Query("limit") int limit,
                                 @Query("skip") int skip);

    @GET("lookup")
    b_2<List<Bot>> lookupBots(@Query("q") String query, @Query("limit") int limit,
                                                 @Query("skip") int skip);

    @GET("content/search")
    b_2<List<FeedItem>> getBotContentByQuery(@Query("q") String query, @Query("limit") int limit,
                                                 @Query("skip") int skip, @Header("api_token") String apiToken);
}
