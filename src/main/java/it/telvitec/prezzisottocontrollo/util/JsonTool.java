package it.telvitec.prezzisottocontrollo.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getter returns the default when the key is absent, maps to JSON null, or holds a value of
 * the wrong type, and never throws JSONException. The object passed in must not be null.
 */
public class JsonTool {

    private static final int NULL_INT = 0;
    private static final double NULL_DOUBLE = 0;

    public static String parseString(JSONObject json_object, String json_key)
    {
        return parseString(json_object, json_key, null);
    }

    public static String parseString(JSONObject json_object, String json_key, String default_value)
    {
        String value = default_value;

        try {
            // isNull is true both for a missing key and for JSONObject.NULL, so both cases keep
            // the default.
            if(!json_object.isNull(json_key)) {
                value = json_object.getString(json_key);
            }
        } catch (JSONException e) {}

        return value;
    }

    public static boolean parseBoolean(JSONObject json_object, String json_key)
    {
            return parseBoolean(json_object, json_key, false);
    }

    public static boolean parseBoolean(JSONObject json_object, String json_key, boolean default_value)
    {
        boolean value = default_value;

        try {
            if(!json_object.isNull(json_key)) {
                value = json_object.getBoolean(json_key);
            }
        } catch (JSONException e) {}

        return value;
    }

    public static Double parseDouble(JSONObject json_object, String json_key)
    {
        return parseDouble(json_object, json_key, NULL_DOUBLE);
    }

    /**
     * The return type is a boxed Double, but it is never null because the default is a primitive.
     */
    public static Double parseDouble(JSONObject json_object, String json_key, double default_value)
    {
        Double value = default_value;

        try {
            if(!json_object.isNull(json_key)) {
                value = json_object.getDouble(json_key);
            }
        } catch (JSONException e) {}

        return value;
    }

    public static int parseInt(JSONObject json_object, String json_key)
    {
            return parseInt(json_object, json_key, NULL_INT);
    }

    public static int parseInt(JSONObject json_object, String json_key, int default_value)
    {
        int value = default_value;

        try {
            if(!json_object.isNull(json_key)) {
                value = json_object.getInt(json_key);
            }
        } catch (JSONException e) {}

        return value;
    }

    public static long parseTimestamp(JSONObject json_object, String json_key)
    {
        return parseTimestamp(json_object, json_key, NULL_INT);
    }

    // Seconds to milliseconds: 1500 becomes 1500000 ms
    public static long parseTimestamp(JSONObject json_object, String json_key, int default_value)
    {
        long value = default_value;

        try {
            if(!json_object.isNull(json_key)) {
                // The multiplication is done in long, so values that fit in an int cannot overflow
                // here.
                value = json_object.getLong(json_key) * 1000;
            }
        } catch (JSONException e) {
            value = default_value;
        }

        return value;
    }

    public static JSONObject parseJsonObject(JSONObject json_object, String json_key)
    {
        return parseJsonObject(json_object, json_key, null);
    }

    public static JSONObject parseJsonObject(JSONObject json_object, String json_key, JSONObject default_value)
    {
        JSONObject value = default_value;

        try {
            if(!json_object.isNull(json_key)) {
                value = json_object.getJSONObject(json_key);
            }
        } catch (JSONException e) {}

        return value;
    }

    /**
     * There is no default overload: this returns null when the key is absent, null or not an
     * array.
     */
    public static JSONArray parseArray(JSONObject json_object, String json_key)
    {
        JSONArray our_json_array = null;

        try {
            if(!json_object.isNull(json_key)) {
                our_json_array = json_object.getJSONArray(json_key);
            }
        } catch (JSONException e) {}

        return our_json_array;
    }

    public static Object parseObject(JSONObject json_object, String json_key)
    {
        return parseObject(json_object, json_key, null);
    }

    public static Object parseObject(JSONObject json_object, String json_key, Object default_value)
    {
        Object value = default_value;

        try {
            if(!json_object.isNull(json_key)) {
                // This returns the raw stored value, whatever its type.
                value = json_object.get(json_key);
            }
        } catch (JSONException e) {}

        return value;
    }
}
