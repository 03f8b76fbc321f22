package com.p201601.util;

/**
 * String helpers in which blank means null, empty or whitespace-only, and paths are split at the
 * last forward slash.
 */
public class StringUtil {
	public static boolean isEmpty(String text) {
		if (text == null || text.length() == 0 || text.trim().length() == 0) {
			return true;
		}
		return false;
	}
	
	public static boolean isEqual(String text1,String text2){
		return text1==text2 || (text1!=null&&text1.equals(text2));
	}
	
    public static String getFileName(String filePath) {
    	String fileName = filePath.substring(filePath.lastIndexOf("/") + 1,
				filePath.length());
    	return fileName.trim();
	}
    
    public static String getParentPath(String path) {
    	// The trailing slash is kept, so "/a/b.apk" gives "/a/", and a path with no slash gives an
    	// empty string.
    	String parentPath = path.substring(0, path.lastIndexOf("/") + 1);
    	return parentPath.trim();
	}
}
