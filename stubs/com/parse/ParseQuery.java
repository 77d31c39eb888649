// Stand-in for com.parse.ParseQuery (Parse Android SDK). Not the real library.
// Answers: a small real client of the Parse REST API. find() and countInBackground() send
// GET {server}classes/<Class>?where=<json>&order=-createdAt&limit=N&keys=a,b (count: &count=1&limit=0)
// with header X-Parse-Application-Id over the OkHttp client given to Parse.initialize, and read
// {"results":[{"objectId","createdAt",...}],"count":n}. Dates in constraints go as
// {"__type":"Date","iso":"<ISO-8601 UTC>"}. countInBackground works on a background thread and
// calls back on the main thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ParseQuery<T extends ParseObject> {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "parse-query");
        t.setDaemon(true);
        return t;
    });

    private final String className;
    private final Map<String, Object> where = new LinkedHashMap<>();
    private final List<String> order = new ArrayList<>();
    private int limit = -1;
    private List<String> selectedKeys;

    public ParseQuery(@NonNull String className) {
        this.className = className;
    }

    @NonNull
    public static <T extends ParseObject> ParseQuery<T> getQuery(@NonNull String className) {
        return new ParseQuery<>(className);
    }

    @NonNull
    public ParseQuery<T> addDescendingOrder(@NonNull String key) {
        order.add("-" + key);
        return this;
    }

    @NonNull
    public ParseQuery<T> whereEqualTo(@NonNull String key, Object value) {
        where.put(key, encode(value));
        return this;
    }

    @NonNull
    public ParseQuery<T> whereGreaterThanOrEqualTo(@NonNull String key, Object value) {
        Object existing = where.get(key);
        JSONObject condition = existing instanceof JSONObject && !((JSONObject) existing).has("__type")
                ? (JSONObject) existing : new JSONObject();
        try {
            condition.put("$gte", encode(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        where.put(key, condition);
        return this;
    }

    @NonNull
    public ParseQuery<T> setLimit(int newLimit) {
        this.limit = newLimit;
        return this;
    }

    @NonNull
    public ParseQuery<T> selectKeys(@NonNull Collection<String> keys) {
        this.selectedKeys = new ArrayList<>(keys);
        return this;
    }

    @NonNull
    public List<T> find() throws ParseException {
        JSONObject answer = get(false);
        JSONArray results = answer.optJSONArray("results");
        List<T> list = new ArrayList<>();
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject row = results.optJSONObject(i);
                if (row != null) {
                    @SuppressWarnings("unchecked")
                    T object = (T) ParseObject.fromJson(className, row);
                    list.add(object);
                }
            }
        }
        return list;
    }

    public int count() throws ParseException {
        JSONObject answer = get(true);
        if (!answer.has("count")) {
            throw new ParseException(ParseException.INVALID_JSON, "count missing from the answer");
        }
        return answer.optInt("count");
    }

    public void countInBackground(final CountCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        BACKGROUND.execute(() -> {
            int n = -1;
            ParseException error = null;
            try {
                n = count();
            } catch (ParseException e) {
                error = e;
            } catch (RuntimeException e) {
                error = new ParseException(e);
            }
            final int count = n;
            final ParseException failure = error;
            if (callback != null) {
                main.post(() -> callback.done(count, failure));
            }
        });
    }

    private JSONObject get(boolean countOnly) throws ParseException {
        Parse.Configuration config;
        try {
            config = Parse.getConfiguration();
        } catch (IllegalStateException e) {
            throw new ParseException(ParseException.OTHER_CAUSE, e.getMessage(), e);
        }
        HttpUrl base = HttpUrl.parse(config.server + "classes/" + className);
        if (base == null) {
            throw new ParseException(ParseException.CONNECTION_FAILED, "invalid server URL: " + config.server);
        }
        HttpUrl.Builder url = base.newBuilder();
        if (!where.isEmpty()) {
            url.addQueryParameter("where", new JSONObject(where).toString());
        }
        if (!order.isEmpty()) {
            url.addQueryParameter("order", String.join(",", order));
        }
        if (countOnly) {
            url.addQueryParameter("count", "1");
            url.addQueryParameter("limit", "0");
        } else {
            if (limit >= 0) {
                url.addQueryParameter("limit", String.valueOf(limit));
            }
            if (selectedKeys != null) {
                url.addQueryParameter("keys", String.join(",", selectedKeys));
            }
        }
        // Only the application id header is sent here; the real SDK also sends the client key,
        // session token and installation id headers when it has them.
        Request request = new Request.Builder()
                .url(url.build())
                .header("X-Parse-Application-Id", config.applicationId)
                .get()
                .build();
        try (Response response = config.client.newCall(request).execute()) {
            ResponseBody body = response.body();
            String text = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                int code = ParseException.OTHER_CAUSE;
                String message = "HTTP " + response.code();
                try {
                    JSONObject error = new JSONObject(text);
                    code = error.optInt("code", code);
                    message = error.optString("error", message);
                } catch (JSONException ignored) {
                    // not a Parse error body
                }
                throw new ParseException(code, message);
            }
            return new JSONObject(text);
        } catch (IOException e) {
            throw new ParseException(ParseException.CONNECTION_FAILED, "i/o failure: " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new ParseException(ParseException.INVALID_JSON, "bad answer: " + e.getMessage(), e);
        }
    }

    private static Object encode(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Date) {
            try {
                return new JSONObject().put("__type", "Date").put("iso", ParseObject.formatDate((Date) value));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Any other value, such as a ParseObject, goes as its String.valueOf text in this stub,
        // while the real ParseQuery sends a ParseObject as a pointer.
        return String.valueOf(value);
    }
}
