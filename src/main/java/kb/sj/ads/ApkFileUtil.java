/*
 * Manages ad APK files on external storage: it builds per-app paths under a "w" folder, checks,
 * renames and deletes files, validates archives through the package manager and starts
 * installation. installAdIfNeeded is the top-level path. It looks up the downloaded file and
 * compares its version name with the ad's. On a mismatch it removes the ad and the file; otherwise
 * it hands the file to installApk, which validates it before installing. The install is reported
 * only when installApk started one. Each path for an ad's file goes through pathInAdDirectory.
 */
package kb.sj.ads;

import com.p201601.util.StringUtil;
import com.p201601.util.AndroidUtil;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import kb.sj.model.AdInfo;
import kb.sj.config.AdConfig;

/**
 * APK文件操作类.
 */
public class ApkFileUtil {

	private static final String TAG = ApkFileUtil.class.getCanonicalName();

	public static String getAdDirectory(){
		// The folder name depends on whether an app key is set: app id 5 gives "i5" without a key
		// and "i_5" with one. The returned path ends with a separator so file names can be
		// appended directly.
		String dirName = StringUtil.isEmpty(AdConfig.getAppKey()) ? "i" + AdConfig.getAppId() : "i_" + AdConfig.getAppId();
		return Environment.getExternalStorageDirectory().getAbsolutePath() +
				File.separator + "w" + File.separator + dirName + File.separator;
	}
	
	public static String getTempFilePath(int adId, String url){
		// The temporary name is the APK name plus a ".b" suffix, so for url "x" the two files are
		// "a_x.b" and "a_x".
		String fileName = "a_" + url + ".b";
		return pathInAdDirectory(fileName);
	}
	
	public static String getApkFilePath(int adId, String url){
		String fileName = "a_" + url;
		return pathInAdDirectory(fileName);
	}

	private static String pathInAdDirectory(String fileName) {
		String dir = getAdDirectory();
		String path = dir + fileName;
		try {
			// Appending the separator to the canonical base keeps a sibling such as ".../i_51"
			// from passing a prefix check against ".../i_5". A name containing ".." that resolves
			// outside the directory is rejected.
			String base = new File(dir).getCanonicalPath() + File.separator;
			if (!new File(path).getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException("path outside ad directory: " + fileName);
			}
		} catch (IOException e) {
			// Canonicalization failures also become unchecked exceptions, so hasApkFile and
			// hasTempFile throw rather than return false for such names.
			throw new IllegalArgumentException("invalid file name: " + fileName, e);
		}
		return path;
	}
	
	public static boolean hasApkFile(int adId, String url){
		String path = getApkFilePath(adId, url);
		return new File(path).exists();
	}
	
	public static boolean hasTempFile(int adId, String url){
		String path = getTempFilePath(adId, url);
		return new File(path).exists();
	}
	
	public static boolean hasPath(String path){
		if(!StringUtil.isEmpty(path))
			return new File(path).exists();
		return false;
	}
	
	
	public static void deleteFile(String path){
		try {
			File file = new File(path);
			// The result of delete is ignored, and errors are only printed.
			if(file.exists())
				file.delete();
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	public static boolean renameFile(String oldPath, String newPath){
		File file = new File(oldPath);
		if(file.exists()){
			// Returns false both when the source is missing and when renameTo fails.
			return file.renameTo(new File(newPath));
		}
			
		return false;
	}
	
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException e) {}
	}
	
	public static boolean fileExists(String path) {
		return StringUtil.isEmpty(path) ? false : new File(path).exists();
	}
	
	/**
	 * 删除文件、或者递归删除文件夹。
	 * @param file
	 */
	public static boolean deleteRecursively(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				return file.delete();
			} else if (file.isDirectory()) {
				// Children are removed first because a directory must be empty to delete.
				// listFiles returns null on an I/O error, and child failures surface only through
				// the final delete returning false.
				File[] files = file.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						deleteRecursively(files[i]);
					}
				}
			}
			return file.delete();
		}
		// A missing file counts as already deleted.
		return true;
	}
	
	/**
	 * 安装APK.
	 * @return 返回：true表示已调起安装，false表示安装文件不存在或无效.
	 */
	public static boolean installApk(Context ctx, String apkPath, int adId) {
		boolean installStarted = false;
		// Bad arguments are rejected before storage is touched, and no ad record is removed.
		if (StringUtil.isEmpty(apkPath) || adId <= 0) {
			Logger.logWarning(TAG, "install file path and appid is invalid !!!");
			return installStarted;
		}
		Logger.logInfo(TAG, "check install apk file path is: " + apkPath);

		if (fileExists(apkPath)) {
			if (isApkValid(ctx, apkPath)) {
				AndroidUtil.installApk(ctx, apkPath);
				installStarted = true;
			} else {//apk is unvalidate
				Logger.logWarning(TAG,
						"apk file cannot install maybe the download problem");
				// An unparsable archive drops both the ad record and the file; a missing file
				// below drops only the record.
				AdActions.deleteAd(ctx, adId);
				deleteFile(apkPath);
			}
		} else {
			Logger.logWarning(TAG, "install apk file not exist !!!");
			AdActions.deleteAd(ctx, adId);
		}

		return installStarted;
	}

	/**
	 * 判断安装文件是否有效.
	 * @param context
	 * @param path
	 * @return
	 */
	public static boolean isApkValid(Context context, String path) {
		try {
			PackageManager pm = context.getPackageManager();
			// getPackageArchiveInfo returns null when the file cannot be parsed as a package, and
			// any exception is also treated as invalid.
			PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			return info != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 若广告APK已下载且版本一致，执行安装并上报.
	 */
	public static boolean installAdIfNeeded(Context context,AdInfo ad){
		boolean result = false;
		if (ApkFileUtil.hasApkFile(ad.getAdId(), ad.getApkUrl())) {// 安装apk
			boolean deleteAd = false;// 版本不同时删除广告
			String vName = AndroidUtil.getApkVersionName(context,ApkFileUtil.getApkFilePath(ad.getAdId(), ad.getApkUrl()));
			//判断广告版本是否相同.
			if(!StringUtil.isEmpty(vName)){
				if(!vName.equals(ad.getVersion())){
					deleteAd = true;
					Logger.logInfo(TAG,"\u5e7f\u544a\u7248\u672c\u53f7\u4e0d\u76f8\u540c\uff0c\u5220\u9664\u5e7f\u544a\u91cd\u65b0\u4e0b\u8f7d adName=" + ad.getName() +
							"#Version" + ad.getVersion() + "#apkVersion="+vName);
					AdActions.deleteAd(context, ad.getAdId());
					ApkFileUtil.deleteFile(ApkFileUtil.getApkFilePath(ad.getAdId(),ad.getApkUrl()));
				}
			}
			// Event 2 is reported only when installApk actually started an installation.
			if(!deleteAd && ApkFileUtil.installApk(context, ApkFileUtil.getApkFilePath(ad.getAdId(),ad.getApkUrl()), ad.getAdId())) {
				AdActions.reportEvent(context, AdActions.getAdParams(context, ad), ad.getAdId(), 2);// report
				result = true;
			}
		}
		return result;
	}
}
