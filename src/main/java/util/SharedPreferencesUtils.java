/*
 * Reads and writes single typed values in one private SharedPreferences file, picking the matching
 * getter or putter from the runtime class of the supplied default or value. getParam and setParam
 * open the same file, so a value stored by setParam is read back by getParam when the default
 * passed has the same type. The public string constants are key names for this store.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @work 类似字典的键值存储数据
 */
public class SharedPreferencesUtils {

    /**
     * Both methods open this file name, so changing it makes previously saved values unreachable
     * through these methods.
     */
    private static final String FILE_NAME = "SHAREFILE";
    public final static String APPID="APPID";
    public final static String RECEIVE_NAME="RECEIVE_NAME";
    public final static String ACTIVITY_NAME="ACTIVITY_NAME";
    public final static String RANDOM="RANDOM";

    /**
     * get param
     *
     * @param key          key
     * @param defaultValue default
     * @return stored value, or the default if absent; null for unsupported types
     */
    public static Object getParam(Context context, String key, Object defaultValue) {
        // The branch is chosen from the default's simple class name, so the default must be
        // non-null and boxed; for example passing 0L selects getLong, and SharedPreferences throws
        // ClassCastException if that key holds another type.
        String type = defaultValue.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defaultValue);
        }
        if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defaultValue);
        }
        if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        }
        if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defaultValue);
        }
        if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defaultValue);
        }
        // Any other default type, such as Double or a Set, falls through to null without reading
        // the file.
        return null;
    }

    /**
     * set param
     *
     * @param key   key
     * @param value value
     */
    public static void setParam(Context context, String key, Object value) {
        // The value must be non-null; a value of an unsupported type matches no branch, so nothing
        // is put but commit still runs.
        String type = value.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) value);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) value);
        }

        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }
}
