/*
 * Converts string-keyed maps and lists of strings, numbers and booleans to JSON text and back
 * through one shared Gson instance. The to-JSON methods pass their argument straight to
 * Gson.toJson, which walks the runtime classes of the entries, so they need no type information.
 * The from-JSON methods build a TypeToken for the exact generic return type before calling
 * Gson.fromJson, so values come back as the declared box types instead of the Double that Gson
 * gives untyped numbers. Text written by fromMapLong, for instance, is read back by
 * fromStringMapOfLongs.
 */
package io.summa.coligo.grid.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ALL")
class Converter {

	/**
	 * Created once when the class loads and used with Gson defaults, under which a map entry whose
	 * value is null is left out of the JSON.
	 */
	private static Gson gson = new Gson();

	/*
		Map
	 */

	public static String fromMapString(Map<String, String> values) {

		// A null map is written as the JSON text null rather than throwing; a String value "1"
		// under key a yields {"a":"1"}.
		return gson.toJson(values);

	}

	public static String fromMapInteger(Map<String, Integer> values) {

		// Integer values are written as bare JSON numbers, so {a=1, b=-2} becomes {"a":1,"b":-2}.
		return gson.toJson(values);

	}

	public static String fromMapBoolean(Map<String, Boolean> values) {

		// Booleans are written as the JSON literals true and false, not as strings.
		return gson.toJson(values);

	}

	public static String fromMapLong(Map<String, Long> values) {

		return gson.toJson(values);

	}

	public static String fromMapFloat(Map<String, Float> values) {

		// Under Gson defaults, a NaN or infinite Float value makes toJson throw
		// IllegalArgumentException, since JSON has no literal for it.
		return gson.toJson(values);

	}

	public static String fromMapDouble(Map<String, Double> values) {

		// The same NaN and infinity rule applies to Double values.
		return gson.toJson(values);

	}

	public static String fromMapByte(Map<String, Byte> values) {

		// Bytes are written as signed numbers, so (byte) 200 appears as -56.
		return gson.toJson(values);

	}

	public static String fromMapStringList(Map<String, List<String>> values) {

		// Inner lists become JSON arrays, so {k=[x, y]} becomes {"k":["x","y"]}.
		return gson.toJson(values);

	}

	public static String fromMapIntegerList(Map<String, List<Integer>> values) {

		return gson.toJson(values);

	}

	public static String fromMapBooleanList(Map<String, List<Boolean>> values) {

		return gson.toJson(values);

	}

	public static String fromMapLongList(Map<String, List<Long>> values) {

		return gson.toJson(values);

	}

	public static String fromMapFloatList(Map<String, List<Float>> values) {

		return gson.toJson(values);

	}

	public static String fromMapDoubleList(Map<String, List<Double>> values) {

		return gson.toJson(values);

	}

	public static String fromMapByteList(Map<String, List<Byte>> values) {

		return gson.toJson(values);

	}

	/**
	 * Inner maps become nested JSON objects, so {outer={inner=3}} becomes {"outer":{"inner":3}}.
	 */
	public static String fromMapIntegerMap(Map<String, Map<String, Integer>> values) {

		return gson.toJson(values);

	}

	public static String fromMapBooleanMap(Map<String, Map<String, Boolean>> values) {

		return gson.toJson(values);

	}

	public static String fromMapLongMap(Map<String, Map<String, Long>> values) {

		return gson.toJson(values);

	}

	public static String fromMapFloatMap(Map<String, Map<String, Float>> values) {

		return gson.toJson(values);

	}

	public static String fromMapDoubleMap(Map<String, Map<String, Double>> values) {

		return gson.toJson(values);

	}

	public static String fromMapByteMap(Map<String, Map<String, Byte>> values) {

		return gson.toJson(values);

	}

	public static String fromMapStringMap(Map<String, Map<String, String>> values) {

		return gson.toJson(values);

	}

	public static Map<String, String> fromStringMapOfStrings(String value) {

		// The anonymous TypeToken subclass keeps the full generic type despite erasure, so Gson
		// picks the adapter for the declared value type. A null argument returns null, and
		// malformed JSON throws JsonSyntaxException.
		Type mapType = new TypeToken<Map<String, String>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, Integer> fromStringMapOfIntegers(String value) {

		Type mapType = new TypeToken<Map<String, Integer>>() {}.getType();

		// Each value must fit an int: 3000000000 or 1.5 throws JsonSyntaxException instead of
		// wrapping or truncating.
		return gson.fromJson(value, mapType);

	}

	public static Map<String, Boolean> fromStringMapOfBooleans(String value) {

		Type mapType = new TypeToken<Map<String, Boolean>>() {}.getType();

		// A quoted value is parsed with Boolean.parseBoolean, so "true" gives true and "yes" gives
		// false.
		return gson.fromJson(value, mapType);

	}

	public static Map<String, Long> fromStringMapOfLongs(String value) {

		Type mapType = new TypeToken<Map<String, Long>>() {}.getType();

		// Asking for Long keeps large integers exact; read as untyped numbers, 9007199254740993
		// would become the double 9007199254740992.
		return gson.fromJson(value, mapType);

	}

	public static Map<String, Float> fromStringMapOfFloats(String value) {

		Type mapType = new TypeToken<Map<String, Float>>() {}.getType();

		// Each number is read as a double and narrowed, so 0.1 becomes the nearest float, 0.1f.
		return gson.fromJson(value, mapType);

	}

	public static Map<String, Double> fromStringMapOfDoubles(String value) {

		Type mapType = new TypeToken<Map<String, Double>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, Byte> fromStringMapOfBytes(String value) {

		Type mapType = new TypeToken<Map<String, Byte>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, List<String>> fromStringMapOfStringsList(String value) {

		Type mapType = new TypeToken<Map<String, List<String>>>() {}.getType();

		// Each value must be a JSON array; any other JSON value under a key throws
		// JsonSyntaxException.
		return gson.fromJson(value, mapType);

	}

	public static Map<String, List<Integer>> fromStringMapOfIntegersList(String value) {

		Type mapType = new TypeToken<Map<String, List<Integer>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, List<Boolean>> fromStringMapOfBooleansList(String value) {

		Type mapType = new TypeToken<Map<String, List<Boolean>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, List<Long>> fromStringMapOfLongsList(String value) {

		Type mapType = new TypeToken<Map<String, List<Long>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, List<Float>> fromStringMapOfFloatList(String value) {

		Type mapType = new TypeToken<Map<String, List<Float>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, List<Double>> fromStringMapOfDoubleList(String value) {

		Type mapType = new TypeToken<Map<String, List<Double>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, List<Byte>> fromStringMapOfBytesList(String value) {

		Type mapType = new TypeToken<Map<String, List<Byte>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, Map<String, Integer>> fromStringMapsOfIntegers(String value) {

		// Both levels are typed, so {"o":{"i":3}} yields an inner map holding Integer 3 rather
		// than Double 3.0.
		Type mapType = new TypeToken<Map<String, Map<String, Integer>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, Map<String, Boolean>> fromStringMapsOfBooleans(String value) {

		Type mapType = new TypeToken<Map<String, Map<String, Boolean>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, Map<String, Long>> fromStringMapsOfLongs(String value) {

		Type mapType = new TypeToken<Map<String, Map<String, Long>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, Map<String, Float>> fromStringMapsOfFloats(String value) {

		Type mapType = new TypeToken<Map<String, Map<String, Float>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, Map<String, Double>> fromStringMapsOfDoubles(String value) {

		Type mapType = new TypeToken<Map<String, Map<String, Double>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, Map<String, Byte>> fromStringMapsOfBytes(String value) {

		Type mapType = new TypeToken<Map<String, Map<String, Byte>>>() {}.getType();

		return gson.fromJson(value, mapType);

	}

	public static Map<String, Map<String, String>> fromStringMapsOfStrings(String value) {
		// Inner values are read as strings, and a JSON number is taken as its text, so
		// {"o":{"i":3}} gives "3".
		Type mapType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
		return gson.fromJson(value, mapType);
	}

	/*
		List
	 */

	public static String fromListString(List<String> values) {

		// Element order is kept in the JSON array, and null elements are written as JSON null,
		// unlike null map values.
		return gson.toJson(values);

	}

	public static String fromListInteger(List<Integer> values) {

		return gson.toJson(values);

	}

	public static String fromListBoolean(List<Boolean> values) {

		return gson.toJson(values);

	}

	public static String fromListFloat(List<Float> values) {

		return gson.toJson(values);

	}

	public static String fromListDouble(List<Double> values) {

		return gson.toJson(values);

	}

	public static String fromListByte(List<Byte> values) {

		// A list holding (byte) -1 and 7 becomes [-1,7].
		return gson.toJson(values);

	}

	public static List<String> fromStringListOfStrings(String value) {

		Type listType = new TypeToken<List<String>>() {}.getType();

		// ["a",null] yields a list with a null element, while the JSON text null yields a null
		// list rather than an empty one.
		return gson.fromJson(value, listType);

	}

	public static List<Float> fromStringListOfFloats(String value) {

		Type listType = new TypeToken<List<Float>>() {}.getType();

		// Precision beyond float is dropped on read, so 3.14159265 comes back as 3.1415927f.
		return gson.fromJson(value, listType);

	}

	public static List<Double> fromStringListOfDouble(String value) {

		Type listType = new TypeToken<List<Double>>() {}.getType();

		return gson.fromJson(value, listType);

	}

	public static List<Integer> fromStringListOfIntegers(String value) {

		Type listType = new TypeToken<List<Integer>>() {}.getType();

		// As with the map form, an element of 2147483648 or 1.5 throws JsonSyntaxException.
		return gson.fromJson(value, listType);

	}

	public static List<Boolean> fromStringListOfBooleans(String value) {

		Type listType = new TypeToken<List<Boolean>>() {}.getType();

		return gson.fromJson(value, listType);

	}

	public static List<Byte> fromStringListOfBytes(String value) {

		Type listType = new TypeToken<List<Byte>>() {}.getType();

		// Each element is read as a JSON number and narrowed to a Byte, so -56 comes back as
		// (byte) -56.
		return gson.fromJson(value, listType);

	}

}
