/*
 * Tests how CallbackWithRetry counts its retries, using a real OkHttp call that can only fail. The
 * anonymous subclass counts each onFailure. While getRetryCount is below 3 it hands the call back
 * to super.onFailure; otherwise it records the count and releases a latch. Four failures are
 * expected: the first attempt plus three retries, with getRetryCount at 3 when the subclass gives
 * up.
 */
package com.pridatec.android.sdk.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridatec.android.sdk.network.BotService;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * A failing call is sent again by CallbackWithRetry's onFailure, as Pridatec.preload uses it:
 * three retries, then the caller's own failure branch.
 */
public class CallbackWithRetryTest {

    @Test
    public void retriesThreeTimesThenGivesUp() throws Exception {
        // Binding to port 0 lets the OS pick a free port. Closing the socket at once leaves that
        // port with no listener.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // nothing listens on the port any more: every attempt fails to connect
        BotService service = new Retrofit.Builder()
                .client(new OkHttpClient())
                .baseUrl("http://127.0.0.1:" + port + "/v1/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(BotService.class);

        // The counters and the latch are atomic or thread-safe because the callbacks run on
        // OkHttp's dispatcher threads, not on the test thread. The value -1 shows that the give-up
        // branch never ran.
        AtomicInteger failures = new AtomicInteger();
        AtomicInteger retriesWhenGivenUp = new AtomicInteger(-1);
        CountDownLatch gaveUp = new CountDownLatch(1);

        service.getEncryptedConfig().enqueue(new CallbackWithRetry<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                failures.incrementAndGet();
                // Counts 0, 1 and 2 send the call again through super.onFailure. At count 3 the
                // subclass gives up, so failures reaches 4.
                if (getRetryCount() < 3) {
                    super.onFailure(call, t);
                } else {
                    retriesWhenGivenUp.set(getRetryCount());
                    gaveUp.countDown();
                }
            }

            // Never reached, since no server answers on the port.
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
            }
        });

        // await returns false if the give-up branch has not run within twenty seconds.
        assertTrue(gaveUp.await(20, TimeUnit.SECONDS));
        assertEquals(4, failures.get());
        assertEquals(3, retriesWhenGivenUp.get());
    }
}
