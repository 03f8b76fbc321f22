/*
 * Loads images by URL through an in-memory LruCache and files under the app cache directory named
 * by the URL's hash. loadBitmap checks memory, then the file, downloading the file first when
 * fetch is set. AdClickRecorder also uses download for APK files. A file appears under its final
 * name only after a full transfer, because data goes to a .tmp file that is renamed at the end.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

	private static ImageLoader instance;
	/**
	 * With the default sizeOf each entry counts as one, so at most 8 bitmaps stay in memory,
	 * whatever their size.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8);

	private ImageLoader() {}

	public static synchronized ImageLoader getInstance() {
		if (instance == null)
			instance = new ImageLoader();
		return instance;
	}

	/**
	 * 内存或文件缓存里的图片；fetch 为 true 时缺少的图片会下载 (不要在主线程调用)
	 */
	public Bitmap loadBitmap(String url, boolean fetch) {
		if (url == null) return null;
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) return bitmap;
		Context context = AdConfigManager.getInstance().getContext();
		// Before AdConfigManager has a context, the JVM temp directory is used instead.
		File dir = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
		// The file name is the hex of String.hashCode, e.g. a hash of 255 gives "ff", so URLs with
		// equal hashes share one file.
		File file = new File(dir, "renlara_images/" + Integer.toHexString(url.hashCode()));
		if (!file.exists() && fetch) {
			download(url, file);
		}
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
			// Failed decodes are not cached in memory, so the next call tries the file again.
			if (bitmap != null) memoryCache.put(url, bitmap);
			else Log.w("ImageLoader", "decode failed: " + url);
		}
		return bitmap;
	}

	/** 下载到文件，成功返回 true */
	static boolean download(String url, File file) {
		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 returns false with nothing written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			// A false rename result is returned as a failed download.
			return tmp.renameTo(file);
		} catch (Exception e) {
			Log.w("ImageLoader", "download failed: " + url, e);
			// On any exception the partial .tmp file is removed.
			tmp.delete();
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
