// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import matrix.db.Context;

/** A list of maps, one per object or connection. */
public class MapList extends ArrayList {
	public MapList() {
	}

	public MapList(java.util.Collection rows) {
		super(rows);
	}

	/**
	 * Sorts by the comma-separated keys, each compared as its type says (string, or real where a
	 * missing value comes first); one direction applies to all keys.
	 */
	public void sortStructure(String keys, String direction, String types) {
		String[] k = keys.split(","), t = types.split(",");
		Comparator<Object> order = null;
		for (int i = 0; i < k.length; i++) {
			String key = k[i];
			boolean real = t[Math.min(i, t.length - 1)].trim().equalsIgnoreCase("real");
			Comparator<Object> c = real
					? Comparator.comparingDouble(m -> number(((Map) m).get(key)))
					: Comparator.comparing(m -> String.valueOf(((Map) m).getOrDefault(key, "")));
			order = order == null ? c : order.thenComparing(c);
		}
		sort(direction.trim().equalsIgnoreCase("descending") ? order.reversed() : order);
	}

	/** The same, ascending, with the keys and types split by their separators. */
	public void sortStructure(Context context, String keys, String keySeparator, String types, String typeSeparator) {
		sortStructure(String.join(",", keys.split(java.util.regex.Pattern.quote(keySeparator))), "ascending",
				String.join(",", types.split(java.util.regex.Pattern.quote(typeSeparator))));
	}

	private static double number(Object value) {
		try {
			return Double.parseDouble(String.valueOf(value));
		} catch (NumberFormatException e) {
			return Double.NEGATIVE_INFINITY;
		}
	}
}
