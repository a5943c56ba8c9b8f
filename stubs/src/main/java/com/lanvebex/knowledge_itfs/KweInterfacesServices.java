// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.knowledge_itfs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import matrix.db.Context;
import standin.Db;

/** The knowledge dictionary: the dimensions of the data and their units. */
public class KweInterfacesServices {
	/** A dimension of the data. */
	public static IKweType type(Db.Dimension d) {
		return new IKweType() {
			public String getName() { return d.name; }
			public String getNLSName(Context context) { return d.label == null ? d.name : d.label; }
			public boolean isaKindOf(String type) { return d.name.equals(type) || d.kind.equals(type); }
		};
	}

	/** A unit of the data. */
	public static IKweUnit unit(Db.Unit u) {
		return new IKweUnit() {
			public String getName() { return u.name; }
			public String getNLSName(Context context) { return u.label == null ? u.name : u.label; }
			public double convert(double value) { return value * u.factor; }
		};
	}

	public static IKweDictionary getKweDictionary() {
		return new IKweDictionary() {
			public IKweType findType(Context context, String name) {
				Db.Dimension d = Db.get().dimensions.get(name);
				return d == null ? null : type(d);
			}

			public Map getUnits(Context context) {
				Map<String, IKweUnit> units = new HashMap<>();
				for (Db.Dimension d : Db.get().dimensions.values())
					d.units.forEach(u -> units.put(u.name.toLowerCase(Locale.ENGLISH), unit(u)));
				return units;
			}
		};
	}
}
