package com.lanvebex.reqtify.accessor;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.parameter_interfaces.ParameterInterfacesServices;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.Debug;

import java.util.List;

import matrix.db.Context;

public class Parameter
{
	private Context context;

	public Parameter(Context context)
	{
		this.context = context;
	}

	/**
	 * cvsName is accepted but not stored; this behaves like the one-argument constructor.
	 */
	public Parameter(Context context, String cvsName)
	{
		this.context = context;
	}

	/**
	 * Gets the dimension types as "name=NLS name" entries
	 */
	public String[] getParameterAllDimensions() throws Exception{
		Debug.debugMessage(context,"getParameterAllDimensions");
		List list = ParameterInterfacesServices.getAllDimensions(context);
		IKweDictionary dico = KweInterfacesServices.getKweDictionary();
		String[] result = new String[list.size()];
		for (int i=0; i<list.size();i++){
			String tmpType = (String) list.get(i);
			IKweType kwetype = dico.findType(context, tmpType);
			String localeType = kwetype.getNLSName(context);
			result[i]= tmpType+"="+localeType;
		}
		return result;
	}

	/**
	 * Gets the units of the dimension type; the first entry is the preferred unit
	 * @param dim_type name of the dimension type
	 * @return the units as "name=NLS name" entries, or null if the type is unknown
	 */
	public String[] getRelatedUnits(String dim_type) throws ReqtifyReqCentralConnectorException {
		Debug.debugMessage(context, "getRelatedUnits",dim_type);
		IKweDictionary dico = KweInterfacesServices.getKweDictionary();
		IKweType type = dico.findType(context,dim_type);
		if (type != null){
			List list= ParameterInterfacesServices.getRelatedUnits(context, type);
			// Slot 0 holds "preferred=<unit>", so the array is one longer than the unit list and
			// entries 1..n hold units 0..n-1; two related units give three entries.
			String[] result = new String[list.size()+1];
			IKweUnit defaultUnit = ParameterInterfacesServices.getPreferredUnit(context, type);
			result[0] = "preferred="+defaultUnit.getName();
			for (int i=1; i<list.size()+1;i++){
				result[i]= ((IKweUnit)list.get(i-1)).getName()+"="+((IKweUnit)list.get(i-1)).getNLSName(context);
			}
			return result;
		}
		return null;
	}


}
