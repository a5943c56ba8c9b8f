// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;

import matrix.db.Context;

/** A list of maps, one per object or connection. */
public class MapList extends ArrayList {
	public void sortStructure(String keys, String directions, String types) {
		throw new UnsupportedOperationException();
	}

	public void sortStructure(Context context, String keys, String keySeparator, String types, String typeSeparator) {
		throw new UnsupportedOperationException();
	}
}
