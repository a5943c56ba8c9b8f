// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
	 * missing value comes first); one direction applies to all keys. Rows of a structure (all with
	 * a "level") are sorted among their siblings, each keeping the rows below it.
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
		Comparator<Object> by = direction.trim().equalsIgnoreCase("descending") ? order.reversed() : order;
		if (stream().allMatch(m -> ((Map) m).containsKey("level"))) {
			List<Object> sorted = sortLevel(new ArrayList<Object>(this), by);
			clear();
			addAll(sorted);
		} else
			sort(by);
	}

	/** Rows of a structure (depth first, with "level"): each row's siblings sorted, each keeping the rows below it. */
	private static List<Object> sortLevel(List<Object> rows, Comparator<Object> order) {
		List<List<Object>> subtrees = new ArrayList<>();
		for (Object row : rows)
			if (subtrees.isEmpty() || level(row) <= level(subtrees.get(0).get(0)))
				subtrees.add(new ArrayList<>(List.of(row)));
			else
				subtrees.get(subtrees.size() - 1).add(row);
		subtrees.sort((a, b) -> order.compare(a.get(0), b.get(0)));
		List<Object> result = new ArrayList<>();
		for (List<Object> t : subtrees) {
			result.add(t.get(0));
			result.addAll(sortLevel(t.subList(1, t.size()), order));
		}
		return result;
	}

	private static int level(Object row) {
		return Integer.parseInt(String.valueOf(((Map) row).get("level")));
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
