/*
 * Runs a batch of edits against the 3DSpace database from one POST body, which is split on "/##/"
 * into a flat token list of action codes, each followed by a fixed number of parameter tokens.
 * Actions run in order through two authoring handlers that are created on first use and kept on
 * the connector. As objects are created, revised or replaced, caller keys are mapped to database
 * ids, so later actions in the same batch can refer to objects made earlier. Many actions set a
 * save point and, on a ReqtifyReqCentralConnectorException, log the error, abort the save point
 * and go on to the next action. Any other exception ends the batch. The commit runs in a finally
 * block whether or not the loop finished, and the non-internal key/id pairs are returned as
 * alternating strings.
 */
package com.lanvebex.reqtify.restconnector;

import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.reqtify.accessor.BO;
import com.lanvebex.reqtify.accessor.DocumentFile;
import com.lanvebex.reqtify.accessor.EnoviaObject;
import com.lanvebex.reqtify.authoring.DomainObjectAuthoringHandler;
import com.lanvebex.reqtify.authoring.ParameterAuthoringHandler;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.DomainObjectUtils;
import com.lanvebex.reqtify.utils.IdUtils;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

/*
 * Connector doing the real changes into 3DSpace
 */
@ClassBased
public class AuthoringReqtifyRESTConnector extends ReqtifyRESTConnector  {


	/**
	 * Domain authoring handler kept on the instance, built lazily by getDomainAuthoringHandler and
	 * cleared by the "reset" action; several cases call it directly after a getter call in the
	 * same case has set it.
	 */
	DomainObjectAuthoringHandler doAuthoring = null;
	ParameterAuthoringHandler parameterAuthoring= null;

	/**
	 * Builds the handler only when the field is null, but calls initAuthoringParameters with the
	 * current context and request on every call, so each action that goes through this getter
	 * refreshes the handler's parameters before using it.
	 */
	private DomainObjectAuthoringHandler getDomainAuthoringHandler(Context context, HttpServletRequest request) {

		if (doAuthoring==null){
			doAuthoring = new DomainObjectAuthoringHandler(context, request);
		}
		doAuthoring.initAuthoringParameters(context, request);

		return doAuthoring;
	}
	/**
	 * Always throws UnsupportedOperationException, which is unchecked, so the
	 * ReqtifyReqCentralConnectorException catch blocks in the action cases do not catch it; it
	 * reaches the outer catch in runActions and ends the batch.
	 */
	private void getCATFLAuthoringHandler(Context context, HttpServletRequest request) throws ReqtifyReqCentralConnectorException {

		throw new java.lang.UnsupportedOperationException("FL authoring not supported with this webservice");
	}
	
	/**
	 * Same lazy build and per-call re-initialisation as the domain handler getter, but for the
	 * handler that creates, modifies and deletes parameters (actions E, G, e, g).
	 */
	private ParameterAuthoringHandler getParameterAuthoringHandler(Context context, HttpServletRequest request) {
		if (parameterAuthoring==null){
			parameterAuthoring = new ParameterAuthoringHandler(context, request);
		}
		parameterAuthoring.initAuthoringParameters(context, request);

		return parameterAuthoring;

	}

	/**
	 * Executes action inputs against the Matrix database
	 * @param context
	 * @param request
	 * @param inputs
	 * 			 list of actions for 3dspace 
	 * 		      inputs format:
	 * 			 	"action" "parameters"...
	 * 				|- each item separated by "/##/" -|
	 * 
	 * 		     "action" list :
	 *						A : set attribute of domain object
	 *						a : set attribute of relationship
	 *						B : lock object
	 *						b : unlock object
	 *						C : connect objects in SAFE mode
	 *						c : connect objects in UNSAFE mode
	 *						d : connect objects, then delete the second one
	 *						E : create parameter on domain object and map its id
	 *						e : delete parameter of domain object
	 *						f : delete document file
	 *						G : create parameter on domain object
	 *						g : modify parameter of domain object
	 *						H : add/update extension and attribute to domain object
	 *						h : copy attributes from a domain object into another domain object
	 *						I : connect to an object found by attribute value in SAFE mode
	 *						i : connect to an object found by attribute value in UNSAFE mode
	 *						J : connect to latest revision in SAFE mode
	 *						j : connect to latest revision in UNSAFE mode
	 *						K : connect with an extended target in SAFE mode
	 *						k : connect with an extended target and identifier
	 *						L : join command in SAFE mode
	 *						l : join command in UNSAFE mode
	 *						M : move object
	 *						m : get or create object with additional keys
	 *						N : get or create object from a source object
	 *						n : get or create object from a source object with an extra parameter
	 *						o : delete objects
	 *						x : delete objects (with deletion flag set)
	 *						P : promote object
	 *						p : demote object
	 *						Q : get or create object
	 *						q : get or create object with an extra parameter
	 *						R : revise object
	 *						r : revise object with additional options
	 *						S : set security context
	 *						T : no operation
	 *						F, O, U, v : FL authoring (not supported)
	 *						replace : replace and map the resulting id
	 *						insert : insert between two objects
	 *						reset : reset authoring handlers
	 *
	 * @return
	 * 			mapped ids, as key/value pairs
	 * @throws Exception
	 */
	private String[] runActions(Context context, HttpServletRequest request, String[] inputs) throws Exception {
		// One debug message is opened for the whole run and is closed by the second
		// debugMessageEnd in the finally block, after the nested commit message.
		Debug debug=new Debug();
		debug.debugMessageStart(context, InetAddress.getLocalHost().getHostName()+" runActions", inputs);
		// Caller key to database id; passed to IdUtils.getEnoviaId so a token can be resolved
		// against ids produced earlier in the same run, and returned to the caller at the end.
		Map<String, String> mappedIds = new HashMap<String, String>();
		// Keys stored by the revise actions (R, r) under the old internal id; they take part in
		// lookups but are left out of the returned pairs.
		Set<String> internalIds = new HashSet<String>();
		
		// Object left open between actions; cases that work on another object call
		// closeOpenedObject first, and the finally block closes whatever is still open.
		DomainObject currentDomainObject = null;
		try {
			debug.debugMessageStart(context, "context.start");
			// The context is started once before any action, and the only commit happens in the
			// finally block, so all actions of the batch share one start/commit pair.
			ConnectorUtils.startContext(context);
			debug.debugMessageEnd(context);

			// i always points at an action code; each case sets additionalActionItems to the
			// number of parameter tokens it read, and i += that plus the loop's i++ lands on the
			// next code. Example: tokens [C, k1, k2, rel, T]: at i=0 "C" reads 3, i becomes 3 then
			// 4, which is "T". Too few tokens raise ArrayIndexOutOfBoundsException, which the
			// outer catch wraps.
			for (int i=0; i<inputs.length; i++) {	

				debug.debugMessageStart(context, "action "+inputs[i]);
				
				int additionalActionItems = 0;
				switch (inputs[i]) {

					// Get-or-create: tokens i+2 and i+3 are passed swapped into the handler, i+4
					// is resolved through the map, i+6 becomes null when it equals "(null)" in any
					// case, and the resulting object id is stored under key i+1; 6 parameter
					// tokens.
					case "Q" :
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);
						String mappedId = IdUtils.getEnoviaId(inputs[i+4], mappedIds);
						
						currentDomainObject = this.getDomainAuthoringHandler(context, request).getOrCreateObject(context, inputs[i+3], inputs[i+2], inputs[i+5], mappedId, "", true, null, inputs[i+6].equalsIgnoreCase("(null)") ? null :inputs[i+6]);
						mappedIds.put(inputs[i+1], currentDomainObject.getId(context));
						additionalActionItems = 6;
						break;
						
					// Same as "Q" with one extra raw token i+7 passed at the end, so 7 parameter
					// tokens.
					case "q" :
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+4], mappedIds);
						
						currentDomainObject = this.getDomainAuthoringHandler(context, request).getOrCreateObject(context, inputs[i+3], inputs[i+2], inputs[i+5], mappedId, "", true, null, inputs[i+6].equalsIgnoreCase("(null)") ? null :inputs[i+6], inputs[i+7]);
						mappedIds.put(inputs[i+1], currentDomainObject.getId(context));
						additionalActionItems = 7;
						break;
						
					// Adds a second resolved id from i+5 as the source object and passes the "{0}
					// ({1})" pattern to the handler; the "(null)" check moves to i+7; 7 parameter
					// tokens.
					case "N" :
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+4], mappedIds);
						String mappedSourceId = IdUtils.getEnoviaId(inputs[i+5], mappedIds);
						
						currentDomainObject = this.getDomainAuthoringHandler(context, request).getOrCreateObject(context, inputs[i+3], inputs[i+2], inputs[i+6], mappedId, mappedSourceId, true, "{0} ({1})", inputs[i+7].equalsIgnoreCase("(null)") ? null :inputs[i+7]);
						mappedIds.put(inputs[i+1], currentDomainObject.getId(context));
						additionalActionItems = 7;
						break;
					// Same as "N" with one extra raw token i+8, so 8 parameter tokens.
					case "n" :
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+4], mappedIds);
						mappedSourceId = IdUtils.getEnoviaId(inputs[i+5], mappedIds);
						
						currentDomainObject = this.getDomainAuthoringHandler(context, request).getOrCreateObject(context, inputs[i+3], inputs[i+2], inputs[i+6], mappedId, mappedSourceId, true, "{0} ({1})", inputs[i+7].equalsIgnoreCase("(null)") ? null :inputs[i+7], inputs[i+8]);
						mappedIds.put(inputs[i+1], currentDomainObject.getId(context));
						additionalActionItems = 8;
						break;
					// Like "N" but passes null where the other get-or-create cases pass true, and
					// adds raw tokens i+8 and i+9, so 9 parameter tokens.
					case "m" :
						
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+4], mappedIds);
						mappedSourceId = IdUtils.getEnoviaId(inputs[i+5], mappedIds);
						
						currentDomainObject = this.getDomainAuthoringHandler(context, request).getOrCreateObject(context, inputs[i+3], inputs[i+2], inputs[i+6], mappedId, mappedSourceId, null, "{0} ({1})", inputs[i+7].equalsIgnoreCase("(null)") ? null :inputs[i+7], inputs[i+8], inputs[i+9]);
						mappedIds.put(inputs[i+1], currentDomainObject.getId(context));
						additionalActionItems = 9;
						break;
					// The save point is set before the id lookup so that a handler failure can be
					// rolled back with abortSavePoint; the failure is only logged and the batch
					// continues.
					case "H" :
						this.getDomainAuthoringHandler(context, request).setSavePoint(context);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						
						try {
							// Two-step lookup: if the first resolution does not give an id
							// accepted by isM1Id, the result is resolved through the map once more
							// before use.
							if(!IdUtils.isM1Id(mappedId)){
								mappedId=IdUtils.getEnoviaId(mappedId,mappedIds);
							}
							
							doAuthoring.setExtensionAndAttribute(context, mappedId, inputs[i+2], inputs[i+3], inputs[i+4]);	
						} catch (ReqtifyReqCentralConnectorException e) {
							currentDomainObject = null;
							Debug.errorMessage(context, e.getMessage());
							doAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 4;
						break;
					// The source token i+1 is taken raw and resolved through the map only when it
					// is not an M1 id; the target is resolved once up front and again if still not
					// an M1 id; 4 parameter tokens.
					case "h" :
						this.getDomainAuthoringHandler(context, request).setSavePoint(context);

						String mappedSourceId2 = inputs[i+1];
						String mappedTargetId = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						
						try {
							if(!IdUtils.isM1Id(mappedSourceId2)){
								mappedSourceId2=IdUtils.getEnoviaId(mappedSourceId2,mappedIds);
							}
							
							if(!IdUtils.isM1Id(mappedTargetId)){
								mappedTargetId=IdUtils.getEnoviaId(mappedTargetId,mappedIds);
							}
								
							doAuthoring.copyAttributes(context, mappedSourceId2, mappedTargetId, inputs[i+3], inputs[i+4]);	
						} catch (ReqtifyReqCentralConnectorException e) {
							currentDomainObject = null;
							Debug.errorMessage(context, e.getMessage());
							doAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 4;
						break;
					// FL actions "O", "U" and "F" throw inside the getter call, so the parameter
					// counts set after it are never reached and the batch ends here.
					case "O" :
						this.getCATFLAuthoringHandler(context, request);
						additionalActionItems = 6;
						break;

					case "U" :
						this.getCATFLAuthoringHandler(context, request);
						additionalActionItems = 3;
						break;

					case "F" :
						this.getCATFLAuthoringHandler(context, request);
						additionalActionItems = 8;
						break;

					// Token i+1 is the number of keys that follow, so "o/##/2/##/k1/##/k2" gives
					// keyItems {k1, k2} and skips 1+2 = 3 tokens. The keys are passed raw, not
					// resolved through the map. A non-numeric count raises NumberFormatException
					// and a negative one NegativeArraySizeException; both end the batch.
					case "o" :
						Integer parametersCount = Integer.parseInt(inputs[i+1]);
						String[] keyItems = new String[parametersCount];
						for (int j=0; j<parametersCount; j++) {
							keyItems[j] = inputs[i+2+j];
						}

						this.getDomainAuthoringHandler(context, request).deleteObjects(context, keyItems, false);
						
						additionalActionItems = 1 + parametersCount;
						break;

					// Same layout as "o", but deleteObjects is called with the flag set to true.
					case "x" :
						parametersCount = Integer.parseInt(inputs[i+1]);
						keyItems = new String[parametersCount];
						for (int j=0; j<parametersCount; j++) {
							keyItems[j] = inputs[i+2+j];
						}
						
						this.getDomainAuthoringHandler(context, request).deleteObjects(context, keyItems, true);
						additionalActionItems = 1 + parametersCount;
						break;

					// Reads ids from i+3+j, one position later than "o", so token i+2 is skipped:
					// with a count of 2 it reads i+3 and i+4 and skips 2+2 = 4 tokens. The
					// physical ids are looked up before the FL getter throws and ends the batch.
					case "v" :
						parametersCount = Integer.parseInt(inputs[i+1]);

						ArrayList<String> physicalIds = new ArrayList<String>();

						for (int j=0; j<parametersCount; j++) {
							physicalIds.add(IdUtils.getPhysicalId(context, inputs[i+2+1+j]));
						}

						this.getCATFLAuthoringHandler(context, request);
						
						additionalActionItems = 2 + parametersCount;
						break;

					// Move with three resolved ids and two raw tokens; there is no save point or
					// catch here, so a handler failure ends the batch.
					case "M" :
						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						String mappedId2 = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						String mappedId3 = IdUtils.getEnoviaId(inputs[i+3], mappedIds);
						
						this.getDomainAuthoringHandler(context, request).moveObject(context, mappedId, mappedId2, mappedId3, inputs[i+4], inputs[i+5]);
						
						additionalActionItems = 5;
						break;
						
					// Connects i+1 to i+2 with relationship i+3 and the first flag false, then
					// sets the save point again after the connect succeeds and before the second
					// object is deleted; a failure in either step is logged and aborted.
					case "d" :	
						
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedId2 = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						
						this.getDomainAuthoringHandler(context, request).setSavePoint(context);
						try {
							doAuthoring.objectRelationshipConnect(context, mappedId, mappedId2, inputs[i+3], false, false);
							doAuthoring.setSavePoint(context);
							doAuthoring.deleteObjects(context, new String[] {mappedId2}, false);
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							doAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 3;
						break;
					
					// Direct connect with the first flag true; unlike most connect cases it sets
					// no save point and does not close the current object, so a failure ends the
					// batch.
					case "C" :
						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedId2 = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						this.getDomainAuthoringHandler(context, request).objectRelationshipConnect(context, mappedId, mappedId2, inputs[i+3], true, false);
						additionalActionItems = 3;
						break;

					// Looks up objects with token i+4 and the attribute/value pair i+2/i+3 and
					// connects to the last instance returned. If that instance has a null id
					// nothing happens; if none are found a message is logged. Token i+6 equal to
					// "true" in any case swaps the two ends; i+5 is the relationship; 6 parameter
					// tokens.
					case "I" :	

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedSourceId2 = inputs[i+2];
						String mappedTargetId2 = inputs[i+3];
						BO boAgent = new BO(context);
						EnoviaObject[] connData = boAgent.getEnoviaObjectInstances(inputs[i+4], mappedSourceId2, mappedTargetId2);

						if (connData.length>0) {
							mappedTargetId2 = connData[connData.length-1].getId();
							if (mappedTargetId2 != null) {

								if (Boolean.parseBoolean(inputs[i+6])) {
									String tmp = mappedId;
									mappedId = mappedTargetId2;
									mappedTargetId2 = tmp;
								}
								this.getDomainAuthoringHandler(context, request).setSavePoint(context);
								try {
									doAuthoring.objectRelationshipConnect(context, mappedId, mappedTargetId2, inputs[i+5], true, false);
								} catch (ReqtifyReqCentralConnectorException e) {
									Debug.errorMessage(context, e.getMessage());
									doAuthoring.abortSavePoint(context);
								}
							}
						} else {
							Debug.errorMessage(context, "Object with '"+mappedSourceId2+"'=='"+mappedTargetId2+"' not found.");
						}
						additionalActionItems = 6;
						break;

					// Same as "I" but closes the current object first and connects with the first
					// flag false.
					case "i" :	
						
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedSourceId2 = inputs[i+2];
						mappedTargetId2 = inputs[i+3];
						boAgent = new BO(context);
						connData = boAgent.getEnoviaObjectInstances(inputs[i+4], mappedSourceId2, mappedTargetId2);

						if (connData.length>0) {
							mappedTargetId2 = connData[connData.length-1].getId();
							if (mappedTargetId2 != null) {

								if (Boolean.parseBoolean(inputs[i+6])) {
									String tmp = mappedId;
									mappedId = mappedTargetId2;
									mappedTargetId2 = tmp;
								}
								this.getDomainAuthoringHandler(context, request).setSavePoint(context);
								try {
									doAuthoring.objectRelationshipConnect(context, mappedId, mappedTargetId2, inputs[i+5], false, false);
								} catch (ReqtifyReqCentralConnectorException e) {
									Debug.errorMessage(context, e.getMessage());
									doAuthoring.abortSavePoint(context);
								}
							}
						} else {
							Debug.errorMessage(context, "Object with '"+mappedSourceId2+"'=='"+mappedTargetId2+"' not found.");
						}
						additionalActionItems = 6;
						break;


					// Same as "C" with the first flag false; also no save point, so failures end
					// the batch.
					case "c" :	
						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedId2 = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						this.getDomainAuthoringHandler(context, request).objectRelationshipConnect(context, mappedId, mappedId2, inputs[i+3], false, false);
						additionalActionItems = 3;
						break;

					// connects to the latest revision found by name when the id is not an M1 id
					case "J" :	

						// When token i+2 passes isM1Id it is used as is; otherwise objects of type
						// i+3 with that name and any revision, excluding the "Version" policy, are
						// searched and the first after a descending string sort by name then
						// revision is taken. Because the sort is on strings, revision "9" comes
						// before "10".
						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedSourceId2 = inputs[i+2];
						mappedTargetId2 = mappedSourceId2;
						boolean revisionFound = true;
						if (!IdUtils.isM1Id(mappedSourceId2)) {
							MapList tmpResult = DomainObject.findObjects(context, inputs[i+3], mappedSourceId2, "*", "*", "*", "(policy != \"Version\")", true, new StringList(new String[] {"id", "name", "revision"}));
							// With no match the connect is skipped without any log message, though
							// the swap below still runs on the unused values.
							if (tmpResult.isEmpty()) {
								revisionFound = false;
							} else {
								tmpResult.sortStructure("name,revision", "descending", "String,String");
								mappedTargetId2 = ((Map<String,String>) tmpResult.get(0)).get("id");
							}
						}
						// Token i+5 equal to "true" in any case reverses the connection direction;
						// i+4 is the relationship; 5 parameter tokens in all.
						if (Boolean.parseBoolean(inputs[i+5])) {
							String tmp = mappedId;
							mappedId = mappedTargetId2;
							mappedTargetId2 = tmp;
						}
						if (revisionFound) {
							this.getDomainAuthoringHandler(context, request).setSavePoint(context);
							try {
								doAuthoring.objectRelationshipConnect(context, mappedId, mappedTargetId2, inputs[i+4], true, false);
							} catch (ReqtifyReqCentralConnectorException e) {
								Debug.errorMessage(context, e.getMessage());
								doAuthoring.abortSavePoint(context);
							}
						}
						additionalActionItems = 5;
						break;

					case "j" :	
						
						// Same latest-revision lookup as "J", after closing the current object,
						// and connecting with the first flag false.
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedSourceId2 = inputs[i+2];
						mappedTargetId2 = mappedSourceId2;
						revisionFound = true;
						if (!IdUtils.isM1Id(mappedSourceId2)) {
							MapList tmpResult = DomainObject.findObjects(context, inputs[i+3], mappedSourceId2, "*", "*", "*", "(policy != \"Version\")", true, new StringList(new String[] {"id", "name", "revision"}));
							if (tmpResult.isEmpty()) {
								revisionFound = false;
							} else {
								tmpResult.sortStructure("name,revision", "descending", "String,String");
								mappedTargetId2 = ((Map<String,String>) tmpResult.get(0)).get("id");
							}
						}
						if (Boolean.parseBoolean(inputs[i+5])) {
							String tmp = mappedId;
							mappedId = mappedTargetId2;
							mappedTargetId2 = tmp;
						}
						if (revisionFound) {
							this.getDomainAuthoringHandler(context, request).setSavePoint(context);
							try {
								doAuthoring.objectRelationshipConnect(context, mappedId, mappedTargetId2, inputs[i+4], false, false);
							} catch (ReqtifyReqCentralConnectorException e) {
								Debug.errorMessage(context, e.getMessage());
								doAuthoring.abortSavePoint(context);
							}
						}
						additionalActionItems = 5;
						break;

					case "K" :	
						
						// Resolves i+1, i+2 and the extended target i+5; token i+4 swaps the first
						// two ids; the connect always gets true and a null extended identifier; 5
						// parameter tokens.
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedSourceId2 = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						mappedTargetId2 = IdUtils.getEnoviaId(inputs[i+5], mappedIds);
						String mappedExtendedTargetId = null;

						if (Boolean.parseBoolean(inputs[i+4])) {
							String tmp = mappedId;
							mappedId = mappedSourceId2;
							mappedSourceId2 = tmp;
						}
						this.getDomainAuthoringHandler(context, request).setSavePoint(context);
						try {
							doAuthoring.objectRelationshipConnect(context, mappedId, mappedSourceId2, inputs[i+3], true, mappedTargetId2, mappedExtendedTargetId);
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							doAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 5;
						break;
						
					case "k" :	
						
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedSourceId2 = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						// Unlike "K", the caller supplies the identifier and the deep flag, and
						// the action takes 7 parameters.
						String extendedInternalItemIdentifier = inputs[i+6];
						// Token i+7 is read with Boolean.parseBoolean, so only "true" in any case
						// sets the flag; anything else, including an empty token, gives false.
						boolean deepIlc = Boolean.parseBoolean(inputs[i+7]);
						mappedTargetId2 = IdUtils.getEnoviaId(inputs[i+5], mappedIds);

						if (Boolean.parseBoolean(inputs[i+4])) {
							String tmp = mappedId;
							mappedId = mappedSourceId2;
							mappedSourceId2 = tmp;
						}
						this.getDomainAuthoringHandler(context, request).setSavePoint(context);
						try {
							doAuthoring.objectRelationshipConnect(context, mappedId, mappedSourceId2, inputs[i+3], deepIlc, mappedTargetId2, extendedInternalItemIdentifier);
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							doAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 7;
						break;
					case "L" :	
						
						// Connects only when the first resolved id passes isM1Id; otherwise the FL
						// getter throws UnsupportedOperationException, which this catch does not
						// handle, so the batch ends. The save point is set only in the M1 branch;
						// 4 parameter tokens.
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedSourceId2 = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						try {
							if (IdUtils.isM1Id(mappedId)) {
								if (Boolean.parseBoolean(inputs[i+4])) {
									String tmp = mappedId;
									mappedId = mappedSourceId2;
									mappedSourceId2 = tmp;
								}
								this.getDomainAuthoringHandler(context, request).setSavePoint(context);
								this.getDomainAuthoringHandler(context, request).objectRelationshipConnect(context, mappedId, mappedSourceId2, inputs[i+3], true, false);
							} else {
								this.getCATFLAuthoringHandler(context, request);
							}
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							this.getDomainAuthoringHandler(context, request).abortSavePoint(context);
						}
						additionalActionItems = 4;
						break;
					case "l" :	
						
						// Same as "L" but the connect is made with the first flag false.
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedSourceId2 = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						try {
							if (IdUtils.isM1Id(mappedId)) {
								if (Boolean.parseBoolean(inputs[i+4])) {
									String tmp = mappedId;
									mappedId = mappedSourceId2;
									mappedSourceId2 = tmp;
								}
								this.getDomainAuthoringHandler(context, request).setSavePoint(context);
								this.getDomainAuthoringHandler(context, request).objectRelationshipConnect(context, mappedId, mappedSourceId2, inputs[i+3], false, false);
							} else {
								this.getCATFLAuthoringHandler(context, request);
							}
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							this.getDomainAuthoringHandler(context, request).abortSavePoint(context);
						}
						additionalActionItems = 4;
						break;
						
					// No parameters: additionalActionItems stays 0, so the loop moves on by one
					// token.
					case "T" :
						
						break;
					case "A" :
						// The handler receives and returns the current object, so a run of "A"
						// actions on the same object can keep it open; on failure the current
						// object is dropped and the save point aborted; 3 parameter tokens.
						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);

						try {
							this.getDomainAuthoringHandler(context, request).setSavePoint(context);
							currentDomainObject = doAuthoring.setEntityAttribute(context, currentDomainObject, mappedId, inputs[i+2], inputs[i+3]);
						} catch (ReqtifyReqCentralConnectorException e) {
							currentDomainObject = null;
							Debug.errorMessage(context, e.getMessage());
							doAuthoring.abortSavePoint(context);
						}
						
						additionalActionItems = 3;
						break;

					case "a" :
						// Here the save point is set before the current object is closed. Token
						// i+4 equal to "true" swaps the two ends; i+3 is the relationship, i+5 and
						// i+6 the attribute and value; 6 parameter tokens.
						this.getDomainAuthoringHandler(context, request).setSavePoint(context);
						
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);
		
						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						mappedId2 = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						if (Boolean.parseBoolean(inputs[i+4])) {
							String tmp = mappedId;
							mappedId = mappedId2;
							mappedId2 = tmp;
						}

						try {
							doAuthoring.setRelationshipAttribute(context, mappedId, mappedId2, inputs[i+3], inputs[i+5], inputs[i+6]);
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							doAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 6;
						break;

					case "E" :
						// The owner comes from i+2 and the new parameter's id is stored under key
						// i+1; if creation fails the key is not mapped, so later lookups of that
						// key get whatever getEnoviaId returns for an unmapped token.
						mappedId = IdUtils.getEnoviaId(inputs[i+2], mappedIds);
						try {
							this.getParameterAuthoringHandler(context, request).setSavePoint(context);
							String id = parameterAuthoring.createParameter(context, mappedId, inputs[i+3], inputs[i+4], inputs[i+5], inputs[i+6]).getId(context);
							mappedIds.put(inputs[i+1], id);
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							parameterAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 6;
						break;
					case "G" :
						// Same creation as "E", but the owner comes from i+1 and nothing is
						// mapped, so 5 parameter tokens.
						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						try {
							this.getParameterAuthoringHandler(context, request).setSavePoint(context);
							parameterAuthoring.createParameter(context, mappedId, inputs[i+2], inputs[i+3], inputs[i+4], inputs[i+5]);
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							parameterAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 5;
						break;	
					case "e" :
						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						try {
							this.getParameterAuthoringHandler(context, request).setSavePoint(context);
							
							// Like "A", the current object is handed to the handler and replaced
							// by its return value, and set to null on failure; 4 parameter tokens.
							currentDomainObject = parameterAuthoring.deleteParameter(context, currentDomainObject, mappedId, inputs[i+2], inputs[i+3], inputs[i+4]);
						} catch (ReqtifyReqCentralConnectorException e) {
							currentDomainObject = null;
							Debug.errorMessage(context, e.getMessage());
							parameterAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 4;
						break;
					case "g" :
						// An empty id or unit token becomes null instead of being resolved, so the
						// handler can tell "not given" from a mapped id; 6 parameter tokens.
						mappedId = inputs[i+1].length() > 0 ? IdUtils.getEnoviaId(inputs[i+1], mappedIds) : null;
						String mappedUnitId = inputs[i+2].length() > 0 ? IdUtils.getEnoviaId(inputs[i+2], mappedIds) : null;

						try {
							this.getParameterAuthoringHandler(context, request).setSavePoint(context);
							currentDomainObject =  parameterAuthoring.modifyParameter(context, currentDomainObject, mappedId, mappedUnitId, inputs[i+3], inputs[i+4], inputs[i+5], inputs[i+6]);
						} catch (ReqtifyReqCentralConnectorException e) {
							currentDomainObject = null;
							Debug.errorMessage(context, e.getMessage());
							parameterAuthoring.abortSavePoint(context);
						}
						additionalActionItems = 6;
						break;	
					case "replace" :
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						// Only tokens i+1, i+7, i+8 and i+10 are read, yet 10 tokens are skipped
						// so the layout stays aligned; the id returned by replace is stored under
						// the raw token i+1.
						String longId1 = inputs[i+1];
						String declutchedRelationshipNames = inputs[i+7];
						String xmlConfiguration = inputs[i+8];
						String newSourceId = inputs[i+10];
						try {
							this.getDomainAuthoringHandler(context, request).setSavePoint(context);
							mappedIds.put(longId1, this.getDomainAuthoringHandler(context, request).replace(context, declutchedRelationshipNames, xmlConfiguration, newSourceId));
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							this.getDomainAuthoringHandler(context, request).abortSavePoint(context);
						}
						additionalActionItems = 10;
						break;
					case "insert" :
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedSourceId = IdUtils.getEnoviaId(inputs[i+1],mappedIds);
						mappedId = IdUtils.getEnoviaId(inputs[i+2],mappedIds);
						try {
							this.getDomainAuthoringHandler(context, request).setSavePoint(context);
							// Boolean.valueOf gives true only for "true" in any case; source and
							// target are resolved through the map; 4 parameter tokens.
							this.getDomainAuthoringHandler(context, request).insert(context, mappedSourceId, mappedId, inputs[i+3], Boolean.valueOf(inputs[i+4]));
						} catch (ReqtifyReqCentralConnectorException e) {
							Debug.errorMessage(context, e.getMessage());
							this.getDomainAuthoringHandler(context, request).abortSavePoint(context);
						}
						additionalActionItems = 4;
						break;
						
					case "R" :
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						// The old internal id is taken raw, the new revision's id is stored under
						// it and under key i+1, and it is recorded as internal. Example: tokens R,
						// k, old, false give mapping {old: new, k: new}, and only the pair k, new
						// is returned.
						String internalId = inputs[i+2];
						String mappedRevisedId = this.getDomainAuthoringHandler(context, request).reviseObject(context, internalId, Boolean.valueOf(inputs[i+3]));
						mappedIds.put(internalId,mappedRevisedId);
						mappedIds.put(inputs[i+1],mappedRevisedId);
						internalIds.add(internalId);
						additionalActionItems = 3;
						break;
						
					case "r" :
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						internalId = inputs[i+2];
						// Same as "R" with three extra raw options i+4 to i+6, so 6 parameter
						// tokens.
						mappedRevisedId = this.getDomainAuthoringHandler(context, request).reviseObject(context, internalId, Boolean.valueOf(inputs[i+3]), inputs[i+4], inputs[i+5], inputs[i+6]);
						mappedIds.put(internalId,mappedRevisedId);
						mappedIds.put(inputs[i+1],mappedRevisedId);
						internalIds.add(internalId);

						additionalActionItems = 6;
						break;
					case "P" :
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						// Promotes with the resolved id from i+1 and raw token i+2; "p" makes the
						// same call with false to demote; 2 parameter tokens each.
						this.getDomainAuthoringHandler(context, request).promoteDemote(context, mappedId, inputs[i+2], true);
						additionalActionItems = 2;
						break;
					case "p" :		
						DomainObjectUtils.closeOpenedObject(context, currentDomainObject);

						mappedId = IdUtils.getEnoviaId(inputs[i+1], mappedIds);
						this.getDomainAuthoringHandler(context, request).promoteDemote(context, mappedId, inputs[i+2], false);
						
						additionalActionItems = 2;
						break;
					
					case "S" :
						String role = inputs[i+1];
						// An empty or "(null)" role falls back to the person's default security
						// context; if that is empty too, the role is left unchanged, otherwise it
						// is applied with the "ctx::" prefix.
						if (role.isEmpty() || "(null)".equals(role)){
							role = PersonUtil.getDefaultSecurityContext(context);
						}
							
						if(!role.isEmpty()) context.resetRole("ctx::"+role);
						additionalActionItems = 1;
						break;
					
					case "B" :
						// The lock and unlock actions pass token i+1 raw, without resolving it
						// through the map.
						this.getDomainAuthoringHandler(context, request).lockObject(context, inputs[i+1], true);
						additionalActionItems = 1;
						break;	
						
					case "b" :
						this.getDomainAuthoringHandler(context, request).lockObject(context, inputs[i+1], false);
						additionalActionItems = 1;
						break;		
						
					case "f" :
						
						// Both tokens are passed raw to DocumentFile; 2 parameter tokens.
						new DocumentFile(context).deleteDocumentFile(inputs[i+1], inputs[i+2]);
						additionalActionItems = 2;
						break;		
						
					// Reset authoring handlers
					case "reset" :
						// Clearing both fields makes the next getter call build new handlers;
						// takes no parameter tokens.
						doAuthoring = null;
						parameterAuthoring= null;
						break;
					default :
						// Any unknown code, including an empty token, ends the batch; since
						// parameters are skipped by count, a parameter token that matches a code
						// is never read as an action.
						throw new ReqtifyReqCentralConnectorException("Unknown action: "+inputs[i]);

				}
			
				// skip the parameters of the action
				i += additionalActionItems;

				debug.debugMessageEnd(context);
			}
		} catch (Exception e) {
			// Every failure, including ones from lookups or parsing, is rewrapped with a
			// "runActions:" prefix; the pending finally block still runs first.
			throw new ReqtifyReqCentralConnectorException(e, "runActions:"+e.getMessage());
		} finally {
				// Runs on success and on failure, so the commit call happens for whatever actions
				// ran before an error.
				DomainObjectUtils.closeOpenedObject(context, currentDomainObject);
				
				debug.debugMessageStart(context, "commitContext");
				context.commitWithCheck();
				debug.debugMessageEnd(context);
				debug.debugMessageEnd(context);
		}
	
		// Two slots for each mapped key not recorded as internal; for example, 3 mapped entries
		// with 1 internal id give a length of 4. HashMap order is unspecified, but each key is
		// always directly followed by its id.
		String[] results = new String[2*(mappedIds.size()-internalIds.size())];
		int index = 0;
		for(Map.Entry<String, String> mappedIdEntry : mappedIds.entrySet()) {
						
			String internal = mappedIdEntry.getKey();
						
			if(!internalIds.contains(internal)) {
				results[index++] =internal;
				results[index++] = mappedIdEntry.getValue();
			} 			
		}	
		
		return results;

	}

	/**
	 * Runs the actions given as a "/##/" separated string
	 * @param request
	 * 
	 * @param jsonExtractInput
	 * 
	 * @return
	 * 			mapped ids, as key/value pairs
	 * @exception 
	 * 			Exception
	 */
	
	@Path("/runActions")
	@POST
	@Produces("application/json; charset=utf-8")
	public Response runActions(@jakarta.ws.rs.core.Context HttpServletRequest request, String jsonExtractInput) throws Exception {

		// The service name is declared before authentication, so it is set on both the
		// unauthorised and the error paths.
		declareServiceName("Reqtify/runActions");

		try {

			// A null context from authentication is answered with 401 and no action is run.
			Context context = myAuthenticate(request);
			
			if (context!=null){
				
				// The limit -1 keeps trailing empty tokens, so empty parameters keep their
				// positions; a trailing separator, as in "T/##/", leaves a final empty token that
				// ends up in the unknown-action error.
				return Response.ok(runActions(context,request,jsonExtractInput.split("/##/",-1))).build();
				
			} else {
				
				return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
				
			}
			
		} catch(Exception e) {
			
			// Any failure, including the wrapped runActions error, becomes a 500 whose body is
			// only the exception message.
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

}
