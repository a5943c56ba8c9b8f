// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.exportcontrol;

public class ExportControlConstants {
	/** The attribute whose range lists the countries. */
	public static String ATTRIBUTE_PHYSICAL_COUNTRY_LOCATION = "Physical Country Location";
}
