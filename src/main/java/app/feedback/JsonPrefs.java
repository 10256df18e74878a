/*
 * Reads JSON-encoded lists and maps from SharedPreferences and turns objects into JSON, all
 * through one shared Gson instance.
 */
package app.feedback;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class JsonPrefs {

	public static Gson gson = new Gson();


	/**
	 * type must be the full generic type, such as new TypeToken<List<Foo>>(){}.getType(), because
	 * erasure hides T. A missing key makes Gson return null, and a parse error is printed and also
	 * returns null.
	 */
	public static <T> List<T> getList(SharedPreferences prefs, String key, Type type) {
		try {
			String json = prefs.getString(key,null);
			List<T> del = null;

			try {
				del = gson.fromJson(json, type);

			} catch (Exception e) {

				e.printStackTrace();
			}
			return del;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}


	public static <T, U> Map<T, U> getMap(SharedPreferences prefs, String key, Type type) {
		try {
			String json = prefs.getString(key,null);
			Map<T, U> del = null;

			try {
				del = gson.fromJson(json, type);

			} catch (Exception e) {

				e.printStackTrace();
			}
			return del;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Uses the runtime class, so subclass fields are written; null becomes the JSON text null, and
	 * an IOException is rethrown unchecked as JsonIOException.
	 */
	public static <T> String toJson(T data) {
		StringWriter writer = new StringWriter();
		try {
			if (data == null) {
				gson.toJson(JsonNull.INSTANCE, gson.newJsonWriter(writer));
			} else {
				gson.toJson(data, data.getClass(), gson.newJsonWriter(writer));
			}
		} catch (IOException e) {
			throw new JsonIOException(e);
		}
		return writer.toString();
	}
}
