/*
 * Relays client requests to accessor, tree-extraction, authoring and file-transfer helpers that
 * work on a matrix.db.Context. Each endpoint, directly or through a shared private method, follows
 * the same steps. It records a service name with declareServiceName, gets a context from
 * myAuthenticate, builds a fresh helper on that context, calls one helper method and wraps the
 * result in a Response. A null context gives 401 with the text "Unauthorised Access", and any
 * exception gives 500 carrying the exception message. List values arrive as one string joined by
 * "/##/" and are split here or converted with ConnectorUtils.reqtifyStringAsArray.
 */
package com.lanvebex.reqtify.restconnector;

import java.util.List;
import java.util.Map;

import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.reqtify.accessor.BO;
import com.lanvebex.reqtify.accessor.ConvertionOptions;
import com.lanvebex.reqtify.accessor.DocumentFile;
import com.lanvebex.reqtify.accessor.Effectivity;
import com.lanvebex.reqtify.accessor.EnoviaObject;
import com.lanvebex.reqtify.accessor.Find;
import com.lanvebex.reqtify.accessor.Parameter;
import com.lanvebex.reqtify.accessor.ReviseInfo;
import com.lanvebex.reqtify.accessor.Types;
import com.lanvebex.reqtify.authoring.DomainObjectAuthoringHandler;
import com.lanvebex.reqtify.extract.tree.DomainObjectExtractHandler;
import com.lanvebex.reqtify.extract.tree.ExpandHandler;
import com.lanvebex.reqtify.extract.tree.ImplementLinksExtractHandler;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.FCSUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

/**
 * Relies on declareServiceName and myAuthenticate from ReqtifyRESTConnector. Every handler calls
 * declareServiceName before authenticating, so the name is set even when the request is then
 * refused. The methods shown keep no fields of their own: each request builds its own BO, Types,
 * handler or other helper, so calls do not share helper state.
 */
@ClassBased
public class DOReqtifyRESTConnector extends ReqtifyRESTConnector {
	/**
	 * Reads its inputs from two different places: objId comes from the query string and
	 * attributeName from the form body, so a client must send both in one POST.
	 * BO.getAttributeValue returns a list of strings, which becomes the JSON body.
	 */
	@POST
	@Path("/getAttributeValue")
	@Produces({"application/json; charset=utf-8"})
	public Response getAttributeValue(@Context HttpServletRequest request, @QueryParam("objId") String objId, @FormParam("attributeName") String attributeName) throws Exception {
		declareServiceName("Reqtify/getAttributeValue");
		try {
			// myAuthenticate reports a failed login by returning null rather than throwing. The
			// null check below turns that into 401, while anything thrown by it or by the accessor
			// is caught and becomes 500.
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				BO bo = new BO(context);
				List<String> value = bo.getAttributeValue(objId, attributeName);
				return Response.ok(value).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			// When the exception has no message, entity(null) sends the 500 response with no body
			// text, so a client cannot rely on an error string being present.
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	/**
	 * Batch form of getAttributeValue, read from the query string. Both parameters are lists
	 * joined by "/##/". For example, objIds "1.2/##/3.4" and attributeNames "Title/##/Owner" each
	 * become two-element arrays. The result is a list of maps from attribute name to a list of
	 * values, serialised as JSON.
	 */
	@GET
	@Path("/getAttributesValues")
	@Produces({"application/json; charset=utf-8"})
	public Response getAttributesValues(@Context HttpServletRequest request, @QueryParam("objIds") String objIds, @QueryParam("attributeNames") String attributeNames) throws Exception {
		declareServiceName("Reqtify/getAttributesValues");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				BO bo = new BO(context);
				// A missing query parameter arrives as null, and the split then throws inside the
				// try, so the caller gets 500, not 400. String.split without a limit drops
				// trailing empty entries, so "a/##/" yields just ["a"].
				List<Map<String, List<String>>> values = bo.getAttributesValues(objIds.split("/##/"), attributeNames.split("/##/"));
				return Response.ok(values).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * Answers with plain-text true or false from the static Types check, which needs no Types
	 * instance.
	 */
	@GET
	@Path("/checkIfEnoviaBusinessTypeExists")
	@Produces({"text/plain"})
	public Response checkIfEnoviaBusinessTypeExists(@Context HttpServletRequest request, @QueryParam("btName") String btName) throws Exception {
		declareServiceName("Reqtify/checkIfEnoviaBusinessTypeExists");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				// The primitive result is boxed so the text/plain writer can emit it as the
				// literal word true or false.
				Boolean result = Boolean.valueOf(Types.checkIfEnoviaBusinessTypeExists(context, btName));
				return Response.ok(result).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * Shared body of the GET and POST routes on /getEnoviaBusinessTypeStructure. relationshipNames
	 * is split on "/##/" before Types builds the structure string for fromType. mode is passed
	 * through unchanged, and what each value selects is decided inside Types.
	 */
	private Response getEnoviaBusinessTypeStructure(@Context HttpServletRequest request, String fromType, int mode, String relationshipNames) throws Exception {
		declareServiceName("Reqtify/getEnoviaBusinessTypeStructure");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				Types types = new Types(context);
				// An empty relationshipNames still splits into [""], one blank entry rather than
				// an empty array. Types therefore always receives at least one element. A null
				// value would throw here and be reported as 500.
				String[] relNames = relationshipNames.split("/##/");
				String str = types.getEnoviaBusinessTypeStructure(fromType, mode, relNames);
				return Response.ok(str).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}	
	}
	
	@GET
	@Path("/getEnoviaBusinessTypeStructure")
	@Produces({"application/json; charset=utf-8"})
	public Response getEnoviaBusinessTypeStructureGet(@Context HttpServletRequest request, @QueryParam("fromType") String fromType, @QueryParam("mode") int mode, @DefaultValue("") String relationshipNames) throws Exception {
		return getEnoviaBusinessTypeStructure(request, fromType, mode, relationshipNames);
	}

	/**
	 * Uses the same binding as the GET route: fromType and mode come from the query string and
	 * relationshipNames from the body. Both routes share one implementation and one service name.
	 */
	@POST
	@Path("/getEnoviaBusinessTypeStructure")
	@Produces({"application/json; charset=utf-8"})
	public Response getEnoviaBusinessTypeStructurePost(@Context HttpServletRequest request, @QueryParam("fromType") String fromType, @QueryParam("mode") int mode, @DefaultValue("") String relationshipNames) throws Exception {
		return getEnoviaBusinessTypeStructure(request, fromType, mode, relationshipNames);
	}
	
	/**
	 * The route path is /getParameterDimensions, while the method and the recorded service name
	 * use getParameterAllDimensions. Clients must call the path, not the method name. The
	 * dimension names come back as a JSON array of strings.
	 */
	@GET
	@Path("/getParameterDimensions")
	@Produces({"application/json; charset=utf-8"})
	public Response getParameterAllDimensions(@Context HttpServletRequest request) throws Exception {
		declareServiceName("Reqtify/getParameterAllDimensions");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				Parameter parameter = new Parameter(context);
				String[] dimensions = parameter.getParameterAllDimensions();
				return Response.ok(dimensions).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * Looks up the unit names that Parameter associates with one dimension name given in the query
	 * string. The array is returned as JSON. A missing dimension is passed on as null to the
	 * accessor.
	 */
	@GET
	@Path("/getRelatedUnits")
	@Produces({"application/json; charset=utf-8"})
	public Response getRelatedUnits(@Context HttpServletRequest request, @QueryParam("dimension") String dimension) throws Exception {
		declareServiceName("Reqtify/getRelatedUnits");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				Parameter parameter = new Parameter(context);
				String[] units = parameter.getRelatedUnits(dimension);
				return Response.ok(units).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	/**
	 * For one source type and one relationship name, returns the types that Types reports for that
	 * pair as a JSON array. Neither parameter is split, so each must be a single name.
	 */
	@GET
	@Path("/getToObjectTypeFromTypeFollowingRelation")
	@Produces({"application/json; charset=utf-8"})
	public Response getToObjectTypeFromTypeFollowingRelation(@Context HttpServletRequest request, @QueryParam("type") String type, @QueryParam("relationshipName") String relationshipName) throws Exception {
		declareServiceName("Reqtify/getToObjectTypeFromTypeFollowingRelation");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				Types types = new Types(context);
				String[] toTypes = types.getToObjectTypeFromTypeFollowingRelation(type, relationshipName);
				return Response.ok(toTypes).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}	

	/**
	 * The EnoviaObject built from objId is itself the response entity. What the client receives is
	 * therefore however the JSON provider serialises that object. Any failure while constructing
	 * it surfaces as 500.
	 */
	@GET
	@Path("/getObjectContents")
	@Produces({"application/json; charset=utf-8"})
	public Response getObjectContents(@Context HttpServletRequest request, @QueryParam("objId") String objId) throws Exception {
		declareServiceName("Reqtify/getObjectContents");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				EnoviaObject eObject = new EnoviaObject(context, objId);
				return Response.ok(eObject).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}	

	/**
	 * The unannotated typesAndAttributes parameter is the raw request body, a list joined by
	 * "/##/". Types.listObjectTypesAttributeTypes decides how type and attribute names pair up
	 * inside that list. Its result array is returned in order as JSON.
	 */
	@POST
	@Path("/listObjectTypesAttributeTypes")
	@Produces({"application/json; charset=utf-8"})
	public Response listObjectTypesAttributeTypes(@Context HttpServletRequest request, String typesAndAttributes) throws Exception {
		declareServiceName("Reqtify/listObjectTypesAttributeTypes");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				Types types = new Types(context);
				String[] attributeTypes = types.listObjectTypesAttributeTypes(typesAndAttributes.split("/##/"));
				return Response.ok(attributeTypes).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}	

	/**
	 * The form field is objIdOrType (singular) though the variable is objIdOrTypes. Its value is
	 * split on "/##/" into one entry per object id or type, and the attribute names are applied to
	 * each.
	 */
	@POST
	@Path("/getObjectAttributes")
	@Produces({"application/json; charset=utf-8"})
	public Response getObjectAttributes(@Context HttpServletRequest request, @FormParam("objIdOrType") String objIdOrTypes, @FormParam("attributeNames") String attributeNames) throws Exception {
		declareServiceName("Reqtify/getObjectAttributes");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				BO bo = new BO(context);
				// An empty attributeNames is mapped to a zero-length array, because "".split
				// returns [""], which would otherwise pass one blank name. For example, "" gives
				// [] and "A/##/B" gives ["A","B"]. A missing field is null and throws on length(),
				// giving 500.
				String[] attNames = attributeNames.length() == 0? new String[0] : attributeNames.split("/##/");
				String[] attributes = bo.getObjectAttributes(objIdOrTypes.split("/##/"), attNames);
				return Response.ok(attributes).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	/**
	 * Returns the configurations that Effectivity finds for objectId, as EnoviaObject entries
	 * serialised to JSON. childRelationshipNames is optional and defaults to an empty string.
	 */
	@POST
	@Path("/getConfigurations")	
	@Produces({"application/json; charset=utf-8"})
	public Response getConfigurations(@Context HttpServletRequest request, @FormParam("objectId") String objectId,
		@DefaultValue("") @FormParam("childRelationshipNames") String childRelNames) throws Exception {
		declareServiceName("Reqtify/getConfigurations");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				Effectivity effectivity = new Effectivity(context);
				// The default "" splits to [""], so Effectivity always receives at least one
				// relationship-name element, possibly blank.
				EnoviaObject[] configurations = effectivity.getConfigurations(objectId, childRelNames.split("/##/"));
				return Response.ok(configurations).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}	
	
	/**
	 * Shared body of the GET and POST /getInstances routes. It asks BO for instances of type
	 * filtered by match and returns them as a JSON array of EnoviaObject. Neither argument is
	 * split, so type is a single value.
	 */
	private Response getInstances(@Context HttpServletRequest request, String type, String match) {
		declareServiceName("Reqtify/getInstances");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				BO bo = new BO(context);
				EnoviaObject[] instances = bo.getInstances(type, match);
				return Response.ok(instances).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
		
	}
	
	/**
	 * Form-body variant. match defaults to "" when absent, and type may be null if the field is
	 * missing.
	 */
	@POST
	@Path("/getInstances")
	@Produces({"application/json; charset=utf-8"})		
	public Response getInstancesPost(@Context HttpServletRequest request, @FormParam("type") String type,
		@DefaultValue("") @FormParam("match") String match) throws Exception {
		return getInstances(request, type, match);
	}
	
	/**
	 * Query-string variant with the same defaults as the POST route. Both routes record the
	 * service name Reqtify/getInstances.
	 */
	@GET
	@Path("/getInstances")
	@Produces({"application/json; charset=utf-8"})		
	public Response getInstancesGet(@Context HttpServletRequest request, @QueryParam("type") String type,
		@DefaultValue("") @QueryParam("match") String match) throws Exception {
		return getInstances(request, type, match);		
	}	

	/**
	 * Extends getInstances with an optional condition and an options list. condition and options
	 * have no default, so an absent form field arrives as null.
	 */
	@POST
	@Path("/getInstancesWithCondition")
	@Produces({"application/json; charset=utf-8"})		
	public Response getInstancesWithCondition(@Context HttpServletRequest request, @FormParam("type") String type,
		@DefaultValue("") @FormParam("match") String match,
		@FormParam("condition") String condition,
		@FormParam("options") String options
		) throws Exception {
		declareServiceName("Reqtify/getInstancesWithCondition");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				BO bo = new BO(context);
				// An empty condition is passed as null, and a missing field is null already, so
				// both reach BO as null. Any other string is passed unchanged. options goes
				// through ConnectorUtils.reqtifyStringAsArray rather than a plain split.
				EnoviaObject[] instances = bo.getInstancesWithCondition(type, match, "".equals(condition)?null:condition, ConnectorUtils.reqtifyStringAsArray(options));
				return Response.ok(instances).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}	
	
	/**
	 * Returns one string as text/plain. The form field accessName feeds the variable accesName,
	 * and accessType is passed along beside it to BO.
	 */
	@POST
	@Path("/getInstanceIdAndFileVersionWithAccessName")
	@Produces({"text/plain"})		
	public Response getInstanceIdAndFileVersionWithAccessName(@Context HttpServletRequest request, @FormParam("accessName") String accesName, @FormParam("accessType") String accessType) throws Exception {
		declareServiceName("Reqtify/getInstanceIdAndFileVersionWithAccessName");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				BO bo = new BO(context);
				String instance = bo.getInstanceIdAndFileVersionWithAccessName(accesName, accessType);
				return Response.ok(instance).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}	
	
	/**
	 * Returns the file version string that DocumentFile reports for objId, as text/plain rather
	 * than JSON.
	 */
	@GET
	@Path("/getFileVersionWithObjectId")
	@Produces({"text/plain"})		
	public Response getFileVersionWithObjectId(@Context HttpServletRequest request, @QueryParam("objId") String objId) throws Exception {
		declareServiceName("Reqtify/getFileVersionWithObjectId");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				DocumentFile documentFile = new DocumentFile(context);
				String fileVersion = documentFile.getFileVersionWithObjectId(objId);
				return Response.ok(fileVersion).build();
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}	

	/**
	 * All four filters are passed to BO.getRelatedObjects exactly as received, without splitting.
	 * Each is therefore a single value, and the accepted values for fromTo are decided there. The
	 * related objects come back as a JSON array.
	 */
	@POST
	@Path("/getRelatedObjects")	
	@Produces({"application/json; charset=utf-8"})	
	public Response getRelatedObjects(@Context HttpServletRequest request, @FormParam("fromOid") String fromOid,
		@FormParam("relType") String relType, @FormParam("fromTo") String fromTo, @FormParam("destType") String destType
		) throws Exception {
		declareServiceName("Reqtify/getRelatedObjects");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				BO bo = new BO(context);
				EnoviaObject[] relatedObjects = bo.getRelatedObjects(fromOid, relType, fromTo, destType);
				return Response.ok(relatedObjects).build();				
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}		
	}	
	
	/**
	 * Returns the revisions that BO reports for objId as a JSON array of EnoviaObject.
	 */
	@GET
	@Path("/getRevisionObjects")	
	@Produces({"application/json; charset=utf-8"})	
	public Response getRevisionObjects(@Context HttpServletRequest request, @QueryParam("objId") String objId) throws Exception {
		declareServiceName("Reqtify/getRevisionObjects");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				BO bo = new BO(context);
				EnoviaObject[] revisionObjects = bo.getRevisionObjects(objId);
				return Response.ok(revisionObjects).build();				
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}		
	}		

	/**
	 * Lists the document files DocumentFile finds on objId, as a JSON array of strings.
	 */
	@GET
	@Path("/listDocumentFiles")	
	@Produces({"application/json; charset=utf-8"})	
	public Response listDocumentFiles(@Context HttpServletRequest request, @QueryParam("objId") String objId) throws Exception {
		declareServiceName("Reqtify/listDocumentFiles");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				DocumentFile documentFile = new DocumentFile(context);
				String[] docs = documentFile.listDocumentFiles(objId);
				return Response.ok(docs).build();				
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}		
	}		

	/**
	 * Like listDocumentFiles but restricted to formats. The formats field is a list converted with
	 * ConnectorUtils.reqtifyStringAsArray.
	 */
	@POST
	@Path("/listDocumentFilesForFormats")	
	@Produces({"application/json; charset=utf-8"})	
	public Response listDocumentFilesForFormats(@Context HttpServletRequest request, 
		@FormParam("objId") String objId, 
		@FormParam("formats") String formats) throws Exception {
		declareServiceName("Reqtify/listDocumentFilesForFormats");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				DocumentFile documentFile = new DocumentFile(context);
				// The first argument of listDocumentFilesForFormats is given as null here. Only
				// objId and the format list come from the request.
				String[] docs = documentFile.listDocumentFilesForFormats(null, objId, ConnectorUtils.reqtifyStringAsArray(formats));
				return Response.ok(docs).build();				
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}		
	}
	
	//Tree extraction calls
	@POST
	@Path("/createXmlTree")	
	@Produces({"text/plain"})
	public Response createXmlTree(
		@Context HttpServletRequest request,
		@FormParam("rootId") String rootId,
		@FormParam("childRelationshipNames") String childRelName,
		@FormParam("attributeNames") String attName,
		@FormParam("toRelationshipNames") String toRelName,
		@FormParam("fromRelationshipNames") String fromRelName,
		@FormParam("linkAttributeNames") String linkAttName,
		@FormParam("reqtifyDataDocId") String reqDocId,
		@FormParam("options") String options,
		@FormParam("configurationFilterId") String confFilterId,
		@FormParam("genericDocumentType") String genDocType) throws Exception{
		
		// Plain-text tree extraction on DomainObjectExtractHandler. Every list field is converted
		// with ConnectorUtils.reqtifyStringAsArray, while rootId, reqtifyDataDocId and
		// genericDocumentType are passed as single strings.
		declareServiceName("Reqtify/createXmlTree");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				DomainObjectExtractHandler doHandler = new DomainObjectExtractHandler(context);
				
				// This route has no reverse-child or relation-attribute fields, so zero-length
				// arrays fill those two argument positions. The remaining positions follow the
				// handler's order: child relationships, attributes, to and from relationships,
				// link attributes, data document id, options, configuration filter and document
				// type.
				String[] xmlTree = doHandler.createXmlTreeAndGetRichTextFormat(rootId, ConnectorUtils.reqtifyStringAsArray(childRelName), new String[0], 
						ConnectorUtils.reqtifyStringAsArray(attName), ConnectorUtils.reqtifyStringAsArray(toRelName), ConnectorUtils.reqtifyStringAsArray(fromRelName), 
						ConnectorUtils.reqtifyStringAsArray(linkAttName), new String[0], reqDocId, ConnectorUtils.reqtifyStringAsArray(options), 
						ConnectorUtils.reqtifyStringAsArray(confFilterId), genDocType);
				
				// Only the first element of the handler's result is returned, as plain text. The
				// RichTextFormat routes return the whole array as JSON instead. A zero-length
				// result would throw here and be reported as 500.
				return Response.ok(xmlTree[0]).build();				
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	} 
	
	/**
	 * Full tree extraction through ExpandHandler. Every field of the form, including
	 * reverseChildRelationships and relationAttributeNames, is passed on. The whole returned array
	 * becomes the JSON body.
	 */
	@POST
	@Path("/createXmlTreeAndGetRichTextFormat")	
	@Produces({"application/json; charset=utf-8"})
	public Response createXmlTreeAndGetRichTextFormat(
		@Context HttpServletRequest request,
		@FormParam("rootId") String rootId,
		@FormParam("childRelationshipNames") String childRelName,
		@FormParam("reverseChildRelationships") String reverseChildRelName,
		@FormParam("attributeNames") String attName,
		@FormParam("toRelationshipNames") String toRelName,
		@FormParam("fromRelationshipNames") String fromRelName,
		@FormParam("linkAttributeNames") String linkAttName,
		@FormParam("relationAttributeNames") String relAttName,
		@FormParam("reqtifyDataDocId") String reqDocId,
		@FormParam("options") String options,
		@FormParam("configurationFilterId") String confFilterId,
		@FormParam("genericDocumentType") String genDocType) throws Exception{
		declareServiceName("Reqtify/createXmlTreeAndGetRichTextFormat");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				ExpandHandler eHandler = new ExpandHandler(context);
				
				String[] xmlTree = eHandler.createXmlTreeAndGetRichTextFormat(rootId, ConnectorUtils.reqtifyStringAsArray(childRelName), ConnectorUtils.reqtifyStringAsArray(reverseChildRelName), 
						ConnectorUtils.reqtifyStringAsArray(attName), ConnectorUtils.reqtifyStringAsArray(toRelName), 
						ConnectorUtils.reqtifyStringAsArray(fromRelName), ConnectorUtils.reqtifyStringAsArray(linkAttName), 
						ConnectorUtils.reqtifyStringAsArray(relAttName), reqDocId, ConnectorUtils.reqtifyStringAsArray(options), 
						ConnectorUtils.reqtifyStringAsArray(confFilterId), genDocType);
				
				return Response.ok(xmlTree).build();				
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	} 
	
	
	/**
	 * Takes the same form fields and argument order as createXmlTreeAndGetRichTextFormat. The
	 * difference is that it runs on DomainObjectExtractHandler instead of ExpandHandler, and it
	 * also returns the whole array as JSON.
	 */
	@POST
	@Path("/createXmlTreeAndGetRichTextFormatDO")	
	@Produces({"application/json; charset=utf-8"})
	public Response createXmlTreeAndGetRichTextFormatDO(
		@Context HttpServletRequest request,
		@FormParam("rootId") String rootId,
		@FormParam("childRelationshipNames") String childRelName,
		@FormParam("reverseChildRelationships") String reverseChildRelName,
		@FormParam("attributeNames") String attName,
		@FormParam("toRelationshipNames") String toRelName,
		@FormParam("fromRelationshipNames") String fromRelName,
		@FormParam("linkAttributeNames") String linkAttName,
		@FormParam("relationAttributeNames") String relAttName,
		@FormParam("reqtifyDataDocId") String reqDocId,
		@FormParam("options") String options,
		@FormParam("configurationFilterId") String confFilterId,
		@FormParam("genericDocumentType") String genDocType) throws Exception{
		
		// The recorded service name is createXmlTreeAndGetRichTextFormat_Old, which differs from
		// this route's path /createXmlTreeAndGetRichTextFormatDO.
		declareServiceName("Reqtify/createXmlTreeAndGetRichTextFormat_Old");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				DomainObjectExtractHandler doHandler = new DomainObjectExtractHandler(context);
				
				String[] xmlTree = doHandler.createXmlTreeAndGetRichTextFormat(rootId, ConnectorUtils.reqtifyStringAsArray(childRelName), ConnectorUtils.reqtifyStringAsArray(reverseChildRelName), 
						ConnectorUtils.reqtifyStringAsArray(attName), ConnectorUtils.reqtifyStringAsArray(toRelName), 
						ConnectorUtils.reqtifyStringAsArray(fromRelName), ConnectorUtils.reqtifyStringAsArray(linkAttName), 
						ConnectorUtils.reqtifyStringAsArray(relAttName), reqDocId, ConnectorUtils.reqtifyStringAsArray(options), 
						ConnectorUtils.reqtifyStringAsArray(confFilterId), genDocType);
				
				return Response.ok(xmlTree).build();				
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	} 
	

	/**
	 * Runs through ExpandHandler like createXmlTreeAndGetRichTextFormat, but the form has no
	 * reverseChildRelationships field. The whole result array is returned as JSON.
	 */
	@POST
	@Path("/createXmlTree2AndGetRichTextFormat")
	@Produces({"application/json; charset=utf-8"})
	public Response createXmlTree2AndGetRichTextFormat(@Context HttpServletRequest request, 
		@FormParam("rootId") String rootId, 
		@FormParam("childRelationshipNames") String childRelName, 
		@FormParam("attributeNames") String attName, 
		@FormParam("toRelationshipNames") String toRelName, 
		@FormParam("fromRelationshipNames") String fromRelName, 
		@FormParam("linkAttributeNames") String linkAttName, 
		@FormParam("relationAttributeNames") String relAttName, 
		@FormParam("reqtifyDataDocId") String reqDocId, 
		@FormParam("options") String options, 
		@FormParam("configurationFilterId") String confFilterId, 
		@FormParam("genericDocumentType") String genDocType) throws Exception {
		declareServiceName("Reqtify/createXmlTree2AndGetRichTextFormat");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				ExpandHandler eHandler = new ExpandHandler(context);

				
				// null is passed in the reverse-child position, not the zero-length array that
				// createXmlTree uses, so ExpandHandler receives null there.
				String[] xmlTree = eHandler.createXmlTreeAndGetRichTextFormat(rootId, ConnectorUtils.reqtifyStringAsArray(childRelName), null, 
						ConnectorUtils.reqtifyStringAsArray(attName), ConnectorUtils.reqtifyStringAsArray(toRelName), 
						ConnectorUtils.reqtifyStringAsArray(fromRelName), ConnectorUtils.reqtifyStringAsArray(linkAttName), ConnectorUtils.reqtifyStringAsArray(relAttName), 
						reqDocId, ConnectorUtils.reqtifyStringAsArray(options), ConnectorUtils.reqtifyStringAsArray(confFilterId), genDocType);
				return Response.ok(xmlTree).build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	//FcsUtils
	@POST
	@Path("/checkout")	
	@Produces({"application/json; charset=utf-8"})
	public Response checkout(@Context HttpServletRequest request,@FormParam("oids") String oids,@FormParam("filename") String filename,@FormParam("serverUrl") String serverUrl) throws Exception {
		// The oids field may name several objects: it is converted to an array with
		// reqtifyStringAsArray and passed to FCSUtils.checkout together with filename and
		// serverUrl. The string array that FCSUtils returns is sent as JSON.
		declareServiceName("Reqtify/checkout");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {				
				String[] oidArray = ConnectorUtils.reqtifyStringAsArray(oids);
				
				String[] r = FCSUtils.checkout(context, oidArray, filename, serverUrl);
				return Response.ok(r).build();				
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	@POST
	@Path("/checkinStart")	
	@Produces({"application/json; charset=utf-8"})
	public Response checkinStart(@Context HttpServletRequest request,
		@FormParam("objectId") String objId,
		@FormParam("filename") String filename,
		@FormParam("serverUrl") String serverUrl,
		@FormParam("format") String format,
		@DefaultValue("") @FormParam("message") String message) throws Exception {
		
		// Starts a check-in of filename on objectId through FCSUtils.checkinStart and returns its
		// string array as JSON. message defaults to "" when the form omits it, so it never reaches
		// FCSUtils as null.
		declareServiceName("Reqtify/checkinStart");	
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {				
				// FCSUtils.checkinStart takes message before format, the reverse of the form field
				// order above. Editing the call by field order would swap the two values.
				String[] r = FCSUtils.checkinStart(context, objId, filename, serverUrl, message, format);
				return Response.ok(r).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
		
	@POST
	@Path("/checkinEnd")	
	@Produces({"text/plain"})
	public Response checkinEnd(@Context HttpServletRequest request, String data) throws Exception {
		// The whole request body is handed to FCSUtils.checkinEnd as one unparsed string. Its
		// single string result is returned as text/plain.
		declareServiceName("Reqtify/checkinEnd");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				String r =  FCSUtils.checkinEnd(context, data);
				return Response.ok(r).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}		
	}
		
	
	// Access check
	@GET
	@Path("/checkAccess")	
	@Produces({"text/plain"})
	public Response checkAccess(@Context HttpServletRequest request,@QueryParam("objId") String objId,@QueryParam("order") String order) throws Exception {
		// Passes objId and order to BO.checkAccess unchanged. The Boolean answer is written as
		// plain-text true or false.
		declareServiceName("Reqtify/checkAccess");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {	
				BO bo = new BO(context);
				Boolean access = bo.checkAccess(objId, order);
				return Response.ok(access).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	//ReviseInfo
	@GET
	@Path("/getReviseActions")	
	@Produces({"application/json; charset=utf-8"})
	public Response getReviseActions(@Context HttpServletRequest request) throws Exception{
		// Needs no input beyond the authenticated context. The static ReviseInfo call returns the
		// revise actions as a JSON array of strings.
		declareServiceName("Reqtify/getReviseActions");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {		
			
				String[] reviseInfo = ReviseInfo.getReviseActions(context);
					
				return Response.ok(reviseInfo).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	@POST
	@Path("/getPropertyIncludeRerouteNewVersion")	
	@Produces({"application/json; charset=utf-8"})
	public Response getPropertyIncludeRerouteNewVersion(@Context HttpServletRequest request, String attNames) throws Exception {
		declareServiceName("Reqtify/getPropertyIncludeRerouteNewVersion"); 
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {	
				// The limit -1 keeps trailing empty entries, so positions are preserved. For
				// example, "A/##//##/" yields ["A","",""], where a plain split would give ["A"].
				// The body is raw text, not a form field.
				String[] attributeNames = attNames.split("/##/", -1);
				String[] reviseInfo = ReviseInfo.getPropertyIncludeRerouteNewVersion(context, attributeNames);
				return Response.ok(reviseInfo).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}					
	}
	
	//DomainObjectAuthoringHandler
	@POST
	@Path("/setBusModified")	
	@Produces({"application/json; charset=utf-8"})
	public Response setBusModified(@Context HttpServletRequest request, @FormParam("busId") String busId, @FormParam("date") String date) throws Exception {
		// Sets the modified date of the object busId through the authoring handler and answers
		// true or false as JSON. date is passed as the received string, unparsed.
		declareServiceName("Reqtify/setBusModified");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {	
				// The handler is built from both the context and the HTTP request, and setModified
				// is then given the same context again.
				DomainObjectAuthoringHandler portalCmd = new DomainObjectAuthoringHandler(context,request);
				boolean val = portalCmd.setModified(context,busId,date);
				return Response.ok(Boolean.valueOf(val)).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	// Expand Bus
	@GET
	@Path("/expandBus")	
	@Produces({"application/json; charset=utf-8"})
	public Response expandBus(@Context HttpServletRequest request, @QueryParam("busId") String busId) throws Exception {
		// Returns whatever single string BO.expandBusFromPlmConnection builds for busId. The body
		// is that string as is, not a JSON array.
		declareServiceName("Reqtify/expandBus");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {	
				BO bo = new BO(context);
				String list = bo.expandBusFromPlmConnection(busId);
				return Response.ok(list).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	@POST
	@Path("/getImplementLinksFile2")	
	@Produces({"text/plain"})
	public Response getImplementLinksFile2(
	@Context HttpServletRequest request, 
	@FormParam("m1ids") String m1Ids,
	@FormParam("attributeNames") String attNames,
	@FormParam("genericDocumentType") String genDocType)
	throws Exception {
		// Builds an implement-links file through ImplementLinksExtractHandler and returns its
		// content as plain text.
		declareServiceName("Reqtify/getImplementLinksFile2");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {	
				ImplementLinksExtractHandler ilHandler = new ImplementLinksExtractHandler(context);
				// These splits use no limit, so trailing empty entries are dropped. For example,
				// attributeNames "A/##/" becomes ["A"]. A missing field throws and is reported as
				// 500.
				String implemLinkFile = ilHandler.createFile(m1Ids.split("/##/"), attNames.split("/##/"), genDocType);
				return Response.ok(implemLinkFile).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}				
	}
	
	//Find
	@GET
	@Path("/find")	
	@Produces({"application/json; charset=utf-8"})	
	public Response find(@Context HttpServletRequest request,
		@QueryParam("T") @DefaultValue("*") String type, 
		@QueryParam("N") @DefaultValue("*") String name,
		@QueryParam("R") @DefaultValue("*") String revision,
		@QueryParam("Where") @DefaultValue("") String where,
		@QueryParam("Select") @DefaultValue("") String select,
		@QueryParam("MqlOption") @DefaultValue("") String mqlOption,
		@QueryParam("Options") @DefaultValue("") String options
	) throws Exception {
		// Generic search. T, N and R default to "*", and Where, Select, MqlOption and Options
		// default to "". The three list parameters are split with limit -1, so an empty value
		// still yields [""] and trailing blanks keep their place.
		declareServiceName("Reqtify/find");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {		
				Find find = new Find(context);
				// Example: Select "name/##/id" gives ["name","id"], while the default "" gives
				// [""]. The result is sent through toString(), so Find decides the text of the
				// JSON body.
				Object result = find.run(type, name, revision, where, select.split("/##/", -1), mqlOption.split("/##/", -1), options.split("/##/", -1));
				return Response.ok(result.toString()).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			// Only the two find routes and getRelsEffectivity print the stack trace before
			// answering 500. The other handlers return only the message.
			e.printStackTrace();
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	// Same search, with the where clause taken from the request body
	@POST
	@Path("/find")	
	@Produces("application/json; charset=utf-8")
	public Response findPost(@Context HttpServletRequest request,
		@QueryParam("T") @DefaultValue("*") String type,
		@QueryParam("N") @DefaultValue("*") String name,
		@QueryParam("R") @DefaultValue("*") String revision,
		@QueryParam("Select") @DefaultValue("") String select,
		@QueryParam("MqlOption") @DefaultValue("") String mqlOption,
		@QueryParam("Options") @DefaultValue("") String options,
		String where) throws Exception {
		// Records the same service name, Reqtify/find, as the GET route, so the two routes cannot
		// be told apart by that name. Parameters and output are the same, except that where is the
		// raw body.
		declareServiceName("Reqtify/find");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {
				Find find = new Find(context);
				Object result = find.run(type, name, revision, where, select.split("/##/", -1), mqlOption.split("/##/", -1),
						options.split("/##/", -1));
				return Response.ok(result.toString()).build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
	//Effectivity
	@POST
	@Path("/getRelsEffectivity")	
	@Produces({"application/json; charset=utf-8"})	
	public Response getRelsEffectivity(@Context HttpServletRequest request, String relationshipIds) throws Exception {
		// The unannotated relationshipIds parameter is the raw request body, a list joined by
		// "/##/" that is split before the lookup.
		declareServiceName("Reqtify/getRelsEffectivity");
		try {
			matrix.db.Context context = myAuthenticate(request);
			if (context != null) {		
				// The conversion options hold "effectivity" and its value, the Current and Projected
				// type names joined by a comma.
				ConvertionOptions options = new ConvertionOptions(
					new String[]{"effectivity", 
						Effectivity.EffectivityType.Current.toString() + "," +
						Effectivity.EffectivityType.Projected.toString()
				});
				
				Effectivity relationshipEffectivity = new Effectivity(context);
				// The result is passed to Response.ok as a plain Object, so the JSON provider
				// serialises whatever type Effectivity.getRelsEffectivity returns. The split drops
				// trailing empty entries.
				Object result = relationshipEffectivity.getRelsEffectivity(relationshipIds.split("/##/"), options);
				return Response.ok(result).build();	
			} // else
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
		
	} 
}
