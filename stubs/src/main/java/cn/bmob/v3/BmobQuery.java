/*
 * Stand-in for the Bmob cloud database SDK (cn.bmob.v3): getObject reads the object from the
 * table <stub.root>/bmob/<ClassName>.json (objects keyed by objectId), fills the fields of the
 * class by name and answers on the main thread, as the cloud call would.
 */
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import cn.bmob.v3.listener.GetListener;

public class BmobQuery<T> {

	public void getObject(Context context, final String objectId, final GetListener<T> listener) {
		T object = null;
		int code = 101;
		String msg = "object not found for objectId " + objectId;
		try {
			if (Bmob.appKey == null) {
				code = 9002;
				msg = "Bmob is not initialized";
			} else {
				Class<?> cls = (Class<?>) ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
				File table = new File(System.getProperty("stub.root", "stubs"), "bmob/" + cls.getSimpleName() + ".json");
				JSONObject row = new JSONObject(new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8)).optJSONObject(objectId);
				if (row != null) {
					object = fill(cls, row);
				}
			}
		} catch (Exception e) {
			code = 9015;
			msg = e.toString();
		}
		Log.i("BmobQuery", "getObject " + objectId + (object != null ? " found" : " failed: " + msg));
		final T found = object;
		final int failCode = code;
		final String failMsg = msg;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (found != null) listener.onSuccess(found);
				else listener.onFailure(failCode, failMsg);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private T fill(Class<?> cls, JSONObject row) throws Exception {
		Object object = cls.getDeclaredConstructor().newInstance();
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			String key = keys.next();
			for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(key);
					f.setAccessible(true);
					Class<?> t = f.getType();
					if (t == boolean.class || t == Boolean.class) f.set(object, row.getBoolean(key));
					else if (t == int.class || t == Integer.class) f.set(object, row.getInt(key));
					else if (t == long.class || t == Long.class) f.set(object, row.getLong(key));
					else if (t == double.class || t == Double.class) f.set(object, row.getDouble(key));
					else f.set(object, row.getString(key));
					break;
				} catch (NoSuchFieldException e) {
				}
			}
		}
		return (T) object;
	}
}
