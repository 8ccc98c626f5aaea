/*
 * Shares one Gson instance and the reflected generic types that a class literal can not express
 * because of erasure.
 */
package com.dorsadex.utils.gson;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * The shared Gson instance and the generic types read with it.
 */
public final class GsonUtils {

	public static final Gson GSON = new Gson();

	public static final Type TYPE_MAP_STRING_STRING = new TypeToken<Map<String, String>>() {
	}.getType();

	public static final Type TYPE_MAP_STRING_LIST_MAP_STRING = new TypeToken<Map<String, List<Map<String, String>>>>() {
	}.getType();

	/**
	 * The inner lists hold Object, so Gson reads their JSON numbers as Double.
	 */
	public static final Type TYPE_MAP_STRING_MAP_STRING_LIST = new TypeToken<Map<String, Map<String, List<Object>>>>() {
	}.getType();

	private GsonUtils() {
	}
}
