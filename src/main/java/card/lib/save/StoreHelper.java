/*
 * Wraps one private SharedPreferences file for string reads and writes. Each getInstance call
 * makes a new wrapper over the named file.
 */
package card.lib.save;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small values in the SharedPreferences file of the given name.
 */
public class StoreHelper {
	public static final String NAME = "card_store";
	public static final String PREFIX_KEY_CACHE = "cache_";

	private final SharedPreferences preferences;

	private StoreHelper(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public static StoreHelper getInstance(Context context, String name) {
		return new StoreHelper(context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// commit writes synchronously, so the value is on disk when the call returns.
		preferences.edit().putString(key, value).commit();
	}
}
