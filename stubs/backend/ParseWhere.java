// Stand-in for a Parse server's query matching: evaluates the Parse-REST "where" JSON
// ({"field": value} and $gte, Date operands) of the stand-in backend's /parse/classes/<Class>
// endpoint. Not the Parse server.
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Iterator;
import java.util.Map;

final class ParseWhere {

    private ParseWhere() {
    }

    static boolean matches(JsonNode row, JsonNode where) {
        Iterator<Map.Entry<String, JsonNode>> fields = where.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> condition = fields.next();
            JsonNode actual = row.get(condition.getKey());
            JsonNode expected = condition.getValue();
            // Only $gte is understood here; any other operator object, such as $lt, $ne or $in,
            // falls through to the plain comparison below. The Parse server applies those
            // operators, and it also matches an array field that contains the value.
            if (expected.has("$gte")) {
                if (actual == null || compare(actual, expected.get("$gte")) < 0) {
                    return false;
                }
            } else if (actual == null || compare(actual, expected) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Orders numbers, booleans, dates (ISO text or {"__type":"Date","iso"}) and text. */
    static int compare(JsonNode a, JsonNode b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Long da = dateOf(a);
        Long db = dateOf(b);
        if (da != null && db != null) {
            return Long.compare(da, db);
        }
        if (a.isNumber() && b.isNumber()) {
            return Double.compare(a.asDouble(), b.asDouble());
        }
        if (a.isBoolean() || b.isBoolean()) {
            return Boolean.compare(a.asBoolean(), b.asBoolean());
        }
        return a.asText().compareTo(b.asText());
    }

    private static Long dateOf(JsonNode node) {
        String iso = null;
        if (node.isObject() && "Date".equals(node.path("__type").asText())) {
            iso = node.path("iso").asText();
        } else if (node.isTextual() && node.asText().matches("\\d{4}-\\d{2}-\\d{2}T.*Z")) {
            iso = node.asText();
        }
        if (iso == null) {
            return null;
        }
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception e) {
            return null;
        }
    }
}
