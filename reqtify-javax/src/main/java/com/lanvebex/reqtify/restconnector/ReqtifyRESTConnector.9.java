package com.lanvebex.reqtify.restconnector;
import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.Mime64;
import org.xml.sax.helpers.AttributesImpl;

@ClassBased
public class ReqtifyRESTConnector extends RestService
{
	// ==================================================================================
	// Specific Connector Exceptions
	public final class ReqtifyReqCentralConnectorException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public ReqtifyReqCentralConnectorException(String message) { super(message); }
		public ReqtifyReqCentralConnectorException(Exception e, String message) 
		{
			super(message);
			// The stack trace is printed only for an exception not already wrapped as a connector
			// exception, so a nested failure is printed once.
			if (!(e instanceof ReqtifyReqCentralConnectorException)) e.printStackTrace();
		}
		
		@Override
		public String toString()
		{
			// Prefixes every message with "ERROR: ".
			return (new StringBuilder("ERROR: ").append(super.getMessage()).toString());
		}
	}
	
	// ----------------------------------------------------------------------------------
	// getImplementLinksWithMql
	// ----------------------------------------------------------------------------------
	public String getImplementLinksWithMql(Context context, String[] connectionIds, String[] attributeNames) throws Exception
	{
		debugMessage(context, "getImplementLinksWithMql", Arrays.toString(connectionIds), Arrays.toString(attributeNames));
		
		// Uses MQL to find the connection's source and target Business Objects and the selected attribute values
		TransformerHandler handler = xmlGeneratorHandler("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		handler.setResult(new StreamResult(out));
		handler.startDocument();
		handler.startElement(null, "ImplementLinks", "ImplementLinks", null);

		// Add to the MQL select command the attributes that must be returned: 'id' and the selected attributes
		List<String> mqlAttributes =  new ArrayList<String>();

		mqlAttributes.add("id");
		for (String attName : attributeNames)
		{
			// "name" is a basic select, not an attribute, so it is not wrapped in attribute[...].
			if ("name".equalsIgnoreCase(attName))
				mqlAttributes.add("name");
			else
				mqlAttributes.add(new StringBuilder("attribute[").append(attName).append("]").toString());
		}

		// Select placeholders: $3 for 'id', then one more per requested attribute
		StringBuilder args = new StringBuilder("$3");
		// Starts at 1 because $3 already covers 'id'. With two attribute names the result is "$3
		// $4 $5".
		for (int at = 1; at < mqlAttributes.size(); at++)
			args.append(" $").append(at + 3);
		
		// For each connection, get the source element id and the target element attribute values
		for (String connectionId : connectionIds) {
	        // This check runs before connectionId is concatenated into the two MQL commands below.
	        // The later commands pass ids as $ parameters instead.
	        checkIfParameterIsEnoviaId(connectionId);
		try {
			String[] kind = MqlUtil.mqlCommand(context, "print bus " + connectionId + " select paths[SemanticRelation].path.element.kind dump %;", false, false).split("%");
			String[] lines = MqlUtil.mqlCommand(context, "print bus " + connectionId + " select paths[SemanticRelation].path.element.physicalid;", false, false).split("\n");

			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute(null, "connectionId", "connectionId", null, connectionId);

			// Id of the first element
			int sourceKey = -1;
			String sourceId = null;
			int indexEqual = -1;

			for (String line : lines) {
				indexEqual = line.indexOf("=");
				if (indexEqual != -1) {
					// Reads the single character 14 places before '='. With a line ending
					// "[N].physicalid = value" that character is the element index N, so the index
					// must be one digit.
					int key = Integer.valueOf(line.substring(indexEqual - 14, indexEqual - 13));
					// The value starts two characters after '=', skipping the "= " separator.
					String val = line.substring(indexEqual + 2);
					// Keeps the last element of the first rising run of indexes. The first line
					// whose index does not rise ends the loop, so later lines are never read here.
					if (sourceKey < key) {
						sourceKey = key;
						sourceId = val;
					} else
						break; // Stop reading more than the first element
				}
			}

			// Id of the last element
			String targetId = lines[lines.length - 1].substring(indexEqual + 2);

			// First pass reads the source element's id, second pass the target element's attributes;
			// each element is either a business object or a connection
			String resMql = null;
			// sourceKey also indexes kind[], whose entries come in the same element order as the
			// physicalid lines.
			int indexId = sourceKey;
			// The target's kind is the last entry of the '%'-separated kind dump.
			int indexTarget = kind.length - 1;
			// Pass 0 leaves the source's id in resMql. Pass 1 records that id as sourceId, then
			// overwrites resMql with the target's id and attribute values.
			for (int i = 0; i <= 1; i++) {
				List<String> params = new ArrayList<String>();

				params.add(i == 0 ? sourceId : targetId);
				params.add("%");

				// This must run before this pass's MQL call, because that call replaces the source
				// id held in resMql.
				if (i != 0)
					atts.addAttribute(null, "sourceId", "sourceId", null, resMql);

				// Any kind other than these two leaves resMql unchanged from the previous pass.
				switch (kind[indexId]) {
				case "businessobject":
					if (i != 0)
						params.addAll(mqlAttributes);
					else
						params.add("id");

					// $1 is the element id, $2 the '%' dump separator used by the split below, and
					// $3 onward the selects.
					resMql = MqlUtil.mqlCommand(context, "print bus $1 select " + (i != 0 ? args.toString() : "$3") + " dump $2;", false, params);
					break;
				case "connection":
					// For a connection, the id and attributes are read from its "to" end.
					if (i != 0)
						for (String att : mqlAttributes)
							params.add(new StringBuilder("to.").append(att).toString());
					else
						params.add("to.id");

					resMql = MqlUtil.mqlCommand(context, "print connection $1 select " + (i != 0 ? args.toString() : "$3") + " dump $2;", false, params);
					break;
				}
				indexId = indexTarget;
			}
					
			if (!resMql.isEmpty()) {

				// Write XML result
				String[] vals = resMql.split("%");
				// Values are matched by position: vals[0] is the id from the first select, and
				// vals[j] belongs to attributeNames[j - 1].
				for (int j = 0; j < vals.length; j++)
					if (j == 0) {
						atts.addAttribute(null, "targetId", "targetId", null, vals[j]);
						// The Implemented element is opened on the first value and closed after
						// the loop, so its Attribute children nest inside it.
						handler.startElement(null, "Implemented", "Implemented", atts);
					} else {
						AttributesImpl atts2 = new AttributesImpl();
						atts2.addAttribute(null, "name", "name", null, attributeNames[j - 1]);
						atts2.addAttribute(null, "value", "value", null, vals[j]);
						handler.startElement(null, "Attribute", "Attribute", atts2);
						handler.endElement(null, "Attribute", "Attribute");
					}
				handler.endElement(null, "Implemented", "Implemented");
			}
		} catch (FrameworkException e) {
			e.printStackTrace();
		}
		}
		handler.endElement(null, "ImplementLinks", "ImplementLinks");
		handler.endDocument();
		// The bytes are decoded as UTF-8, the encoding the handler was created with.
		return new String (out.toByteArray(), "UTF-8"); 
	}
	
	
	// ----------------------------------------------------------------------------------
	// getImplementLinksFile2 is a version dealing with file type
	// ----------------------------------------------------------------------------------
	/**
	 * This version also create the Document and file
	 * @param ids a list of connections unique ids (all of the same type)
	 * @param attributeNames the list of attributes names whose value must be returned
	 * @param genericDocumentType e.g. Text, Spreadsheet, Presentation, generic Document, etc.
	 */
	private String getImplementLinksFile2(Context context, String[] ids, String[] attributeNames, String genericDocumentType) throws ReqtifyReqCentralConnectorException, MatrixException
	{
		debugMessage(context, "getImplementLinksFile2", Arrays.toString(ids), Arrays.toString(attributeNames), genericDocumentType);
		String idDoc = null;
		try {
			String xmlStr = this.getImplementLinksWithMql(context, ids, attributeNames);
			String filename = "ImplementLinks.xml";
			// The XML file is written into a per-call workspace. The finally block deletes that
			// workspace, so createDocument must finish with the file before that.
			String dir = new StringBuilder(String.valueOf(context.createWorkspace())).append(System.getProperty("file.separator")).toString();
			File flFile = new File(dir + filename);
			Writer ws = new FileWriter(flFile, false);
			ws.write(xmlStr);
			ws.close();
			idDoc = createDocument(context, filename, flFile, genericDocumentType);
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getImplementLinksFile2:").append(e.getMessage()).toString());
		} finally {
			// Runs whether or not the document was created.
			context.deleteWorkspace();
		}
		return idDoc;
	}

	// ----------------------------------------------------------------------------------
	// MQL find-like command. Command in MQL : temp query bus $1 $2 $3 [options...] [WHERE ...] SELECT ... dump ... recordseparator ...
	// ----------------------------------------------------------------------------------
	/**
	 * @param type First argument of the CLI command "find".
	 * @param name Second argument of the CLI command "find".
	 * @param revision Third argument of the CLI command "find".
	 * @param where Optional WHERE clause condition, empty for none.
	 * @param select List of attributes values to return, in the same order as the response. If the first one starts with '*', no dump separators are used.
	 * @param mqlOptions Other options of the CLI command "find", to be inserted into the MQL command between revision and WHERE/SELECT.  
	 * @param options Special options of the CLI command "find" (e.g. lock), further processed in processFindOptions().
	 * @return A JSON object containing all the returned attributes and their values.
	 * @throws MatrixException
	 */
	public JSONObject find(Context context, String type, String name, String revision, String where, String[] select, String[] mqlOptions, String[] options)
		throws MatrixException, ReqtifyReqCentralConnectorException
	{
		String res = null;
		StringBuilder cmd = new StringBuilder();
		String attributeSep = "%_%";
		String recordSep = "@_@";

		ArrayList<String> args = new ArrayList<String>();
		args.add(type);
		args.add(name);
		args.add(revision);

		try
		{
			// Parameters of the CLI command find 
			cmd.append("temp query bus '$1' '$2' '$3'");
			// $1 to $3 are type, name and revision. With one option, a WHERE clause and two
			// selects the result is "temp query bus '$1' '$2' '$3' $4 WHERE $5 SELECT $6 $7 dump
			// $8 recordseparator $9;".
			int i = 4;
			for (int opt = 0; opt < mqlOptions.length; opt++)
			{
				cmd.append(" $").append(i++);
				args.add(mqlOptions[opt]);
			}

			// Keyword WHERE if existing
			if (!"".equals(where)) 
			{
				cmd.append(" WHERE $").append(i++);		// The condition of the WHERE clause, like "name==test"
				args.add(where);
			}

			cmd.append(" SELECT");
			if (select.length > 0)
			{
				for (int isel = 0; isel < select.length; isel++) 
				{
					cmd.append(" $").append(i++);
					args.add(select[isel]);
				}
				
				// select[0] must be non-empty. A leading '*' sends no dump or recordseparator, so
				// the response is not split into separate records or values.
				if (select[0].charAt(0) != '*')
				{
					args.add(attributeSep); args.add(recordSep);
					cmd.append(" dump $").append(i++).append(" recordseparator $").append(i++).append(";");
				}
			}
			
			// On FrameworkException res stays null. The result then has an empty data array, but
			// the options are still processed.
			res = MqlUtil.mqlCommand(context, cmd.toString(), args);
		}
		catch (FrameworkException e) { e.printStackTrace(); }

		// Convert the response into a JSON array of objects, one per record
		JSONArray json = new JSONArray();
		if (res != null && !res.isEmpty())
		{
			// Both separators hold no regex metacharacters, so split treats them literally.
			String[] records = res.split(recordSep);
			for (int indexRow = 0; indexRow < records.length; indexRow++)
			{
				JSONObject jobj = new JSONObject();
				String[] attributes = records[indexRow].split(attributeSep);
	
				// Drop the last two characters of the last value of the last record
				if (indexRow == records.length - 1 && attributes[attributes.length - 1].length() > 0)
					attributes[attributes.length - 1] = attributes[attributes.length - 1].substring(0, attributes[attributes.length - 1].length() - 2);
				
				for (int indexAtt = 0; indexAtt < attributes.length; indexAtt++)
				{
					// Empty values are skipped, so their keys are absent from the object.
					if (!attributes[indexAtt].isEmpty())
						switch (indexAtt)
						{
							case 0: jobj.put("type", attributes[indexAtt]); break;
							case 1: jobj.put("name", attributes[indexAtt]); break;
							case 2: jobj.put("revision", attributes[indexAtt]); break;
							// Values from position 3 map to select[0] onward. Surplus values go
							// under the last select name and are gathered into an array. With
							// select {"id"}, a record "T%_%N%_%R%_%123" gives type T, name N,
							// revision R, id 123.
							default: if (select.length > indexAtt - 3) addJsonObject(jobj, select[indexAtt - 3], attributes[indexAtt]);
								else addJsonObject(jobj, select[select.length - 1], attributes[indexAtt]); break;
						}
				}
						
				json.put(jobj);
			}
		}
		processFindOptions(context, json, options);
		
		/* Return response JSON built as follows:
		 * {
		 *  data: [{...}, ...]
		 * } */
		JSONObject jRoot = new JSONObject(); 
		jRoot.put("data", json);
		return jRoot; 
	}

	/**
	 * Process the special find command options after the Find was done.
	 * For example, lock the found object.
	 */
	private void processFindOptions(Context context, JSONArray jsonA, String[] options) throws MatrixException, ReqtifyReqCentralConnectorException
	{
		// The option is only processed when the find returned a single BO, at index jsonA.length() - 1.
		
		for (String option : options)
			if (option.equals("lock") && jsonA.length() == 1)
			{
				// The lock option needs "id" to be among the selects.
				JSONObject jsonO = (JSONObject) jsonA.get(jsonA.length() - 1);
				String id = jsonO.getString("id");
				BusinessObject bo = new BusinessObject(id);
				// An object that is already locked is not locked again. "locked" is still reported
				// as True, together with its current locker.
				if (!bo.isLocked(context)) { bo.open(context); bo.lock(context); bo.close(context); commitContext(context); }
				jsonO.put("locked", "True"); jsonO.put("locker", bo.getLocker(context));
			}
	}


	/**
	 * Put a String value into a JSONObject under a String property.
	 * If that same property already exists, the values are gathered into a JSONArray.
	 */
	public static void addJsonObject(JSONObject jobj, String key, String val) throws MatrixException
	{
		// The first value is stored as a String and the second turns it into a JSONArray. Later
		// values are appended to that array.
		if (jobj.contains(key))
		{
			Object brother = jobj.get(key);
			if (brother instanceof String)
			{
				JSONArray children = new JSONArray();
				children.put(brother);
				children.put(val);
				jobj.put(key, children);
			}
			else if (brother instanceof JSONArray) ((JSONArray) brother).put(val);
		}
		else jobj.put(key, val);
	}
	
	// Authenticates the request and applies the security context given by the "securitycontext" header
	// or by the Basic authorization user name ("user@SC@securitycontext")
	public Context myAuthenticate( @javax.ws.rs.core.Context HttpServletRequest request ) 
    throws ReqtifyReqCentralConnectorException 
	{
    	Context context = null;
    	
    	try 
    	{
            context = getAuthenticatedContext( request, false );
            
            // Only when the context has no role yet
            if ( context != null && "".equals(context.getRole()) )
            {
            	String sc = request.getHeader("securitycontext");
            	if (sc == null)
            	{
            		String header = request.getHeader("authorization");
            		// A Basic header decodes to "user:password", and only the part before the
            		// first ':' is used. An authorization header shorter than "Basic " throws here
            		// and ends in the catch below.
            		if (header != null && "Basic ".equalsIgnoreCase(header.substring(0, "Basic ".length())))
            		{
            			header = header.substring("Basic ".length());
            			String[] creds = new String(Mime64.decode(header)).split(":");
            			// "%3A" is restored to ':' because a literal ':' would have split the user
            			// part. "user1@SC@ctxA" gives the security context "ctxA".
            			String decodedUserStr = creds[0].replaceAll("%3A", ":");
            			String[] userinfo = decodedUserStr.split("@SC@");
            			if (userinfo.length > 1) sc = userinfo[1];
            		}
            	}
            	if (sc != null) context.resetRole(sc);
            }
        }
    	catch ( Exception e ) 
    	{
            e.printStackTrace();
            // A 401 is not rethrown. The context is returned as it stands, null if authentication
            // itself failed, and callers answer 401 on null.
            if ( !"HTTP 401 Unauthorized".equals( e.getMessage() ) ) 
                throw new ReqtifyReqCentralConnectorException(e,new StringBuilder("Authenticate:").append(e.getMessage()).toString());
        }
    	return context;
    }
    
	// ----------------------------------------------------------------------------------
	// RESTful version's services
	// ----------------------------------------------------------------------------------
	
    /**
     * To check the connector version<BR>
     * query example:<BR>
     * {@code curl -ks --user "admin:" https://...../ReqtifyRESTConnector/version}<BR>
     * 
     * Request type : GET
     *
     * @return a string with the connector's version
     */
	@Path("/version")
    @GET
    @Produces("text/plain")
    public String version(@javax.ws.rs.core.Context HttpServletRequest request) 
    {
    	// A fixed version string returned without authentication.
    	return "19094";
    }

    /**
     * To enable/disable debug information<BR>
     * query example:<BR>
     * {@code curl -ks --user "admin:" https://...../ReqtifyRESTConnector/setDebug/true}<BR>
     * 
     * Request type : POST/GET 
     *
     * @param b true to enable debug information, false otherwise
     * @return an OK Response if the debug information has been set, an error Response otherwise
     */
	private Response setDebug(@javax.ws.rs.core.Context HttpServletRequest request, boolean b)
	{
	    // Shared by the GET and POST routes. Like every endpoint here, it answers 401 on a null
	    // context and 500 with the exception message on any failure.
	    try {
		Context context = myAuthenticate(request);
		if (context != null) {
		    setDebug(context, b);
		    return Response.ok().build();
		} else {
		    return Response.status(401).entity("Unauthorised Access").build();
		}
	    } catch (Exception ex) {
		return Response.status(500).entity(ex.getMessage()).build();
	    }
	}
	
	@POST
	@Path("/setDebug/{value}")
	public Response setDebugPost(@javax.ws.rs.core.Context HttpServletRequest request, @PathParam("value") boolean b)throws Exception
	{
		return setDebug(request, b);
	}

	@GET
	@Path("/setDebug/{value}")
	public Response setDebugGet(@javax.ws.rs.core.Context HttpServletRequest request, @PathParam("value") boolean b)throws Exception
	{
		return setDebug(request, b);
	}
	
    @Path("/getDebugInformation")
    @GET
    @Produces("text/plain")
    public Response getDebugInformation(@javax.ws.rs.core.Context HttpServletRequest request) throws Exception
    {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                return Response.ok(getDebugInformation(context)).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception ex) {
            return Response.status(500).entity(ex.getMessage()).build();
        }
    }
    
    /**
     * To get the available Security Contexts<BR>
     * query example:<BR>
     * {@code curl -ks --user "admin:" https://...../ReqtifyRESTConnector/getSecurityContexts}<BR>
     * 
     * Request type : GET 
     *
     * @return a Response holding the available Security Contexts
     * @throws Exception if an error occurs 
     */
    @Path("/getSecurityContexts")
    @GET
    @Produces("application/json; charset=utf-8")
    public Response getSecurityContexts(@javax.ws.rs.core.Context HttpServletRequest request) throws Exception
    {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                return Response.ok(getSecurityContexts(context)).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception ex) {
            return Response.status(500).entity(ex.getMessage()).build();
        }
    }    
    
    @Path("/getCountryNames")
    @GET
    @Produces("application/json; charset=utf-8")
    public Response getCountryNames(@javax.ws.rs.core.Context HttpServletRequest request) throws Exception
    {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                return Response.ok(getCountryNames(context)).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception ex) {
            return Response.status(500).entity(ex.getMessage()).build();
        }
    }
    
    @Path("/setCountryLocation")
    @POST
    public Response setCountryLocation(@javax.ws.rs.core.Context HttpServletRequest request, String countryName) throws Exception
    {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                setCountryLocation(context, countryName);
                return Response.ok().build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception ex) {
            return Response.status(500).entity(ex.getMessage()).build();
        }
    }
    
    @Path("/getAttributeValue")
    @POST
    @Produces("application/json; charset=utf-8")
    public Response getAttributeValue(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("objId") String objId, @FormParam("attributeName") String attributeName) throws Exception
    {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                return Response.ok(getAttributeValue(context, objId, attributeName)).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception ex) {
            return Response.status(500).entity(ex.getMessage()).build();
        }
    }
    
    @Path("/checkIfEnoviaBusinessTypeExists")
    @GET
    @Produces("text/plain")
    public Response checkIfEnoviaBusinessTypeExists(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("btName") String btName) throws Exception
    {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                return Response.ok(Boolean.valueOf(checkIfEnoviaBusinessTypeExists(context, btName))).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception ex) {
            return Response.status(500).entity(ex.getMessage()).build();
        }
    }
    
    private Response getEnoviaBusinessTypeStructure(@javax.ws.rs.core.Context HttpServletRequest request, String fromType, int mode, String args) throws Exception
    {
    	try {
    		Context context = myAuthenticate(request);
    		if (context != null) {
    			// args is split on "/##/". An empty args gives a one-element array holding "".
    			return Response.ok(getEnoviaBusinessTypeStructure(context, fromType, mode, args.split("/##/"))).build();
    		} else {
    			return Response.status(401).entity("Unauthorised Access").build();
    		}
    	} catch (Exception ex) {
    		return Response.status(500).entity(ex.getMessage()).build();
		}
    }
    
    @Path("/getEnoviaBusinessTypeStructure")
    @GET
    @Produces("application/json; charset=utf-8")
    public Response getEnoviaBusinessTypeStructureGet(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("fromType") String fromType, @QueryParam("mode") int mode, 
    		@DefaultValue("") String args) throws Exception
    {
    	return getEnoviaBusinessTypeStructure(request, fromType, mode, args);
    }
    
    @Path("/getEnoviaBusinessTypeStructure")
    @POST
    @Produces("application/json; charset=utf-8")
    public Response getEnoviaBusinessTypeStructurePost(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("fromType") String fromType, @QueryParam("mode") int mode,
    		@DefaultValue("") String args) throws Exception
    {
    	return getEnoviaBusinessTypeStructure(request, fromType, mode, args);
    }
    
    @Path("/getParameterDimensions")
    @GET
    @Produces("application/json; charset=utf-8")
    public Response getParameterAllDimensions(@javax.ws.rs.core.Context HttpServletRequest request) throws Exception
    {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                return Response.ok(getParameterAllDimensions(context)).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception ex) {
            return Response.status(500).entity(ex.getMessage()).build();
        }
    }
    
    @Path("/getRelatedUnits")
    @GET
    @Produces("application/json; charset=utf-8")
    public Response getRelatedUnits(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("dimension") String dimension) throws Exception
    {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                return Response.ok(getRelatedUnits(context, dimension)).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception ex) {
            return Response.status(500).entity(ex.getMessage()).build();
        }
    }
    
    @Path("/getToObjectTypeFromTypeFollowingRelation")
    @GET
    @Produces("application/json; charset=utf-8")
    public Response getToObjectTypeFromTypeFollowingRelation(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("type") String objectType, @QueryParam("relationshipName") String relationshipName) throws Exception
    {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                return Response.ok(getToObjectTypeFromTypeFollowingRelation(context, objectType, relationshipName)).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception ex) {
            return Response.status(500).entity(ex.getMessage()).build();
        }
    }
	
}
