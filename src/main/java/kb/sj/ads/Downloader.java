package kb.sj.ads;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	static final String TAG = Downloader.class.getName(); 
	static int BUFFER_SIZE = 1024 * 16;
	
	public static void downloadAsync(String name , String appFilePath, String cachePath, DownloadCallback l) {
		Runnable r = new DownloadTask(name, appFilePath, cachePath, l);
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * 获取远程文件大小.
	 * @param filePath
	 * @return
	 */
	static int getContentLength(String filePath) {
		HttpURLConnection conn = null;
		try {
			URL apkUrl = new URL(filePath);
			conn = (HttpURLConnection)apkUrl.openConnection();
			conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            
            int code = conn.getResponseCode();
            if (code == 200 || code == 206) {
            	
            	return conn.getContentLength();
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return 0;
	}

	/**
	 * 预先分配文件大小.
	 * @param path
	 * @param length
	 */
	static void preallocateFile(String path, long length) {
		try {
			File file = new File(path);
			File filePath = file.getParentFile();
			
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			RandomAccessFile randomAccess = new RandomAccessFile(file, "rwd");
			try {
				randomAccess.setLength(length);
			} finally {
				randomAccess.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
