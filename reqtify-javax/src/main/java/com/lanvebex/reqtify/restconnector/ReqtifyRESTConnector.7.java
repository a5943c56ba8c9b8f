/*
 * Exposes server-side operations on ENOVIA business objects through a REST service, for use by a
 * Reqtify connector: deleting objects, connecting and disconnecting them with ordering attributes,
 * setting relationship attributes, starting file checkout and checkin through FCS tickets,
 * locking, access checks and id lookups. Every method wraps its failures in the inner exception,
 * with the method name as a message prefix. Ids taken from input are checked against a
 * digits-and-dots pattern before they are placed in an MQL command. checkout, checkinStart,
 * checkinEnd and checkAccess each call context.start themselves and call commitContext in a
 * finally block. The later checkin steps rely on the ticket strings returned by the earlier ones.
 */
package com.lanvebex.reqtify.restconnector;

import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.fcs.mcs.CheckinEnd;
import com.matrixone.fcs.mcs.CheckinStart;
import com.matrixone.fcs.mcs.Checkout;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;
import matrix.util.StringList;

@ClassBased
public class ReqtifyRESTConnector extends RestService {

	/**
	 * Selects only the related object's id, so each map from getRelatedObjects has an "id" key
	 * that can be compared with the target id.
	 */
	public static final StringList ID_OBJECT_SELECTS = new StringList("id");

	/**
	 * The disconnect and attribute paths read "id[connection]" from the maps fetched with these
	 * selects.
	 */
	public static final StringList BASIC_RELATION_SELECTS = new StringList(ReqtifyRESTConnector.BASIC_RELATION_INFOS);

	/**
	 * Adds the ordering attributes to the connection id and type, so relMaps can be sorted and the
	 * neighbours' positions read when an object is inserted after another.
	 */
	public static final StringList RELATION_SELECTS_WITH_ORDER = new StringList(new String[] { "id[connection]",
			"type", "attribute[TreeOrder]", DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER });

	/**
	 * Exception used by all the functions of ReqtifyRESTConnector.
	 */
	public final class ReqtifyReqCentralConnectorException extends Exception {
		private static final long serialVersionUID = 1L;

		public ReqtifyReqCentralConnectorException(String message) {
			super(message);
		}

		/**
		 * The cause is printed, not stored. It is printed only when it is not already one of these
		 * exceptions, so a nested rethrow does not print the trace a second time.
		 */
		public ReqtifyReqCentralConnectorException(Exception e, String message) {
			super(message);
			if (!(e instanceof ReqtifyReqCentralConnectorException)) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			// The message is shown with an "ERROR: " prefix.
			return new StringBuilder("ERROR: ").append(super.getMessage()).toString();
		}
	}

	/**
	 * Deletes objects normally first. If that fails and exactly one unforced id was given, the
	 * object is force-deleted when it is a generic Reqtify document. A forced delete removes each
	 * id with MQL in its own transaction, so one failing id is logged and skipped while the others
	 * stay deleted. Without force, the first failure is rethrown as a wrapped exception.
	 */
	public void deleteObjects(Context context, String[] objIds, boolean forced)
			throws ReqtifyReqCentralConnectorException, FrameworkException {
		debugMessage(context, "deleteObjects", Arrays.toString(objIds), Boolean.toString(forced));
		String user = context.getUser();
		try {
			// first try without force
			DomainObject.deleteObjects(context, objIds);
		} catch (Exception e) {
			if (objIds.length == 1 && !forced) {
				try {
					// Switches to the super-user context so the object can be opened and read.
					// popContext in the finally block restores the caller's context even when this
					// fails.
					ContextUtil.pushContext(context);
					BusinessObject bo = new DomainObject(objIds[0]);
					bo.open(context);
					// An example is an object whose type matches getGenericDocumentType(user),
					// ignoring case, and whose name is "Reqtify_Spec". It qualifies, whereas a
					// name such as "Spec_Reqtify" does not.
					if (bo.getTypeName().equalsIgnoreCase(getGenericDocumentType(user))
							&& bo.getName().matches("^Reqtify_.*")) {
						// Reqtify generic documents are always force-deleted
						forced = true;
					} else {
						bo.close(context);
					}
				} catch (Exception ee) {
					throw new ReqtifyReqCentralConnectorException(ee, new StringBuilder("deleteObjects:").append(ee.getMessage()).toString());
				} finally {
					ContextUtil.popContext(context);
				}
			}
			if (forced) {
				try {
					// Commits the transaction in which the plain delete failed, then opens a fresh
					// update transaction for the per-id deletions.
					context.commitWithCheck();
					context.start(true, true, true);
					for (String objId : objIds) {
						// A savepoint is set before each id, so a failing deletion is rolled back
						// alone and does not discard the ones committed before it.
						ContextUtil.setSavePoint(context, "reqtify");
						try {
							// An invalid id throws here and is handled like a failed MQL delete:
							// it is logged, rolled back to the savepoint and skipped.
							checkIfParameterIsEnoviaId(objId);
							MqlUtil.mqlCommand(context, false, true, "del bus $1;", true, objId);
							// Commits this deletion at once and reopens a transaction, so a later
							// failure cannot undo it.
							context.commit();
							context.start(true, true, true);
						} catch (Exception mqle) {
							debugErrorMessageSpecificUser(user, new StringBuilder("deleteObjects:mql:").append(objId).append(":").append(mqle.getMessage()).toString());
							ContextUtil.abortSavePoint(context, "reqtify");
						}
					}
				} catch (Exception ee) {
					ContextUtil.abortSavePoint(context, "reqtify");
					throw new ReqtifyReqCentralConnectorException(ee, new StringBuilder("deleteObjects:mqle:").append(ee.getMessage()).toString());
				}
			} else {
				throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("deleteObjects:").append(e.getMessage()).toString());
			}
		}

	}
	
	/**
	 * Returns three raw MQL outputs in a fixed order: requirement, chapter and comment revise
	 * actions. Each is the "current" state of the matching "eService Trigger Program Parameters"
	 * object, dumped with "|".
	 */
	public String[] getReviseActions(Context context) throws ReqtifyReqCentralConnectorException {
		debugMessage(context, "getReviseActions");
		String[] res = new String[3];
		try {
			res[0] = MqlUtil
					.mqlCommand(context,
							"temp query bus \"eService Trigger Program Parameters\" TypeRequirementReviseAction RevisionSpecStructureChildren select current dump |;", true, false);
			res[1] = MqlUtil
					.mqlCommand(context,
							"temp query bus \"eService Trigger Program Parameters\" TypeChapterReviseAction RevisionSpecStructureChildren select current dump |;", true, false);
			res[2] = MqlUtil
					.mqlCommand(context,
							"temp query bus \"eService Trigger Program Parameters\" TypeCommentReviseAction RevisionSpecStructureChildren select current dump |;", true, false);
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getReviseActions:").append(e.getMessage()).toString());
		}
		return res;
	}

	private void checkIfParameterIsEnoviaId(String objId) throws ReqtifyReqCentralConnectorException {
		// The whole string must be one or more digits or dots. "12345.6789.1.2" passes, but "abc",
		// "12-3" and "" throw. A null id throws NullPointerException from matches.
		if (!objId.matches("\\A^([\\d\\.]+)$\\Z")) {
			throw new ReqtifyReqCentralConnectorException(new StringBuilder("invalid ENOVIA id:").append(objId).toString());
		}
	}
	
	/**
	 * The result is index-aligned with childRelationShipNames: res[i] is the property value
	 * printed for the i-th relationship. A failure on any name aborts the whole call.
	 */
	public String[] getPropertyIncludeRerouteNewVersion(Context context, String[] childRelationShipNames)			throws ReqtifyReqCentralConnectorException {
		debugMessage(context, "getPropertyIncludeRerouteNewVersion",  Arrays.toString(childRelationShipNames));
		String[] res = new String[childRelationShipNames.length];
		int i=0;
		try {
			for (String childRelationShipName : childRelationShipNames) {
				res[i] = MqlUtil
						.mqlCommand(context, true, false, "print rel $1 select $2 dump $3;", true, childRelationShipName, "property[IPML.IncludeOnRerouteNewVersion]", "|");
				i++;
			}
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getPropertyIncludeRerouteNewVersion:").append(e.getMessage()).toString());
		}
		return res;
	}

	private boolean setBusModified(Context context, String busId, String date) throws Exception {
		debugMessage(context, "setBusModified", busId, date);
		try {
			checkIfParameterIsEnoviaId(busId);
			// The date must look like M/D/YYYY H:MM:SS followed by AM or PM, with one- or
			// two-digit month, day and hour. Any other shape is rejected before MQL runs.
			if (!date.matches("\\A^(\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}:\\d{2} (?:AM|PM))$\\Z")) {
				throw new ReqtifyReqCentralConnectorException(new StringBuilder("invalid date:").append(date).toString());
			}
			MqlUtil.mqlCommand(context, "modify bus $1 modified $2;", true, busId, date);
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("setBusModified:").append(e.getMessage()).toString());
		}
		return true;
	}

	/**
	 * busId is concatenated directly into the command rather than passed as a parameter, so the id
	 * check before it is what limits the text to digits and dots. The raw MQL output is returned.
	 */
	private String expandBus(Context context, String busId) throws Exception {
		debugMessage(context, "expandBus", busId);
		try {
			checkIfParameterIsEnoviaId(busId);
			return MqlUtil
					.mqlCommand(
							context,
							new StringBuilder("expand bus ").append(busId)
									.append(" from type PLMDocConnection select bus paths[SemanticRelation].path.element[0].physicalid;").toString(),
							false, false);
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("expandBus:").append(e.getMessage()).toString());
		}
	}

	/**
	 * The same as the full overload, with no ordering applied.
	 */
	public String objectRelationshipConnect(Context context, String fromObjectId, String toObjectId,
			String relationshipName, boolean isAddingAction) throws Exception {
		return objectRelationshipConnect(context, fromObjectId, toObjectId, relationshipName, isAddingAction, null);
	}

	/**
	 * Connect two objects with a relation ship. fromObject can be an ENOVIA id of any
	 * topic. toObject can be an ENOVIA id of a chapter or other topics.
	 * 
	 * @param context
	 *            the matrix context
	 * @param fromObjectId
	 *            from object id
	 * @param toObjectId
	 *            to object id
	 * @param relationshipName
	 *            relation name to connect the two given objects
	 * @param isAddingAction
	 *            is create action
	 * @param previousIdOrSequenceOrder can be an index(decimal) that indicates the index of
	 *            the insertion or an M1 id of the object after which the object should be inserted
	 * @return the id of the relationship when connecting, null when disconnecting
	 * @throws Exception
	 */
	public String objectRelationshipConnect(Context context, String fromObjectId, String toObjectId,
			String relationshipName, boolean isAddingAction, String previousIdOrSequenceOrder) throws Exception {
		debugMessage(context, "objectRelationshipConnect", fromObjectId, toObjectId, relationshipName, Boolean.toString(isAddingAction), previousIdOrSequenceOrder);
		DomainObject obj = null;
		String relId = null;
		try {
			obj = new DomainObject(fromObjectId);
			if (isAddingAction) {
				// add becomes false when toObjectId is already connected, so that no duplicate
				// connection is created and the existing connection id is reused.
				Boolean add = true;
				// get all connected relation (first level)
				MapList relMaps = obj
						.getRelatedObjects(context, relationshipName, "*", ID_OBJECT_SELECTS, RELATION_SELECTS_WITH_ORDER,
								false, true, (short) 1, "", "", 0);
				// Sorts by relationship name as a string, then by TreeOrder and sequence order as
				// reals. The walk below then visits connections in position order. A single entry
				// needs no sort.
				if (relMaps.size() > 1) {
					relMaps.sortStructure(context, new StringBuilder("relationship,attribute[TreeOrder],")
							.append(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER).toString(), ",",
							"string,real,real", ",");
				}
				// loop among relations to check if the object is already linked
				// with the objects
				for (Object relMapObj : relMaps) {
					@SuppressWarnings("unchecked")
					Map<String, String> relMap = (Map<String, String>) relMapObj;
					if (relMap.get("id").equals(toObjectId)) {
						// if connection already exists skip it
						add = false;
						relId = relMap.get("id[connection]");
						break;
					}
				}
				if (add) {
					// connect returns a map from each target id to its new connection id.
					Map<String, String> map = DomainRelationship.connect(context, obj, relationshipName, true,
							new String[] { toObjectId });
					relId = map.get(toObjectId);
				}
				Double treeOrder = null;
				// Ordering is applied only when a value is given other than the literal "(null)".
				// An M1 id is turned into a computed position. Any other value is written to both
				// order attributes as it stands.
				if (previousIdOrSequenceOrder != null && !previousIdOrSequenceOrder.equals("(null)")) {
					if (isM1Id(previousIdOrSequenceOrder)) {
						String seqOrder1 = null, seqOrder2 = null;
						// Finds the order of the entry whose id is previousIdOrSequenceOrder, then
						// stops at the entry after it. Each order is TreeOrder when that key is
						// present, otherwise the sequence order.
						for (Object relMapObj : relMaps) {
							@SuppressWarnings("unchecked")
							Map<String, String> relMap = (Map<String, String>) relMapObj;
							if (seqOrder1 != null) {
								seqOrder2 = relMap.containsKey("attribute[TreeOrder]") ? relMap.get("attribute[TreeOrder]") : relMap.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
								break;
							}
							if (relMap.get("id").equals(previousIdOrSequenceOrder)) {
								seqOrder1 = relMap.containsKey("attribute[TreeOrder]") ? relMap.get("attribute[TreeOrder]") : relMap.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
							}
						}
						// halfway between the previous object and the next one, or previous + 1 if there is no next one;
						// a previous object that is not connected counts as 0
						treeOrder = seqOrder2 != null ? (float)((Float.valueOf(seqOrder1) + Float.valueOf(seqOrder2))/2) : Float.valueOf(seqOrder1 == null ? "0" : seqOrder1)+1.0;
					}
					// Both order attributes get the same value, on the new connection or on the
					// reused existing one.
					Relationship rs = new Relationship(relId);
					AttributeList al = new AttributeList();
					al.add(new Attribute(new AttributeType(DomainConstants.ATTRIBUTE_SEQUENCE_ORDER), treeOrder != null ? String.valueOf(treeOrder) : previousIdOrSequenceOrder));
					al.add(new Attribute(new AttributeType("TreeOrder"), treeOrder != null ? String.valueOf(treeOrder) : previousIdOrSequenceOrder));
					rs.setAttributeValues(context, al);
				}

			} else {
				// get all connected relation (first level)
				MapList relMaps = obj
						.getRelatedObjects(context, relationshipName, "*", ID_OBJECT_SELECTS, BASIC_RELATION_SELECTS,
								false, true, (short) 1, "", "", 0);
				// loop among relations to check if the object is already linked
				// with the objects
				for (Object relMapObj : relMaps) {
					@SuppressWarnings("unchecked")
					Map<String, String> relMap = (Map<String, String>) relMapObj;
					if (relMap.get("id").equals(toObjectId)) {
						// relationship found so we delete it
						DomainRelationship.disconnect(context, relMap.get("id[connection]"));
					}
				}
			}
		} catch (MatrixException e) {
			// Only MatrixException is wrapped here; other exceptions propagate unchanged. The
			// finally block still closes the from-object.
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("objectRelationshipConnect:").append(e.getMessage()).toString());
		} finally {
			if (obj != null) {
				obj.closeObject(context, obj.isOpen());
			}
		}

		return relId;
	}

	/**
	 * Sets the attribute on every connection of relationType from fromId to toId. When none
	 * exists, nothing changes and no error is raised.
	 */
	public void setRelationshipAttribute(Context context, String fromId, String toId, String relationType,
			String attrName, String attrValue) throws Exception {
		debugMessage(context, "setRelationshipAttribute", fromId, toId, relationType, attrName, attrValue);
		DomainObject fromObject = null;

		try {
			fromObject = new DomainObject(fromId);
			// get all connected relation (first level)
			MapList relMaps = fromObject
					.getRelatedObjects(context, relationType, "*", ID_OBJECT_SELECTS, BASIC_RELATION_SELECTS, false, true,
							(short) 1, "", "", 0);
			// loop among relations to check if the object is already linked
			// with the objects
			for (Object relMapObj : relMaps) {
				@SuppressWarnings("unchecked")
				Map<String, String> relMap = (Map<String, String>) relMapObj;
				if (relMap.get("id").equals(toId)) {
					// relationship found so we set attribute value
					Relationship rs = new Relationship(relMap.get("id[connection]"));
					AttributeList al = new AttributeList();
					al.add(new Attribute(new AttributeType(attrName), attrValue));
					rs.setAttributeValues(context, al);
				}
			}
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("setRelationshipAttribute:").append(e.getMessage()).toString());
		} finally {
			if (fromObject != null) {
				fromObject.closeObject(context, fromObject.isOpen());
			}
		}
	}

	/**
	 * Builds an FCS checkout ticket for fileName on oids[0]. It returns { action URL, URL-encoded
	 * export string }. Super-user context is used only when the person has no EXCLocation
	 * property.
	 */
	private String[] checkout(Context context, String[] oids, String fileName, String url) throws Exception {
		debugMessage(context, "checkout", Arrays.toString(oids), fileName, url);
		String[] returnString = new String[2];
		Map mapEXCLocation = null;
		try {
			context.start(true);
			mapEXCLocation = (Map) PersonUtil.getPersonProperty(context, "EXCLocation");
			// get admin privileges
			if (mapEXCLocation == null)
				ContextUtil.pushContext(context);

			DomainObject obj = new DomainObject(oids[0]);
			// get file list
			MapList ml = obj.getAllFiles(context);
			// retrieve files with same name and get format
			String format = DomainConstants.FORMAT_GENERIC;
			for (Object object : ml) {
				Map<?, ?> m = (Map<?, ?>) object;
				// Keys "1", "2", … are checked in each file map against fileName. The break leaves
				// only the inner loop, so a later matching map overwrites the format. When nothing
				// matches, the generic format is kept.
				for (int i = 1; i < m.size(); i++) {
					if (fileName.equals((String) m.get(String.valueOf(i)))) {
						format = (String) m.get("format");
						break;
					}
				}
			}

			ArrayList<BusinessObjectProxy> bops = new ArrayList<BusinessObjectProxy>();

			BusinessObjectProxy bproxy = new BusinessObjectProxy(oids[0], format, fileName, false, false);
			bops.add(bproxy);
			TicketWrapper ticket = Checkout.doIt(context, url, bops);
			returnString[0] = ticket.getActionURL();
			returnString[1] = URLEncoder.encode(ticket.getExportString(), "UTF-8");
		} catch (MatrixException me) {
			// when a second id is given, abort the transaction and retry
			// the same process with that id
			if (oids.length == 2) {
				context.abort();
				returnString = checkout(context, new String[] { oids[1] }, fileName, url);
			} else
				throw new ReqtifyReqCentralConnectorException(me, new StringBuilder("checkout:").append(me.getMessage()).toString());
		} catch (UnsupportedEncodingException e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("checkout:").append(e.getMessage()).toString());
		} finally {
			// Runs after both success and failure. popContext happens under the same null check as
			// pushContext, so the two stay paired.
			commitContext(context);
			// remove admin privileges
			if (mapEXCLocation == null)
				ContextUtil.popContext(context);

		}
		return returnString;
	}

	/**
	 * Revises the version when docName is already a file of the active version, locking the
	 * document first if it is unlocked. Otherwise it creates a new version. It then opens an FCS
	 * checkin ticket and returns { action URL, export string }, the export string without the URL
	 * encoding used by checkout.
	 */
	private String[] checkinStart(Context context, String oid, String docName, String url, String checkInMessage,
			String format) throws Exception {

		debugMessage(context, "checkinStart", oid, docName, url, format);
		String[] returnString = new String[2];
		CommonDocument object = null;
		DomainObject bo = null;
		try {
			context.start(true);
			Map<String, String> attrMap = new HashMap<String, String>();
			attrMap.put(DomainConstants.ATTRIBUTE_CHECKIN_REASON, checkInMessage);

			// check whether the file exists in the active version
			object = new CommonDocument(oid);
			object.open(context);
			StringList selectList = new StringList();
			selectList.add(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
			Map<?, ?> selectMap = object.getInfo(context, selectList);
			StringList fileList = (StringList) selectMap.get(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);

			if ((fileList != null) && (fileList.contains(docName))) {
				// this is an existing file that needs to be revised
				// lock the document while revising it
				if (!object.isLocked(context)) {
					object.lock(context);
				}
				object.reviseVersion(context, docName, docName, attrMap);
				object.unlock(context);
			} else {
				object.createVersion(context, checkInMessage, docName, attrMap);
			}

			bo = new DomainObject(oid);
			bo.open(context);

			ArrayList<BusinessObjectProxy> bops = new ArrayList<BusinessObjectProxy>();

			// A null or empty format falls back to the generic format, as in checkout.
			if (format == null || format.length() == 0) {
				format = DomainConstants.FORMAT_GENERIC;
			}

			BusinessObjectProxy bproxy = new BusinessObjectProxy(oid, format, docName, true, false);
			bops.add(bproxy);

			TicketWrapper ticket = CheckinStart.doIt(context, url, bops);
			returnString[0] = ticket.getActionURL();
			returnString[1] = ticket.getExportString();
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("checkinStart:").append(e.getMessage()).toString());
		} finally {
			if (object != null) {
				object.closeObject(context, object.isOpen());
			}
			if (bo != null) {
				bo.closeObject(context, bo.isOpen());
			}
			commitContext(context);
		}
		return returnString;
	}

	/**
	 * Completes a checkin using the receipt from the FCS upload. It returns "Success" or throws.
	 */
	private String checkinEnd(Context context, String receipt) throws Exception {
		debugMessage(context, "checkinEnd", receipt);
		String returnString = "Success";

		try {
			context.start(true);
			CheckinEnd.doIt(context, receipt);
		} catch (MatrixException me) {
			throw new ReqtifyReqCentralConnectorException(me, new StringBuilder("checkinEnd:").append(me.getMessage()).toString());
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("checkinEnd:").append(e.getMessage()).toString());
		} finally {
			commitContext(context);
		}
		return returnString;
	}

	/**
	 * Locks when lock is true and unlocks otherwise. Both MatrixException and other failures are
	 * wrapped with the same prefix.
	 */
	public void lockObject(Context context, String objId, Boolean lock) throws Exception {
		debugMessage(context, "lockObject", objId, lock.toString());
		DomainObject obj = null;
		try {
			obj = new DomainObject(objId);
			if (lock) {
				obj.lock(context);
			} else {
				obj.unlock(context);
			}
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("lockObject:").append(e.getMessage()).toString());
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("lockObject:").append(e.getMessage()).toString());
		}
	}

	public boolean checkAccess(Context context, String objId, String order) throws Exception {
		debugMessage(context, "checkAccess", objId, order);
		DomainObject obj = null;
		try {
			context.start(true);
			obj = new DomainObject(objId);
			// Only the exact, case-sensitive value "checkOut" selects the first access code. Any
			// other order, including "checkout", uses the second.
			if (order.equals("checkOut")) {
				return obj.checkAccess(context, (short) 3);
			} else {
				return obj.checkAccess(context, (short) 4);
			}
		} catch (MatrixException me) {
			throw new ReqtifyReqCentralConnectorException(me, new StringBuilder("checkAccess:").append(me.getMessage()).toString());
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("checkAccess:").append(e.getMessage()).toString());
		} finally {
			commitContext(context);
		}
	}

	/**
	 * Returns {@literal bo} if it is the object {@literal objectId}; otherwise closes it and opens
	 * the object {@literal objectId}.
	 */
	public DomainObject checkAndSetOpenedObj(Context context, DomainObject bo, String objectId) throws Exception {
		// Ids are compared ignoring case. A different object is closed and a new one opened, so
		// callers must keep using the returned reference.
		if ((bo != null) && !bo.getId(context).equalsIgnoreCase(objectId)) {
			closeOpenedObject(context, bo);
			bo = null;
		}
		if (bo == null) {
			bo = new DomainObject(objectId);
			bo.open(context);
		}
		return bo;
	}

	/**
	 * Closes {@literal bo} if it is not null.
	 */
	public void closeOpenedObject(Context context, DomainObject bo) throws Exception {
		if (bo != null) {
			bo.closeObject(context, bo.isOpen());
			bo = null;
		}
	}
	
	/**
	 * get the ENOVIA id of the objet with M1 id {@literal id} from the map {@literal mapIds}
	 * 
	 * @param id the M1 id of the objet
	 * @param mapIds the map with key = M1 id, value = ENOVIA id (physical id)
	 * @return the ENOVIA id (physical id) or null if "(null)" or the default value {@literal id} if the ENOVIA id of the object can't be found in {@literal mapIds}.
	 */
	public String getEnoviaId(String id, Map<String, String> mapIds) {
		// For example, with mapIds {"R1" → "1234.5"}, "R1" gives "1234.5", while "1234.5" is not a
		// key and is returned unchanged.
		if ("(null)".equals(id)) {
			return null;
		} else {
			String enoviaId = mapIds.get(id);
			return enoviaId == null ? id : enoviaId;
		}
	}

}
