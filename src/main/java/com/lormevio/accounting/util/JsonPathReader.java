/*
 * Reads one value at a dotted path from a JSON stream with Gson's streaming JsonReader, skipping
 * members off the path instead of parsing the whole document. The constructor turns the path into
 * a "$."-rooted form, and readValue wraps the reader, calls seekPath to move to the target, then
 * converts the boolean, string, number or object found there to the requested class. readValue
 * closes its JsonReader, and with it the given reader, in its finally block. close releases the
 * reader when readValue never ran.
 */
package com.lormevio.accounting.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class JsonPathReader<E> implements Closeable {
	private final Reader reader;
	private final String path;
	private final Gson gson;
	private final Class<E> type;
	private JsonReader jsonReader;

	public JsonPathReader(Reader reader, String path, Gson gson, Class<E> valueClz) {
		this.reader = reader;
		// Both "a.b" and "$.a.b" become "$.a.b", so paths compare directly with
		// JsonReader.getPath().
		this.path = path.startsWith("$.") ? path : "$." + path;
		this.gson = gson;
		this.type = valueClz;
	}

	public JsonPathReader(File jsonFile, String path, Gson gson, Class<E> valueClz) throws IOException {
		this(new FileReader(jsonFile), path, gson, valueClz);
	}

	private static boolean seekPath(JsonReader jsonReader, final String path) throws
			IOException {
		// A "" or "$." path targets the root, so nothing is consumed before readValue peeks.
		if ("$.".equals(path)) {
			return true;
		}

		if (path == null || !path.startsWith("$.")) {
			throw new IllegalArgumentException("invalidate path ->" + path);
		}
		// 定位路径
		jsonReader.beginObject(); // 第一个对象
		while (jsonReader.hasNext()) {
			jsonReader.nextName(); // 读取JSON数据的key
			String curPath = jsonReader.getPath(); // 当前读取到的路径

			//如果当前就是要找的路径，值可读时返回true
			if (path.equals(curPath)) {
				// Arrays, null and structural tokens count as not found; BEGIN_OBJECT falls to
				// default so an object can be bound by Gson.
				JsonToken peek = jsonReader.peek();
				switch (peek) {
					case END_OBJECT:
					case END_ARRAY:
					case BEGIN_ARRAY:
					case NAME:
					case END_DOCUMENT:
					case NULL:
						return false;
					default:
						return true; //路径已经找到
				}
			} else {
				// The trailing dot keeps sibling prefixes apart: for target "$.a.b", member "$.a"
				// is entered but "$.ab" is skipped.
				if (!path.startsWith(curPath + ".")) {
					jsonReader.skipValue();//跳过
				} else {
					if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
						// After entering, the loop continues over the nested members; if they run
						// out, the target is reported missing without reading further.
						jsonReader.beginObject();
						continue;
					} else {
						// 路径的中间节点不是对象，无法继续查找
						return false;
					}
				}
			}
		}
		// 未找到路径
		return false;
	}

	/**
	 * 解析路径
	 *
	 * @return 返回JsonToken.string JsonToken.number JsonToken.boolean等
	 */
	public E readValue() {
		E value = null;
		try {
			jsonReader = new JsonReader(this.reader);
			if (seekPath(jsonReader, path)) {
				JsonToken peek = jsonReader.peek();
				switch (peek) {
					case BOOLEAN:
						value = (E) (Boolean) jsonReader.nextBoolean();
						break;
					case STRING:
						value = (E) jsonReader.nextString();
						break;
					case NUMBER: {
						// Reading the number as text lets it convert exactly to the requested
						// class, so "12" with Integer.class gives 12, while "1.5" with
						// Integer.class throws NumberFormatException.
						String val = jsonReader.nextString();
						if (type == Integer.class) {
							value = (E) Integer.valueOf(val);
						} else if (type == Double.class) {
							value = (E) Double.valueOf(val);
						} else if (type == Float.class) {
							value = (E) Float.valueOf(val);
						} else if (type == Long.class) {
							value = (E) Long.valueOf(val);
						} else if (type != String.class) {
							throw new IOException("Expected " + type + " but was a number" + type);
						} else {
							value = (E) val;
						}
						break;
					}
					case BEGIN_OBJECT:
						value = gson.fromJson(jsonReader, type);
						break;
				}

			}
		} catch (IOException e) {
			// Both I/O failures and the number-type mismatch above surface as unchecked
			// exceptions.
			throw new RuntimeException("init json file failed!", e);
		} finally {
			if (jsonReader != null) {
				try {
					jsonReader.close();
				} catch (Exception e) {
					//ignore
				}
			}
		}
		// Stays null when the path is missing or its value is null or an array.
		return value;
	}


	@Override
	public void close() throws IOException {
		if (jsonReader != null) {
			jsonReader.close();
		} else {
			// readValue never ran, so no JsonReader closes the given reader
			reader.close();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes on collection if readValue left a JsonReader.
		if (jsonReader != null) {
			try {
				jsonReader.close();
			} catch (Exception e) {
				//ignore
			}
		}
	}
}
