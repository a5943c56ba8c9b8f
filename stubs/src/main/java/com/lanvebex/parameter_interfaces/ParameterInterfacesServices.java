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

public class ParameterInterfacesServices {
	/** Creates parameters and converts their values. */
	public static class PlmParameterUtilities {
		public IPlmParameter aggregateNewPLMParam(Context context, String name, String ownerId, IKweType dimension,
				IPlmParameter.PLMParm_ValuationType valuation) throws MatrixException { throw new UnsupportedOperationException(); }

		/** A value in the base unit, converted to the given unit. */
		public double convertToUnit(Context context, IKweUnit unit, double value) { throw new UnsupportedOperationException(); }
	}

	public static PlmParameterUtilities getPlmParameterUtilities() { throw new UnsupportedOperationException(); }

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

	public static IPlmParameter getParameterById(Context context, String id) throws MatrixException { throw new UnsupportedOperationException(); }
}
