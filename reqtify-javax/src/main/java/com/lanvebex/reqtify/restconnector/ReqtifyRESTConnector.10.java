/*
 * Exposes HTTP endpoints for reading business objects, their attributes, relations, revisions and
 * files, for building XML trees, and for checkout and check-in calls. Every endpoint follows the
 * same path. It turns the servlet request into a session Context through myAuthenticate, then
 * converts its query, form or raw body text into the arguments of a Context-taking overload of the
 * same name, and wraps that overload's result in a 200 response. A null Context yields 401 with
 * the text Unauthorised Access, and any exception yields 500 with the exception's message as the
 * body. List values arrive as one string joined by the separator /##/ and are split here, either
 * directly or through reqtifyStringAsArray, before delegation.
 */
package com.lanvebex.reqtify.restconnector;

import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import matrix.db.Context;

@ClassBased
public class ReqtifyRESTConnector extends RestService {
	
	/**
	 * GET with the object id in the objId query string. An absent objId reaches the delegate as
	 * null, because no default is declared.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/getObjectContents")
	public Response getObjectContents(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("objId") String objId) throws Exception {
		// The try also covers authentication, so an exception thrown inside myAuthenticate
		// produces 500, not 401. Only a Context that comes back null produces 401.
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				return Response.ok(getObjectContents(context, objId)).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        // The body holds only the exception message. That message may be null, and in that
	        // case the 500 response carries no text.
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	/**
	 * The unannotated String parameter receives the whole POST body as text, not a form field.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/listObjectTypesAttributeTypes")
	public Response listObjectTypesAttributeTypes(@javax.ws.rs.core.Context HttpServletRequest request, String objectTypes) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// The regex \/##\/ matches the literal separator /##/, so a body of
				// Part/##/Document becomes {Part, Document}. Without a limit, split drops trailing
				// empty entries, so Part/##/ also gives {Part}. An empty body gives a one-element
				// array holding an empty string.
				return Response.ok(listObjectTypesAttributeTypes(context, objectTypes.split("\\/##\\/"))).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	/**
	 * Both lists arrive as form fields joined with /##/. objIdOrType may mix object ids and type
	 * names in one list.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/getObjectAttributes")
	public Response getObjectAttributes(@javax.ws.rs.core.Context HttpServletRequest request, @FormParam("objIdOrType") String objIdOrType,
										@FormParam("attributeNames") String attributeNames) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// An empty attributeNames becomes a zero-length array instead of being split,
				// because splitting an empty string would yield one empty name. objIdOrType has no
				// such guard. A missing field in either makes split or length() act on null, which
				// throws and ends in the 500 branch.
				return Response.ok(getObjectAttributes(context, objIdOrType.split("\\/##\\/"), attributeNames.length() == 0 ? new String[0] : attributeNames.split("\\/##\\/"))).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/getProductConfigurations")
	public Response getProductConfigurations(@javax.ws.rs.core.Context HttpServletRequest request, 
											 @FormParam("objectId") String objectId, 
											 @FormParam("childRelationshipNames") @DefaultValue("") String childRelationshipNames) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// childRelationshipNames defaults to the empty string when the form field is
				// absent, so split never sees null. In that case the delegate receives a single
				// empty name rather than an empty array.
				return Response.ok(getProductConfigurations(context, objectId, childRelationshipNames.split("\\/##\\/"))).build();
		    } else {
		         return Response.status(401).entity("Unauthorised Access").build();
		    }
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	// Shared by the GET and POST /getInstances endpoints
	private Response getInstances(@javax.ws.rs.core.Context HttpServletRequest request, String businessTypeName, String match) {
		// When this method is called directly, the annotation on request has no effect; the
		// request is the one injected into whichever public endpoint called it. match is never
		// null here, because both callers default it to the empty string.
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				return Response.ok(getInstances(context, businessTypeName, match)).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	/**
	 * Shares its path with the GET endpoint below. JAX-RS chooses between them by HTTP method, and
	 * this one reads type and match from form fields.
	 */
	@POST
	@Path("/getInstances")
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	public Response getInstancesPost(@javax.ws.rs.core.Context HttpServletRequest request, @FormParam("type") String businessTypeName, @FormParam("match") @DefaultValue("") String match) throws Exception {
		return this.getInstances(request, businessTypeName, match);
    }
	
	/**
	 * GET twin that reads the same two values from the query string and runs the same shared
	 * handler.
	 */
	@GET
	@Path("/getInstances")
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	public Response getInstancesGet(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("type") String businessTypeName, @QueryParam("match") @DefaultValue("") String match) throws Exception {
		return this.getInstances(request, businessTypeName, match);
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/getInstancesWithCondition")
	public Response getInstancesWithCondition(@javax.ws.rs.core.Context HttpServletRequest request, 
											  @FormParam("type") String businessTypeName, 
											  @FormParam("match") @DefaultValue("") String match,
											  @FormParam("condition") String condition) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// An empty condition is passed on as null. An absent condition field is already
				// null, so the delegate sees null in both cases and a non-empty string otherwise.
				return Response.ok(getInstancesWithCondition(context, businessTypeName, match, "".equals(condition) ? null : condition)).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}

    /**
     * Produces plain text rather than JSON, as do getFileVersionWithObjectId, createXmlTree,
     * checkinEnd, checkAccess, getConnectedUser and getImplementLinksFile2.
     */
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/getInstanceIdAndFileVersionWithAccessName")
    public Response getInstanceIdAndFileVersionWithAccessName(@javax.ws.rs.core.Context HttpServletRequest request, 
                                            @FormParam("accessName") String accessName, 
                                            @FormParam("accessType") String accessType) throws Exception {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
            	return Response.ok(getInstanceIdAndFileVersionWithAccessName(context, accessName, accessType)).build();
            } else {
                 return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception e) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }
    
    /**
     * GET with objId in the query string. The delegate's result becomes the plain-text body.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/getFileVersionWithObjectId")
    public Response getFileVersionWithObjectId(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("objId") String objId) throws Exception {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
            	return Response.ok(getFileVersionWithObjectId(context, objId)).build();
            } else {
                 return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception e) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
    @Path("/getRelatedObjects")
    public Response getRelatedObjects(@javax.ws.rs.core.Context HttpServletRequest request, @FormParam("fromOid") String fromOid, @FormParam("relType") String relType, 
                                      @FormParam("fromTo") String fromTo, @FormParam("destType") String destType) throws Exception {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
            	// All four form values pass through unchanged and none is checked here, so the
            	// delegate alone decides how fromTo and destType are interpreted and what happens
            	// when they are absent.
            	return Response.ok(getRelatedObjects(context, fromOid, relType, fromTo, destType)).build();
            } else {
                 return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception e) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
    @Path("/getRevisionObjects")
    public Response getRevisionObjects(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("objId") String objId) throws Exception {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
            	return Response.ok(getRevisionObjects(context, objId)).build();
            } else {
                 return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception e) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }
    
    /**
     * The objId query parameter is bound to the Java name objectId; the two names refer to the
     * same value.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
    @Path("/listDocumentFiles")
    public Response listDocumentFiles(@javax.ws.rs.core.Context HttpServletRequest request, 
                                      @QueryParam("objId") String objectId) throws Exception {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                return Response.ok(listDocumentFiles(context, objectId)).build();
            } else {
                 return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception e) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
    @Path("/listDocumentFilesForFormats")
    public Response listDocumentFilesForFormats(@javax.ws.rs.core.Context HttpServletRequest request, 
                                                @FormParam("objId") String objectId, 
                                                @FormParam("formats") String formats) throws Exception {
        try {
            Context context = myAuthenticate(request);

            if (context != null) {
                // The second delegate argument is fixed at null for this endpoint. The formats
                // list is split by reqtifyStringAsArray rather than by a direct split.
                return Response.ok(listDocumentFilesForFormats(context, null, objectId, reqtifyStringAsArray(formats))).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception e) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/createXmlTree")
    public Response createXmlTree(@javax.ws.rs.core.Context HttpServletRequest request, 
                                  @FormParam("rootId") String rootId, 
                                  @FormParam("childRelationshipNames") String childRelationshipNames, 
                                  @FormParam("attributeNames") String attributeNames, 
                                  @FormParam("toRelationshipNames") String toRelationshipNames, 
                                  @FormParam("fromRelationshipNames") String fromRelationshipNames, 
                                  @FormParam("linkAttributeNames") String linkAttributeNames, 
                                  @FormParam("reqtifyDataDocId") String reqtifyDataDocId, 
                                  @FormParam("options") String options,
                                  @FormParam("configurationFilterId") String configurationFilterId,
                                  @FormParam("genericDocumentType") String genericDocumentType) throws Exception {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                // Uses the same delegate as createXmlTreeAndGetRichTextFormat, but passes an empty
                // array in the reverse-child-relationship position. Only element [0] of the
                // returned array becomes the plain-text body, so an empty result array would throw
                // and yield 500.
                return Response.ok(createXmlTree(context, 
                                                 rootId,
						                         reqtifyStringAsArray(childRelationshipNames), 
						                         new String[]{}, 
						                         reqtifyStringAsArray(attributeNames),
						                         reqtifyStringAsArray(toRelationshipNames), 
						                         reqtifyStringAsArray(fromRelationshipNames), 
						                         reqtifyStringAsArray(linkAttributeNames),
						                         reqtifyDataDocId, 
						                         reqtifyStringAsArray(options),
						                         configurationFilterId,
						                         genericDocumentType)[0]).build();
            } else {
                 return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception e) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
    @Path("/createXmlTreeAndGetRichTextFormat")
    public Response createXmlTreeAndGetRichTextFormat(@javax.ws.rs.core.Context HttpServletRequest request, 
			                                          @FormParam("rootId") String rootId, 
			                                          @FormParam("childRelationshipNames") String childRelationshipNames, 
			                                          @FormParam("reverseChildRelationships") String reverseChildRelationships,		                                          
			                                          @FormParam("attributeNames") String attributeNames, 
			                                          @FormParam("toRelationshipNames") String toRelationshipNames, 
			                                          @FormParam("fromRelationshipNames") String fromRelationshipNames, 
			                                          @FormParam("linkAttributeNames") String linkAttributeNames, 
			                                          @FormParam("reqtifyDataDocId") String reqtifyDataDocId, 
			                                          @FormParam("options") String options,
			                                          @FormParam("configurationFilterId") String configurationFilterId,
			                                          @FormParam("genericDocumentType") String genericDocumentType) throws Exception {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                // Here the reverse child relationships come from the form, and the whole returned
                // array is serialised as JSON rather than just its first element.
                return Response.ok(createXmlTree(context, 
                                                 rootId,
						                         reqtifyStringAsArray(childRelationshipNames), 
						                         reqtifyStringAsArray(reverseChildRelationships),
						                         reqtifyStringAsArray(attributeNames),
						                         reqtifyStringAsArray(toRelationshipNames), 
						                         reqtifyStringAsArray(fromRelationshipNames), 
						                         reqtifyStringAsArray(linkAttributeNames),
						                         reqtifyDataDocId, 
						                         reqtifyStringAsArray(options),
						                         configurationFilterId,
						                         genericDocumentType)).build();
            } else {
                 return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception e) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }
    
	@POST
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/checkout")
	public Response checkout(@javax.ws.rs.core.Context HttpServletRequest request, 
							 @FormParam("oids") String oids, 
							 @FormParam("filename") String filename,
							 @FormParam("serverUrl") String url) throws Exception {
		try {
			Context context = myAuthenticate(request);

			if (context != null) {
				// oids holds several object ids joined into one string, which reqtifyStringAsArray
				// splits. filename and the serverUrl field, bound to url, pass through unchanged.
				return Response.ok(checkout(context, reqtifyStringAsArray(oids), filename, url)).build();
			} else {
				return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
			return Response.status(500).entity(e.getMessage()).build();
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/checkinStart")
	public Response checkinStart(@javax.ws.rs.core.Context HttpServletRequest request, 
								 @FormParam("objectId") String objectId, 
								 @FormParam("filename") String filename, 
								 @FormParam("serverUrl") String url, 
								 @FormParam("format") String format,
								 @DefaultValue("") @FormParam("message") String checkInMessage)
																					throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// The delegate takes the message before the format, which is the reverse of the
				// form field order, so check this argument order if either signature changes. An
				// absent message arrives as the empty string because of its default.
				return Response.ok(checkinStart(context, objectId, filename, url, checkInMessage, format)).build();
			} else {
				return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
			return Response.status(500).entity(e.getMessage()).build();
		}
	}

	@POST
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/checkinEnd")
	public Response checkinEnd(@javax.ws.rs.core.Context HttpServletRequest request, String receipt) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				return Response.ok(checkinEnd(context, receipt)).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/checkAccess")
    public Response checkAccess(@javax.ws.rs.core.Context HttpServletRequest request,
                                @QueryParam("objId") String objId,
                                @QueryParam("order") String order) throws Exception {
        try {
            Context context = myAuthenticate(request);
            if (context != null) {
                // objId and order both come from the query string, and either one is null when
                // omitted.
                return Response.ok(checkAccess(context, objId, order)).build();
            } else {
                return Response.status(401).entity("Unauthorised Access").build();
            }
        } catch (Exception e) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

	@GET
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/getReviseActions")
	public Response getReviseActions(@javax.ws.rs.core.Context HttpServletRequest request) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// Needs no input beyond the authenticated session, so the only possible failures
				// are authentication and the delegate itself.
				return Response.ok(getReviseActions(context)).build();
			} else {
				return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
			return Response.status(500).entity(e.getMessage()).build();
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/getPropertyIncludeRerouteNewVersion")
	public Response getPropertyIncludeRerouteNewVersion(@javax.ws.rs.core.Context HttpServletRequest request, String childRelationShipNames) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// This split uses the unescaped pattern /##/, which matches the same text as the
				// escaped form used elsewhere because neither character is special in a regex. The
				// limit of -1 keeps trailing empty entries, so A/##/ gives {A, empty string}, and
				// an empty body gives one empty entry.
				return Response.ok(getPropertyIncludeRerouteNewVersion(context, childRelationShipNames.split("/##/", -1))).build();
			} else {
				return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
			return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/setBusModified")
	public Response setBusModified(@javax.ws.rs.core.Context HttpServletRequest request, 
								   @FormParam("busId") String busId, 
								   @FormParam("date") String date) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// date is forwarded as the raw form text, so any parsing or format check happens
				// in the delegate, and a failure there surfaces as 500.
				return Response.ok(setBusModified(context, busId, date)).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/expandBus")
	public Response expandBus(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("busId") String busId) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// GET with busId in the query string. The delegate's expansion result is returned
				// as JSON.
				return Response.ok(expandBus(context, busId)).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/getConnectedUser")
	public Response getConnectedUser(@javax.ws.rs.core.Context HttpServletRequest request) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// This endpoint has no delegate. It returns context.getUser() straight from the
				// authenticated Context, so the response reflects whoever myAuthenticate resolved.
				return Response.ok(context.getUser()).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	@POST
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/getImplementLinksFile2")
    public Response getImplementLinksFile2(@javax.ws.rs.core.Context HttpServletRequest request, @FormParam("m1ids") String m1ids, @FormParam("attributeNames") String attributeNames, @FormParam("genericDocumentType") String genericDocumentType) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// Both lists use the no-limit split, so trailing empty entries are dropped. If the
				// m1ids or attributeNames form field is missing, its value is null, split throws,
				// and the call ends in 500.
				return Response.ok(getImplementLinksFile2(context, m1ids.split("\\/##\\/"), attributeNames.split("\\/##\\/"), genericDocumentType)).build();
			} else {
				 return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}
	
	/**
	 * T, N and R default to the wildcard *. Where, Select, MqlOption and Options default to the
	 * empty string.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@Path("/find")
    public Response find(@javax.ws.rs.core.Context HttpServletRequest request, 
    					 @QueryParam("T") @DefaultValue("*") String type,
    					 @QueryParam("N") @DefaultValue("*") String name,
    					 @QueryParam("R") @DefaultValue("*") String revision,
    					 @QueryParam("Where") @DefaultValue("") String where,
    					 @QueryParam("Select") @DefaultValue("") String select,
    					 @QueryParam("MqlOption") @DefaultValue("") String mqlOption,
    					 @QueryParam("Options") @DefaultValue("") String options) throws Exception {
		try {
			Context context = myAuthenticate(request);
			if (context != null) {
				// The three list values are split with limit -1, so Select=name/##/revision gives
				// {name, revision}. An omitted list becomes a one-element array holding an empty
				// string, not a zero-length array. The result is converted with toString before it
				// is sent, whereas the other endpoints pass the object itself to Response.ok.
				return Response.ok(find(context, type, name, revision, where, select.split("\\/##\\/", -1), 
												 mqlOption.split("\\/##\\/", -1), options.split("\\/##\\/", -1)).toString()).build();
			} else {
				return Response.status(401).entity("Unauthorised Access").build();
			}
		} catch (Exception e) {
			// Only this endpoint prints the stack trace to standard error before answering 500.
			e.printStackTrace();
	        return Response.status(500).entity(e.getMessage()).build();
		}
	}
}
