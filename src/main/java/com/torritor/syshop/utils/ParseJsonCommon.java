/*
 * Turns a JSON array of objects into a list of new instances of the given class, setting fields by
 * reflection.
 */
package com.torritor.syshop.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseJsonCommon {

	// 把json数组解析成cls的对象列表, 每个字段取同名的值
	public static List<Object> parseJsonData(String json, Class<?> cls)
			throws Exception {
		List<Object> list = new ArrayList<Object>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// cls needs an accessible no-argument constructor.
			Object obj = cls.newInstance();
			// Only fields declared on cls itself are filled. Keys an item lacks leave the field at
			// its default, null for strings. A matching field that is not a String makes set
			// throw.
			for (Field field : cls.getDeclaredFields()) {
				if (item.has(field.getName())) {
					field.setAccessible(true);
					field.set(obj, item.getString(field.getName()));
				}
			}
			list.add(obj);
		}
		return list;
	}
}
