// Stand-in for com.parse.ParseObject (Parse Android SDK). Not the real library.
// Answers: one row of a query result as the Parse REST API returns it: objectId, createdAt
// (ISO-8601 UTC) and the other fields (Date-typed fields decoded to java.util.Date).
package com.parse;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ParseObject {

    private final String className;
    private final Map<String, Object> data = new HashMap<>();
    private String objectId;
    private Date createdAt;

    public ParseObject(String className) {
        this.className = className;
    }

    static ParseObject fromJson(String className, JSONObject json) {
        ParseObject object = new ParseObject(className);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = decode(json.opt(key));
            if (key.equals("objectId")) {
                object.objectId = json.optString(key, null);
            } else if (key.equals("createdAt")) {
                object.createdAt = value instanceof Date ? (Date) value : parseDate(json.optString(key, null));
            } else if (!key.equals("updatedAt") && !key.equals("ACL")) {
                // updatedAt and ACL are dropped here, unlike the real ParseObject, which keeps
                // them for getUpdatedAt() and getACL().
                object.data.put(key, value);
            }
        }
        return object;
    }

    @Nullable
    public String getObjectId() {
        return objectId;
    }

    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    public boolean has(String key) {
        return data.containsKey(key);
    }

    @Nullable
    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static Object decode(Object value) {
        // Only Date objects are decoded in this stub; pointers, files and arrays stay raw
        // JSONObject or JSONArray, while the real SDK turns them into ParseObject, ParseFile and
        // List values.
        if (value instanceof JSONObject && "Date".equals(((JSONObject) value).optString("__type"))) {
            return parseDate(((JSONObject) value).optString("iso", null));
        }
        return value == JSONObject.NULL ? null : value;
    }

    static String formatDate(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
    }

    private static Date parseDate(String iso) {
        if (iso == null) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                return format(pattern).parse(iso);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    @Override
    public String toString() {
        return className + "(" + objectId + ", createdAt=" + createdAt + ", " + data + ")";
    }
}
