// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.parameter_interfaces;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;
import matrix.util.MatrixException;
import standin.Db;

/**
 * Parameters: objects of the parameter type that an owner aggregates (owner -[ParameterAggregation]-&gt;
 * parameter), their value in the attribute "&lt;dimension&gt;ParameterValue" ("&lt;dimension&gt;Value" when the
 * dimension's name ends with Parameter), in the dimension's base unit.
 */
public class ParameterInterfacesServices {
	/** Creates parameters and converts their values. */
	public static class PlmParameterUtilities {
		/** A new parameter of that name and dimension under the owner; a second one of the same name takes the next revision. */
		public IPlmParameter aggregateNewPLMParam(Context context, String name, String ownerId, IKweType dimension,
				IPlmParameter.PLMParm_ValuationType valuation) throws MatrixException {
			Db db = Db.get();
			try {
				Db.Obj owner = db.object(ownerId);
				Db.Obj same = db.objects().stream().filter(o -> o.type.equals("PlmParameter") && o.name.equals(name)).findFirst().orElse(null);
				Db.Obj p = db.create("PlmParameter", name, same == null ? null : db.nextRevision(db.last(same), false), null, context.getUser());
				p.attributes.put("Dimension", dimension.getName());
				db.connect("ParameterAggregation", owner, p);
				return new Stored(p.id);
			} catch (IllegalArgumentException e) {
				throw new MatrixException(e.getMessage());
			}
		}

		/** A value in the base unit, converted to the given unit. */
		public double convertToUnit(Context context, IKweUnit unit, double value) {
			return value / unit.convert(1);
		}
	}

	/** A parameter object of the database. */
	private static class Stored implements IPlmParameter {
		private final String id;

		Stored(String id) { this.id = id; }

		private Db.Obj obj() { return Db.get().object(id); }

		private Db.Dimension dimension() { return Db.get().dimensions.get((String) obj().attributes.get("Dimension")); }

		private String valueAttribute() {
			String d = dimension().name;
			return d.endsWith("Parameter") ? d + "Value" : d + "ParameterValue";
		}

		private void set(String attribute, String value) {
			obj().attributes.put(attribute, value);
			obj().modified = Db.now();
		}

		private String get(String attribute) { return (String) obj().attributes.getOrDefault(attribute, ""); }

		public String getId(Context context) { return id; }

		public void setTitle(Context context, String title) { set("Title", title); }

		public IKweType getDimension(Context context) { return KweInterfacesServices.type(dimension()); }

		public void setDisplayUnit(Context context, IKweUnit unit) { set("Display Unit", unit.getName()); }

		public IKweUnit getDisplayUnit(Context context) {
			return dimension().units.stream().filter(u -> u.name.equals(get("Display Unit"))).findFirst().map(KweInterfacesServices::unit)
					.orElse(null);
		}

		public void valuate(Context context, boolean value) { set(valueAttribute(), String.valueOf(value)); }

		public void valuate(Context context, String value) { set(valueAttribute(), value); }

		public void valuate(Context context, double value) { set(valueAttribute(), String.valueOf(value)); }

		public void setParameterValue(Context context, String value) { set(valueAttribute(), value); }

		public boolean isValueSet(Context context) { return !get(valueAttribute()).isEmpty(); }

		public Value getValue(Context context) {
			String v = get(valueAttribute());
			return new Value() {
				public String asString() { return v; }

				public double realValue() { return v.isEmpty() ? 0 : Double.parseDouble(v); }
			};
		}

		public void setMinValue(Context context, double value) { set("Min Value", String.valueOf(value)); }

		public void setMaxValue(Context context, double value) { set("Max Value", String.valueOf(value)); }

		/** A bound of a numeric parameter that has one. */
		private double bound(String attribute) throws PLMParamUnsupportedException {
			if (!dimension().kind.equals("Real") || get(attribute).isEmpty())
				throw new PLMParamUnsupportedException("No " + attribute + " on parameter " + obj().name);
			return Double.parseDouble(get(attribute));
		}

		public double getMinValue(Context context) throws PLMParamUnsupportedException { return bound("Min Value"); }

		public double getMaxValue(Context context) throws PLMParamUnsupportedException { return bound("Max Value"); }

		public void delete(Context context) { Db.get().delete(obj()); }
	}

	public static PlmParameterUtilities getPlmParameterUtilities() {
		return new PlmParameterUtilities();
	}

	/** The names of every dimension. */
	public static List getAllDimensions(Context context) throws MatrixException {
		return new ArrayList<>(Db.get().dimensions.keySet());
	}

	public static List getRelatedUnits(Context context, IKweType dimension) {
		List<IKweUnit> units = new ArrayList<>();
		Db.get().dimensions.get(dimension.getName()).units.forEach(u -> units.add(KweInterfacesServices.unit(u)));
		return units;
	}

	/** The dimension's preferred unit, or its first. */
	public static IKweUnit getPreferredUnit(Context context, IKweType dimension) {
		Db.Dimension d = Db.get().dimensions.get(dimension.getName());
		return KweInterfacesServices.unit(d.units.stream().filter(u -> u.name.equals(d.preferred)).findFirst().orElse(d.units.get(0)));
	}

	/** The parameter of that id. */
	public static IPlmParameter getParameterById(Context context, String id) throws MatrixException {
		Db.Obj o = Db.get().findObject(id);
		if (o == null || !Db.get().isKindOf(o.type, "PlmParameter"))
			throw new MatrixException("No parameter " + id);
		return new Stored(o.id);
	}
}
