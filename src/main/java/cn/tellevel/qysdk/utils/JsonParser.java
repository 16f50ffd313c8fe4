/*
 * Turns JSON text into org.json objects or arrays, logging parse errors and returning null instead
 * of throwing. The two converters are independent of each other. parseSampleJson shows how they
 * are meant to be used: it parses fixed literals through them and reads typed fields inside its
 * own JSONException handlers.
 */
package cn.tellevel.qysdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    // 将JSON字符串转换为JSONObject
    public static JSONObject stringToJsonObject(String jsonStr) {
        // Malformed text, such as a missing closing brace, is caught here, so callers must test
        // the result for null rather than catch JSONException.
        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            FLogUtils.getInstance().e( "JsonParser 解析JSONObject错误: " + e.getMessage());
            return null;
        }
    }

    // 将JSON字符串转换为JSONArray
    public static JSONArray stringToJsonArray(String jsonStr) {
        // Same contract as stringToJsonObject: text that is not a JSON array, such as an object
        // literal, yields null after logging.
        try {
            return new JSONArray(jsonStr);
        } catch (JSONException e) {
            FLogUtils.getInstance().e( "JsonParser 解析JSONArray错误: " + e.getMessage());
            return null;
        }
    }

    // 示例：读取JSON数据
    public static void parseSampleJson() {
        String sampleJsonObject = "{\"name\":\"张三\",\"age\":25,\"isStudent\":false}";
        JSONObject jsonObj = stringToJsonObject(sampleJsonObject);
        // The null check matches the converter's failure result, but the typed getters below still
        // throw if a key is missing or holds the wrong type.
        if (jsonObj != null) {
            try {
                String name = jsonObj.getString("name");
                int age = jsonObj.getInt("age");
                boolean isStudent = jsonObj.getBoolean("isStudent");
                FLogUtils.getInstance().d("JsonObject 姓名: " + name + ", 年龄: " + age + ", 学生: " + isStudent);
            } catch (JSONException e) {
                FLogUtils.getInstance().e( "JsonParser 读取JSONObject值错误: " + e.getMessage());
            }
        }

        String sampleJsonArray = "[{\"id\":1,\"value\":\"A\"},{\"id\":2,\"value\":\"B\"}]";
        JSONArray jsonArr = stringToJsonArray(sampleJsonArray);
        if (jsonArr != null) {
            // One handler wraps the whole loop, so an element lacking id or value stops the
            // logging of every element after it.
            try {
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject item = jsonArr.getJSONObject(i);
                    int id = item.getInt("id");
                    String value = item.getString("value");
                    FLogUtils.getInstance().d( "JsonArray 索引 " + i + ": ID=" + id + ", 值=" + value);
                }
            } catch (JSONException e) {
                FLogUtils.getInstance().e( "JsonParser 读取JSONArray值错误: " + e.getMessage());
            }
        }
    }
}
