package com.p201601.util;

import android.content.Context;

import java.util.HashMap;

/**
 * Looks resource ids up by name in the host app's generated R classes.
 */
public class CustomRes {
	/**
	 * className is the nested class, e.g. "R$layout"; names that are not found are left out.
	 */
	public static HashMap<String, Integer> getResIds(Context context, String className, String[] names) {
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		try {
			Class rClass = Class.forName(context.getPackageName() + "." + className);
			for (String name : names) {
				try {
					ids.put(name, rClass.getField(name).getInt(null));
				} catch (Exception e) {
				}
			}
		} catch (ClassNotFoundException e) {
		}
		return ids;
	}
}
