// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.parameter_interfaces;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A parameter object aggregated under an owner. */
public interface IPlmParameter {
	enum PLMParm_ValuationType { SIMPLE }

	/** A parameter's value. */
	interface Value {
		String asString();
		double realValue();
	}

	String getId(Context context) throws MatrixException;
	void setTitle(Context context, String title) throws MatrixException;
	IKweType getDimension(Context context) throws MatrixException;
	void setDisplayUnit(Context context, IKweUnit unit) throws MatrixException;
	IKweUnit getDisplayUnit(Context context) throws MatrixException;
	void valuate(Context context, boolean value) throws MatrixException;
	void valuate(Context context, String value) throws MatrixException;
	void valuate(Context context, double value) throws MatrixException;
	void setParameterValue(Context context, String value) throws MatrixException;
	boolean isValueSet(Context context) throws MatrixException;
	Value getValue(Context context) throws MatrixException;
	void setMinValue(Context context, double value) throws MatrixException;
	void setMaxValue(Context context, double value) throws MatrixException;
	double getMinValue(Context context) throws MatrixException, PLMParamUnsupportedException;
	double getMaxValue(Context context) throws MatrixException, PLMParamUnsupportedException;
	void delete(Context context) throws MatrixException;
}
