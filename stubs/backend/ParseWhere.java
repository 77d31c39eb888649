// Stand-in for a Parse server's query matching: evaluates the Parse-REST "where" JSON
// ({"field": value} and $gt/$gte/$lt/$lte/$ne/$in/$nin/$exists, Date operands) of the stand-in
// backend's /parse/classes/<Class> endpoint. Not the Parse server.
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
            if (expected.isObject() && !expected.has("__type")) {
                Iterator<Map.Entry<String, JsonNode>> ops = expected.fields();
                while (ops.hasNext()) {
                    Map.Entry<String, JsonNode> op = ops.next();
                    if (!operator(op.getKey(), actual, op.getValue())) {
                        return false;
                    }
                }
            } else if (actual == null || compare(actual, expected) != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean operator(String op, JsonNode actual, JsonNode operand) {
        switch (op) {
            case "$exists":
                return (actual != null && !actual.isNull()) == operand.asBoolean();
            case "$ne":
                return actual == null || compare(actual, operand) != 0;
            case "$in":
                for (JsonNode v : operand) {
                    if (actual != null && compare(actual, v) == 0) {
                        return true;
                    }
                }
                return false;
            case "$nin":
                for (JsonNode v : operand) {
                    if (actual != null && compare(actual, v) == 0) {
                        return false;
                    }
                }
                return true;
            default:
                break;
        }
        if (actual == null || actual.isNull()) {
            return false;
        }
        int c = compare(actual, operand);
        switch (op) {
            case "$gt":
                return c > 0;
            case "$gte":
                return c >= 0;
            case "$lt":
                return c < 0;
            case "$lte":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unsupported where operator " + op);
        }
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
