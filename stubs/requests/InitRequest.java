// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): the init (bid) request of one ad unit. It really POSTs {"app_id","unit_id"} to the ad
// server, here the stand-in backend's "<base>ads/init" (base: system property "greedygame.api.base",
// else "pridatec.api.base"), and answers its callback on the main thread: 2xx with a body ->
// onSuccess(code, BidResponse); 204 or an empty body -> onSuccess(code, null); other codes,
// unreadable JSON or no answer (code -1) -> onFailure.
package requests;

import android.os.Handler;
import android.os.Looper;

import ads.RequestCallback;

import com.greedygame.core.AppConfig;
import com.greedygame.core.models.core.BidModel;
import com.greedygame.core.network.model.responses.Ad;
import com.greedygame.core.network.model.responses.BidResponse;
import com.greedygame.core.network.model.responses.Partner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import responses.ApiResponse;

import units.UnitConfig;

public final class InitRequest implements Request<BidModel, BidResponse> {

    private final BidModel model;
    private final RequestCallback<BidModel, BidResponse> callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    private InitRequest(BidModel model, RequestCallback<BidModel, BidResponse> callback) {
        this.model = model;
        this.callback = callback;
    }

    private static String endpoint() {
        String base = System.getProperty("greedygame.api.base",
                System.getProperty("pridatec.api.base", "https://sdk-api.example/v1/"));
        return (base.endsWith("/") ? base : base + "/") + "ads/init";
    }

    @Override
    public void execute() {
        new Thread(() -> {
            int code = -1;
            String text = null;
            Throwable error = null;
            try {
                JSONObject body = new JSONObject();
                body.put("app_id", model.getAppId());
                body.put("unit_id", model.getUnitId());
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                text = in == null ? "" : read(in);
                connection.disconnect();
            } catch (Throwable t) {
                error = t;
            }
            deliver(code, text, error);
        }, "gg-init-request").start();
    }

    private void deliver(int code, String text, Throwable error) {
        main.post(() -> {
            if (cancelled) {
                return;
            }
            if (error != null) {
                callback.onFailure(this, new ApiResponse<>(code, text), error);
            } else if (code < 200 || code > 299) {
                callback.onFailure(this, new ApiResponse<>(code, text), new IOException("HTTP " + code));
            } else if (code == 204 || text == null || text.trim().isEmpty()) {
                callback.onSuccess(this, new ApiResponse<>(code, null));
            } else {
                BidResponse response;
                try {
                    response = parse(text);
                } catch (Exception e) {
                    callback.onFailure(this, new ApiResponse<>(code, text), e);
                    return;
                }
                callback.onSuccess(this, new ApiResponse<>(code, response));
            }
        });
    }

    private static BidResponse parse(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        if (!json.has("ads") || json.isNull("ads")) {
            return new BidResponse(null);
        }
        JSONArray array = json.getJSONArray("ads");
        List<Ad> ads = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject ad = array.getJSONObject(i);
            JSONObject partner = ad.optJSONObject("partner");
            ads.add(new Ad(ad.optString("id", ""),
                    ad.has("campaign_id") ? ad.getString("campaign_id") : null,
                    partner == null ? null : new Partner(
                            partner.has("fill_type") ? partner.getString("fill_type") : null)));
        }
        return new BidResponse(ads);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String toString() {
        return "InitRequest[" + model.getUnitId() + "]";
    }

    public static final class Builder {
        private final AppConfig appConfig;
        private final UnitConfig unitConfig;
        private RequestCallback<BidModel, BidResponse> callback;

        public Builder(AppConfig appConfig, UnitConfig unitConfig) {
            this.appConfig = appConfig;
            this.unitConfig = unitConfig;
        }

        public Builder callback(RequestCallback<BidModel, BidResponse> callback) {
            this.callback = callback;
            return this;
        }

        public InitRequest build() {
            return new InitRequest(new BidModel(appConfig.getAppId(), unitConfig.getUnitId()), callback);
        }
    }
}
