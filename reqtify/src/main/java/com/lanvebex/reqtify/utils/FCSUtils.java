/*
 * Moves files between business objects and the file collaboration server through tickets. checkout
 * finds the format of a named file on the object and gets a Checkout ticket, returning its action
 * URL and URL-encoded export string; it retries once with a second id on a platform error.
 * checkinStart records a new or revised version on the document, then gets a CheckinStart ticket
 * and returns its action URL and raw export string. checkinEnd takes an export string and finishes
 * the check-in, inside a transaction only when a change id is set.
 */
package com.lanvebex.reqtify.utils;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.fcs.mcs.CheckinEnd;
import com.matrixone.fcs.mcs.CheckinStart;
import com.matrixone.fcs.mcs.Checkout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;
import matrix.util.StringList;

/** This class aims to provide simple services on files */
public class FCSUtils {

    public static String[] checkout(Context context, String[] objectIds, String fileName, String serverUrl) throws Exception {
        Debug.debugMessage(context, "checkout", Arrays.toString(objectIds), fileName, serverUrl);
        String result[] = new String[2];
        Map pushedContext = null;
        try {
            // The transaction started here is ended by commitWithCheck in the finally block, also
            // after a retry has returned.
            context.start(false);
            pushedContext = (Map) PersonUtil.getPersonProperty(context, "EXCLocation");
            // The context is pushed only when no EXCLocation property exists, and the finally
            // block pops under the same null test.
            if (pushedContext == null) {
                ContextUtil.pushContext(context);
            }
            DomainObject dom = new DomainObject(objectIds[0]);
            MapList files = dom.getAllFiles(context);
            Iterator itFiles = files.iterator();
            // The generic format stays when no file entry lists the requested name; for a file map
            // of 3 entries only keys 1 and 2 are checked.
            String format = DomainConstants.FORMAT_GENERIC;
            while(itFiles.hasNext()) {
                Map file = (Map) itFiles.next();
                // Numbered keys from "1" up to size-1 are scanned for the requested file name; on a
                // match the entry's "format" value becomes the format. A later file that matches
                // overwrites an earlier one.
                for (int i = 1; i < file.size(); i++) {
                    if (fileName.equals(file.get(String.valueOf(i)))) {
                        format = (String)file.get("format");
                        break;
                    }
                }
            }
            ArrayList toCheckout = new ArrayList();
            toCheckout.add(new BusinessObjectProxy(objectIds[0], format, fileName, false, false));
            TicketWrapper ticketWrapper = Checkout.doIt(context, serverUrl, toCheckout);
            result[0] = ticketWrapper.getActionURL();
            // The export string is URL-encoded here, whereas checkinStart returns it unencoded.
            result[1] = URLEncoder.encode(ticketWrapper.getExportString(), "UTF-8");
        } catch (MatrixException e) {
            // With exactly two ids the transaction is aborted and the call recurses with the
            // second id alone, so there is at most one retry; any other count rethrows.
            if (objectIds.length == 2) {
                // Retry with the second id
                context.abort();
                return checkout(context, new String[]{ objectIds[1] }, fileName, serverUrl);
            }
            throw new ReqtifyReqCentralConnectorException(e, "checkout:" +  e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new ReqtifyReqCentralConnectorException(e, "checkout:" +  e.getMessage());
        } finally {
            if (pushedContext == null) {
                ContextUtil.popContext(context);
            }
            context.commitWithCheck();
        }
        return result;
    }

    public static String[] checkinStart(Context context, String objectId, String file, String serverUrl, String comment, String format) throws ReqtifyReqCentralConnectorException {
        Debug.debugMessage(context, "checkinStart", objectId, file, serverUrl, format);
        String result[] = new String[2];
        CommonDocument common = null;
        DomainObject dom = null;
        try {
            Map fileMap = new HashMap();
            // The comment becomes the check-in reason attribute passed to both version calls.
            fileMap.put(DomainConstants.ATTRIBUTE_CHECKIN_REASON, comment);
            common = new CommonDocument(objectId);
            common.open(context);
            StringList slFileName = new StringList();
            slFileName.add(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
            Map fileNamesMap = common.getInfo(context, slFileName);
            StringList fileNames = (StringList) fileNamesMap.get(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
            // A name already in the active version means a revision: the document is locked if
            // needed, revised, then always unlocked, even if reviseVersion throws or the lock
            // predates this call; otherwise a new version is created.
            if ((fileNames != null) && (fileNames.contains(file))) {
                if (!common.isLocked(context)) {
                    common.lock(context);
                }
                try {
                    common.reviseVersion(context, file, file, fileMap);
                } finally {
                    common.unlock(context);
                }
            } else {
                common.createVersion(context, comment, file, fileMap);
            }

            dom = new DomainObject(objectId);
            dom.open(context);

            ArrayList toCheckin = new ArrayList();
            // A null or empty format falls back to the generic format.
            if ((format == null) || (format.length() == 0)) {
                format = DomainConstants.FORMAT_GENERIC;
            }
            toCheckin.add(new BusinessObjectProxy(objectId, format, file, true, false));
            TicketWrapper ticketWrapper = CheckinStart.doIt(context, serverUrl, toCheckin);

            result[0] = ticketWrapper.getActionURL();
            result[1] = ticketWrapper.getExportString();
        } catch (Exception e) {
            throw new ReqtifyReqCentralConnectorException(e, "checkinStart:" + e.getMessage());
        } finally {
            // Both handles are closed whether or not a ticket was obtained.
            if (common != null) {
                common.closeObject(context, common.isOpen());
            }
            if (dom != null) {
                dom.closeObject(context, dom.isOpen());
            }
        }
        return result;
    }

    public static String checkinEnd(Context context, String exportString) throws ReqtifyReqCentralConnectorException {
        Debug.debugMessage(context, "checkinEnd", exportString);
        // Success is the only value returned; failures surface as exceptions.
        String result = "Success";
        boolean withTransaction = false;
        try {

            // A transaction is opened only when a change id is present; if doIt throws, it is
            // aborted.
            if (ConnectorUtils.getChangeId(context) != null) {
                withTransaction = true;
                ContextUtil.startTransaction(context, true);
            }

            CheckinEnd.doIt(context, exportString);
            if (withTransaction) {
                // A failure in the commit also reaches the catch and aborts the transaction.
                ContextUtil.commitTransaction(context);
            }
        } catch (Exception e) {
            if (withTransaction) {
                ContextUtil.abortTransaction(context);
            }
            throw new ReqtifyReqCentralConnectorException(e, "checkinEnd:" + e.getMessage());
        }
        return result;
    }
}
