package com.lanvebex.reqtify.utils;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.i18nNow;

import java.util.Locale;

import matrix.db.Context;

/** This class aims to provide simple services on Translation */
public class I18nUtils {

    /**
     * This method aims to translate field names (ie GRC attribute name)
     * @param attrName to translate
     * @param language translation language requested
     * @return translated attribute name
     */
    public static String getAttributeTranslation(String attrName, String language) throws Exception {
        String trName;
        // System attribute names are matched in lowercase with the English locale, so the check
        // does not depend on the default locale.
        if (Constants.SYSTEM_ATTRIBUTE_TYPES.contains(attrName.toLowerCase(Locale.ENGLISH))) {
            trName = i18nNow.getBasicI18NString(attrName, language);
        } else {
            trName = i18nNow.getAttributeI18NString(attrName, language);
        }
        return trName;
    }

    public static String getRelTranslation(Context context, String attrName, String language) throws Exception {
        // Spaces in the name become underscores to form the resource key, so "Sub Requirement"
        // maps to "emxFramework.Relationship.Sub_Requirement".
        return EnoviaResourceBundle.getProperty(context, "emxFrameworkStringResource", new Locale(language), "emxFramework.Relationship." + attrName.replace(" ", "_"));
    }
    
}
