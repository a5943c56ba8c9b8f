/*
 * Reads and updates the logged user's session settings: session language, security context
 * assignments, the country choices for physical location, and the current and new physical
 * location. Location is resolved from the EXCLocation person property map, then from the context's
 * custom data, then a fixed placeholder. setCountryLocation writes that resolved value back into
 * the property before passing the current and new location to a server-side program. Country names
 * are read by reflection, so the code still runs when the export control classes are absent.
 */
package com.lanvebex.reqtify.utils;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.matrixone.apps.common.Issue;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.db.JPO;

/** This class is all about Context (or almost) */
public class ContextUtils {

    /**
     * Copies the person's stored language into the session only when the session language is an
     * empty string; a language already set is kept.
     */
    public static void setContextLanguageIfEmpty(Context context) throws Exception {
        if (context.getSession().getLanguage().isEmpty()) {
            context.getSession().setLanguage(PersonUtil.getLanguage(context));
        }
    }

    /**
     * Aims to get all Security Context assignments for logged user
     * @param context
     * @return Return all Security Context assignments
     * @throws Exception
     */
    public static String[] getSecurityContexts(Context context) throws Exception {

        Debug.debugMessage(context, "getSecurityContexts");
        String[] sSecurityContexts;
        try {
            Set securityContexts = PersonUtil.getSecurityContextAssignments(context);
            Object[] oSecurityContexts = securityContexts.toArray();
            sSecurityContexts = new String[oSecurityContexts.length];

            for (int i = 0; i < oSecurityContexts.length; i++) {
                // A non-String assignment fails this cast, and like any error in the block it is
                // rethrown as the connector exception with the method name prefixed.
                sSecurityContexts[i] = (String)oSecurityContexts[i];
            }
        } catch (Exception e) {
            throw new ReqtifyReqCentralConnectorException(e, "getSecurityContexts:" + e.getMessage());
        }
        return sSecurityContexts;
    }

    /**
     * Aims to get all country names available in ENOVIA
     * @param context
     * @return String array of names
     * @throws Exception
     */
    public static String[] getCountryNames(Context context) throws Exception {
        Debug.debugMessage(context, "getCountryNames");
        Class c = null;
        try {
            // The class is loaded by name so there is no compile-time dependency on it; when it is
            // absent the method returns a one-element array instead of querying choices.
            c = Class.forName("com.matrixone.apps.exportcontrol.ExportControlConstants");
        } catch (ClassNotFoundException e) {
            String[] attr_names = { "" };
            return attr_names;
        }
        // The field is static, so the argument to get is ignored; a missing field propagates as an
        // exception.
        String country_attr_name = (String) c.getField("ATTRIBUTE_PHYSICAL_COUNTRY_LOCATION").get(c);
        String[] attrNames = { country_attr_name };
        MapList attrChoices = (MapList) Issue.getAttributeChoices(context, attrNames).get(country_attr_name);
        String[] country_names = new String[attrChoices.size()];

        for (int i = 0; i < attrChoices.size(); i++) {
            // Each choice is a map whose name entry holds the country; a choice lacking that key
            // leaves a null slot.
            country_names[i] = (String) ((HashMap) attrChoices.get(i)).get("name");
        }

        return country_names;
    }

    public static String getCurrentLocation(Context context) throws FrameworkException{
        Map eXCLocationInformation = (Map) PersonUtil.getPersonProperty(context, "EXCLocation");
        return getCurrentLocation(context, eXCLocationInformation);
    }

    /**
     * Takes the first non-empty value among the map's login_location entry, the context's
     * login_location custom data and NO_LOCATION_DEFINED, so the result is never null or empty.
     */
    private static String getCurrentLocation(Context context, Map eXCLocationInformation) throws FrameworkException{
        String currentLocation = null;

        if (eXCLocationInformation != null) {
            currentLocation = (String) eXCLocationInformation.get("login_location");
        }
        if (currentLocation == null || currentLocation.isEmpty()) {
            currentLocation = context.getCustomData("login_location");
        }

        if (currentLocation == null || currentLocation.isEmpty()) {
            currentLocation = "NO_LOCATION_DEFINED";
        }

        return currentLocation;
    }

    /**
     * Looks for ENOVIA UI context to findout current physical location of logged user
     * Aims to set new physical location to logged user
     * @param context
     * @param newLocation
     * @throws Exception
     */
    public static void setCountryLocation(Context context, String newLocation) throws Exception {
        Debug.debugMessage(context, "setCountryLocation", newLocation);
        // Save Current Login Country Information
        String eXC_CLASSNAME = "EXCPersonLicenseCheck";
        String eXC_METHOD = "setPhysicalLocation";

        Map eXCLocationInformation = (Map) PersonUtil.getPersonProperty(context, "EXCLocation");
        String currentLocation = getCurrentLocation(context, eXCLocationInformation);
        if (eXCLocationInformation == null) {
            // ConcurrentHashMap rejects null values, and the put below cannot fail because
            // getCurrentLocation never returns null.
            eXCLocationInformation = new ConcurrentHashMap(2);
        }
        eXCLocationInformation.put("login_location", currentLocation);
        // The property is stored before the invoke, so the login location stays recorded even if
        // that call throws.
        PersonUtil.setPersonProperty(context, "EXCLocation", eXCLocationInformation);

        // Positional arguments in order: user name, current location, new location, and a literal
        // true flag.
        String[] methodargs = {
            context.getUser(),
            currentLocation,
            newLocation,
            "true"
        };
        JPO.invoke(context, eXC_CLASSNAME, new String[0], eXC_METHOD, methodargs);
    }

}
