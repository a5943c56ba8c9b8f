// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.common;

import java.util.HashMap;
import java.util.Map;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import standin.Db;

public class Issue extends DomainObject {
	/** Attribute name to its range: a MapList of maps {"name": choice}. */
	public static Map getAttributeChoices(Context context, String[] attributes) throws FrameworkException {
		Map<String, MapList> result = new HashMap<>();
		for (String a : attributes) {
			Db.Attribute def = Db.get().attributes.get(a);
			if (def == null)
				throw new FrameworkException("No attribute " + a);
			MapList choices = new MapList();
			for (String c : def.choices == null ? java.util.List.<String>of() : def.choices) {
				HashMap<String, String> choice = new HashMap<>();
				choice.put("name", c);
				choices.add(choice);
			}
			result.put(a, choices);
		}
		return result;
	}
}
