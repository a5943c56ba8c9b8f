/*
 * Classifies and converts object identifiers by their shape. A long run of uppercase hex digits
 * counts as a physical id and four dot-separated numbers as the internal form. The getters query
 * the database through MQL print commands only when the id is not already in the wanted form.
 */
package com.lanvebex.reqtify.utils;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Map;
import java.util.regex.Pattern;

import matrix.db.Context;

/** This class aims to provide simple services on IDs */
public class IdUtils {

    /**
     * This literal text stands for a missing id and maps to Java null.
     */
    private static final String NULL = "(null)";
    /**
     * Only uppercase hex matches, so lowercase ids fail isUUID and are resolved through a query
     * instead.
     */
    private static final Pattern UUID = Pattern.compile("([0-9A-F]+)");
    private static final Pattern M1ID = Pattern.compile("(\\d+\\.){3}\\d+");
    /**
     * Accepts any non-empty mix of digits and dots, such as 12.34 or 1..2, so it is looser than
     * the four-group form.
     */
    private static final Pattern ENOVIAID = Pattern.compile("\\A^([\\d\\.]+)$\\Z");

    /**
     * Return the ENOVIA id mapped to the given id, or the id itself if none is mapped
     * @param tobeFoundId
     * @param enoviaById
     */
    public static String getEnoviaId(String tobeFoundId, Map<String,String> enoviaById) {
        if (NULL.equals(tobeFoundId)) {
            return null;
        }
        String enoviaId = enoviaById.get(tobeFoundId);
        // Ids absent from the map pass through unchanged.
        return enoviaId == null ? tobeFoundId : enoviaId;
    }

    public static boolean isUUID(String bareId) {
        // The length test rejects short hex runs: a 20-char value fails even when it is all hex.
        return bareId.length() > 20 && UUID.matcher(bareId).matches();
    }

    public static Boolean isM1Id(String bareId) {
        return M1ID.matcher(bareId).matches();
    }

    /**
     * Returns nothing; a non-matching id throws, so a normal return means the id matched.
     */
    public static void isEnoviaId(String bareId) throws ReqtifyReqCentralConnectorException {
        if (!ENOVIAID.matcher(bareId).matches()) {
            throw new ReqtifyReqCentralConnectorException("Invalid ENOVIA id:" + bareId);
        }
    }

    public static String getPhysicalId(Context context, String enoviaId) throws Exception {
        if (IdUtils.isM1Id(enoviaId)) {
            return (new DomainObject(enoviaId)).getInfo(context, "physicalid");
        } else {
            return enoviaId;
        }
    }

    public static String getPhysicalId(Context context, DomainObject dom) throws FrameworkException {
        String physicalid = null;
        if (dom != null) { // On relationship the domain to domain object can be null
            physicalid = dom.getInfo(context, "physicalid");
        }
        return physicalid;
    }

    public static String getPhysicalId(Context context, String objectId, boolean isRelationshipId) throws FrameworkException {
        if (objectId == null) {
            return null;
        } else if (isUUID(objectId)) {
            return objectId;
        } else {
            if (isRelationshipId) {
                // Relationships use print connection with physicalid[connection] and objects use
                // print bus; the id is passed as a $1 parameter rather than spliced into the
                // command.
                return MqlUtil.mqlCommand(context, "print connection $1 select $2 dump", true, new String[] { objectId, "physicalid[connection]" });
            } else {
                return MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", true, new String[] { objectId, "physicalid" });
            }
        }
    }

    public static String getM1Id(Context context, String physicalid) throws FrameworkException {
        return MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", true, new String[] { physicalid, "id" });
    }

    public static String getM1RelId(Context context, String physicalid) throws FrameworkException {
        return MqlUtil.mqlCommand(context, "print connection $1 select $2 dump", true, new String[] { physicalid, "id" });
    }

}
