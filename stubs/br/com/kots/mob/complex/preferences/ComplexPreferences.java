/*
 * Stand-in for ComplexPreferences (br.com.kots.mob, a small single-file library not on Maven Central):
 * objects stored as JSON strings in one SharedPreferences file. getObject/putObject use Gson restricted to
 * @Expose fields; getJsonObject/putJsonObject use plain Gson.
 */
package br.com.kots.mob.complex.preferences;

import java.lang.reflect.Type;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ComplexPreferences {

	private static ComplexPreferences sInstance;

	private static final Gson EXPOSED = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	private static final Gson PLAIN = new Gson();

	private final SharedPreferences preferences;
	private final SharedPreferences.Editor editor;

	private ComplexPreferences(Context context, String name, int mode) {
		preferences = context.getSharedPreferences(name, mode);
		editor = preferences.edit();
	}

	public static void initWithContext(Context context, String name, int mode) {
		sInstance = new ComplexPreferences(context, name, mode);
	}

	public static ComplexPreferences getInstance() {
		return sInstance;
	}

	public void putObject(String key, Object object) {
		if (object == null) {
			editor.remove(key);
		} else {
			editor.putString(key, EXPOSED.toJson(object));
		}
	}

	public void putObject(String key, Object object, Type type) {
		if (object == null) {
			editor.remove(key);
		} else {
			editor.putString(key, EXPOSED.toJson(object, type));
		}
	}

	public <T> T getObject(String key, Class<T> cls) {
		String json = preferences.getString(key, null);
		return json == null ? null : EXPOSED.fromJson(json, cls);
	}

	public <T> T getObject(String key, Type type) {
		String json = preferences.getString(key, null);
		return json == null ? null : EXPOSED.<T>fromJson(json, type);
	}

	public void putJsonObject(String key, Object object, Class<?> cls) {
		if (object == null) {
			editor.remove(key);
		} else {
			editor.putString(key, PLAIN.toJson(object, cls));
		}
	}

	public <T> T getJsonObject(String key, Class<T> cls) {
		String json = preferences.getString(key, null);
		return json == null ? null : PLAIN.fromJson(json, cls);
	}

	public void removeObject(String key) {
		editor.remove(key);
	}

	public void commit() {
		editor.commit();
	}
}
