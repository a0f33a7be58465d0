/*
 * Reads and writes the app's default SharedPreferences through static helpers. Lists are stored as
 * letter strings produced by HexSerializer, and single values are dispatched on their runtime
 * type. Doubles have no SharedPreferences type, so putValue and getValue convert them through
 * their String form and must stay symmetric.
 */
package util2;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.briderio.blurimagevideo.BlurEditorApplication;

import java.io.IOException;
import java.util.ArrayList;

import app.blur.model.MediaItem;

public class PrefsStore {

    public static ArrayList<MediaItem> loadList(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlurEditorApplication.getInstance());
        try {
            // When the key is absent, the default is a serialized empty list, so a first load
            // yields an empty ArrayList; a stored empty string from saveList(key, null) still
            // deserializes to null.
            return (ArrayList<MediaItem>) HexSerializer.deserialize(prefs.getString(key, HexSerializer.serialize(new ArrayList<MediaItem>())));
        } catch (IOException | ClassNotFoundException e) {
            MediaHelper.logException(e);
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static Object getValue(String key, Object defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlurEditorApplication.getInstance());

        // The type of defValue, not the stored value, picks the getter; if the key holds another
        // type, the getter throws ClassCastException.
        if (defValue instanceof String) {
            return prefs.getString(key, defValue.toString());
        } else if (defValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Float) {
            return prefs.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            return prefs.getLong(key, (Long) defValue);
        }else if (defValue instanceof Double) {
            // For example, a stored "2.5" returns 2.5, while a missing or empty value returns
            // defValue unchanged.
            String value = prefs.getString(key, "");
            if (value.length() == 0) {
                return defValue;
            }
            return Double.parseDouble(value.trim());
        }
        // Any other default type, null included, yields an empty string.
        return "";
    }

    public static void saveList(String key, ArrayList list) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlurEditorApplication.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        try {
            // If serialization fails, the key is left untouched, but apply still commits the empty
            // edit.
            editor.putString(key, HexSerializer.serialize(list));
        } catch (IOException e) {
            MediaHelper.logException(e);
            e.printStackTrace();
        }
        editor.apply();
    }

    public static void putValue(String key, Object value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlurEditorApplication.getInstance());
        SharedPreferences.Editor editor = prefs.edit();

        // Only these six types are written; a value of any other type, or null, matches no branch
        // and nothing is stored.
        if (value instanceof String) {
            editor.putString(key, value.toString());
        } else if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value));
        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float) value));
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value));
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value));
        } else if (value instanceof Double) {
            // Stored as text so that getValue with a Double default can parse it back.
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
