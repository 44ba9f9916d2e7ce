/*
 * Reads ANDROID_ID through the static context, which must be set before generateID is called. When
 * that is empty, it falls back to a UUID stored under device_id in the card_store preferences.
 */
package card.lib.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import card.lib.save.StoreHelper;

/**
 * This device's id: its ANDROID_ID, or, where the device gives none, a random id made once and
 * kept, so every call gives the same id.
 */
public class DeviceIDHelper {
	private static final String KEY_DEVICE_ID = "device_id";

	public static Context context;

	public static String generateID() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		StoreHelper store = StoreHelper.getInstance(context, StoreHelper.NAME);
		id = store.getString(KEY_DEVICE_ID, "");
		// Only the first fallback call makes and saves a UUID; later calls read the saved one
		// back.
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			store.putString(KEY_DEVICE_ID, id);
		}
		return id;
	}
}
