/*
 * Sends requests to the read services and checks their answers against the sample data. Before
 * every test the data is reset, so each test sees the same sample. Answers are plain text, XML or
 * JSON, and many tests check parts of the body rather than the whole of it. Several values in one
 * field are joined with "/##/". A failing request is expected to answer status 500 with a message
 * in the body.
 */
package com.lanvebex.reqtify;

import static com.lanvebex.reqtify.Host.basic;
import static com.lanvebex.reqtify.Host.form;
import static com.lanvebex.reqtify.Host.get;
import static com.lanvebex.reqtify.Host.post;
import static com.lanvebex.reqtify.Host.q;
import static com.lanvebex.reqtify.Host.request;
import static com.lanvebex.reqtify.Host.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The read services of DOReqtifyRESTConnector on the shipped sample, through HTTP. */
class ReadServicesTest {
	/**
	 * Runs before every test, because answersFollowTheData resets the host with other data, and
	 * that data must not reach later tests.
	 */
	@BeforeEach
	void reset() throws Exception {
		Host.reset();
	}

	private static void ok(HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
	}

	/**
	 * The answer is the bare text true or false. The name must match in full: Chap, a prefix of
	 * Chapter, answers false.
	 */
	@Test
	void businessTypeExists() throws Exception {
		assertEquals("true", get("/checkIfEnoviaBusinessTypeExists?btName=Chapter").body());
		assertEquals("false", get("/checkIfEnoviaBusinessTypeExists?btName=Chap").body());
	}

	/**
	 * One request per mode. Where the test asserts it, each mode is checked both for what it
	 * includes and for what it leaves out.
	 */
	@Test
	void typeStructureInEachMode() throws Exception {
		// Mode 0 with an empty fromType lists the type hierarchy and marks abstract types with
		// isAbstract.
		String bare = get("/getEnoviaBusinessTypeStructure?mode=0&fromType=").body();
		assertTrue(bare.contains("<type name=\"Requirement Base\" label=\"Requirement Base\" ident=\"BT_Requirement_Base\" icon=\"iconSmallDefault.gif\" isAbstract=\"true\">"), bare);
		assertTrue(bare.contains("<type name=\"Software Requirement\" label=\"Software Requirement\" ident=\"BT_Software_Requirement\" icon=\"iconSmallRequirement.gif\""), bare);
		// Mode -2 answers relationships only, so no attribute or Policy element may appear.
		String rels = get("/getEnoviaBusinessTypeStructure?mode=-2&fromType=Chapter").body();
		assertTrue(rels.contains("<Relationship name=\"Specification Structure\""), rels);
		assertFalse(rels.contains("<attribute") || rels.contains("<Policy"), rels);
		// Mode 1 combines relationships, enum ranges and interface extensions in one answer.
		String all = get("/getEnoviaBusinessTypeStructure?mode=1&fromType=Requirement").body();
		assertTrue(all.contains("<Relationship name=\"Sub Requirement\" label=\"Sub requirement\""), all);
		assertTrue(all.contains("<enum value=\"Medium\"/>") && all.contains("<extension name=\"Safety\">"), all);
		// The string is only the failure message. The check itself is that the text Internal
		// appears nowhere in the answer.
		assertFalse(all.contains("Internal"), "an interface not exposed to customers is left out");
		// Cuts from the Safety opening tag to the first closing extension tag in the whole answer.
		// That closing tag must come after the Safety tag, or substring throws.
		String safety = all.substring(all.indexOf("<extension name=\"Safety\">"), all.indexOf("</extension>"));
		assertTrue(safety.contains("AT_BT_RequirementASIL") && !safety.contains("Priority"), "a deprecated attribute is left out: " + safety);
		// Mode 2 lists each attribute with its data type and its hidden, multi-line and
		// multi-value flags, and no relationships.
		String attributes = get("/getEnoviaBusinessTypeStructure?mode=2&fromType=Requirement").body();
		assertTrue(attributes.contains("<attribute name=\"Keywords\" label=\"Keywords\" ident=\"AT_BT_RequirementKeywords\" dataType=\"string\" description=\"\" isHidden=\"false\" isMultiLine=\"false\" isMultiVal=\"true\"/>"), attributes);
		assertFalse(attributes.contains("<Relationship"));
		// The expected text fixes the exact newlines and indentation between the Policy and State
		// elements.
		String policies = get("/getEnoviaBusinessTypeStructure?mode=-1&fromType=Chapter").body();
		assertTrue(policies.contains("<Policy name=\"Chapter\" label=\"Chapter\">\n      <State name=\"Preliminary\" label=\"Preliminary\"/>\n      <State name=\"Release\" label=\"Release\"/>\n    </Policy>"), policies);
		// Mode 3 lists only the last revision of each instance: REQ-001 appears at B and not at
		// its A revision.
		String instances = get("/getEnoviaBusinessTypeStructure?mode=3&fromType=Requirement").body();
		assertTrue(instances.contains("<instance id=\"REQ-001\""), instances);
		assertTrue(instances.contains("revision=\"B\"") && !instances.contains("revision=\"A\" physicalid=\"C98"), "only the last revision");
		// The same mode, posted as plain text, narrows the list. The body asks for name REQ-002
		// and for its Priority attribute, so the answer holds REQ-002 with Priority Low and leaves
		// REQ-001 out.
		HttpResponse<String> named = send(request("/getEnoviaBusinessTypeStructure?mode=3&fromType=Requirement")
				.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString("name/##/REQ-002/##/attributes/##/Priority")));
		assertTrue(named.body().contains("name=\"REQ-002\"") && named.body().contains("Priority=\"Low\"") && !named.body().contains("REQ-001"),
				named.body());
	}

	/**
	 * Entries are name==label pairs. The list has fixed first entries (Title, Checkin Reason,
	 * Content Type) and fixed last entries (Icon, Type). Interface attributes appear with the
	 * interface name as a prefix, as in Safety.ASIL.
	 */
	@Test
	void attributeTypesOfTypesWithInheritedAndInterfaceAttributes() throws Exception {
		String r = post("/listObjectTypesAttributeTypes", "Software Requirement").body();
		assertTrue(r.startsWith("[\"Title==Title\",\"Checkin Reason==Checkin Reason\",\"Content Type==Content Type\""), r);
		assertTrue(r.contains("\"Safety.ASIL==ASIL\"") && r.contains("\"Verification Method==Verification Method\"") && !r.contains("Origin"), r);
		// Specializable is expected to be absent, because it is a property and not an attribute.
		assertTrue(!r.contains("Specializable"), "a property is no attribute: " + r);
		assertTrue(r.endsWith("\"Icon==Icon\",\"Type==Type\"]"), r);
		// Several types are joined with /##/. One unknown name fails the whole request with 500,
		// even though Chapter before it exists.
		HttpResponse<String> unknown = post("/listObjectTypesAttributeTypes", "Chapter/##/Nothing");
		assertEquals(500, unknown.statusCode());
		assertTrue(unknown.body().contains("Unknown businessType: Nothing"), unknown.body());
	}

	@Test
	void toTypesFollowingARelationship() throws Exception {
		// Every type reachable from Chapter over that relationship is listed, subtypes included,
		// in the order asserted.
		assertEquals("[\"Chapter\",\"Requirement\",\"Software Requirement\",\"Comment\"]",
				get("/getToObjectTypeFromTypeFollowingRelation?type=Chapter&relationshipName=" + q("Specification Structure")).body());
		// A type with no such relationship answers an empty JSON array, not an error.
		assertEquals("[]", get("/getToObjectTypeFromTypeFollowingRelation?type=Comment&relationshipName=" + q("Specification Structure")).body());
	}

	@Test
	void dimensionsAndUnits() throws Exception {
		// Each entry has the form NAME=label. The two parameter kinds, Boolean and String, are
		// listed alongside the physical dimensions.
		assertEquals("[\"LENGTH=Length\",\"MASS=Mass\",\"BooleanParameter=Boolean\",\"StringParameter=String\"]", get("/getParameterDimensions").body());
		// A preferred=unit entry comes first, then each unit of the dimension as name=label.
		assertEquals("[\"preferred=kg\",\"kg=Kilogram\",\"g=Gram\"]", get("/getRelatedUnits?dimension=MASS").body());
		// An unknown dimension is not an error: the status is 200 and the body is empty, not even
		// an empty array.
		HttpResponse<String> none = get("/getRelatedUnits?dimension=SPEED");
		assertEquals(200, none.statusCode());
		assertEquals("", none.body());
	}

	@Test
	void attributeValues() throws Exception {
		// The object id goes in the query and the attribute name in a form field. The answer is a
		// JSON array with one entry per value.
		assertEquals("[\"Stop fast\"]", form("/getAttributeValue?objId=3001.1.1.1", "attributeName", "Title").body());
		// The pseudo-attribute revisions yields every revision of the object, A then B.
		assertEquals("[\"A\",\"B\"]", form("/getAttributeValue?objId=3001.1.1.1", "attributeName", "revisions").body());
		// Ids and names are each joined with /##/. Each object maps attribute names to value
		// arrays, here Release for one object and Private for the other.
		String many = get("/getAttributesValues?objIds=" + q("3001.1.1.1/##/3003.1.1.1") + "&attributeNames=" + q("state/##/isLocked/##/Priority")).body();
		assertTrue(many.contains("\"state\":[\"Release\"]") && many.contains("\"state\":[\"Private\"]") && many.contains("\"Priority\":[\"Low\"]"), many);
		// An id that is absent from the data answers 500, with a body that starts with the service
		// name.
		HttpResponse<String> unknown = form("/getAttributeValue?objId=9.9.9.9", "attributeName", "Title");
		assertEquals(500, unknown.statusCode());
		assertTrue(unknown.body().startsWith("getAttributeValue:"), unknown.body());
	}

	@Test
	void objectAttributesByNameOrAll() throws Exception {
		// Named attributes come back as name==value in the order asked, and the pseudo-attribute
		// current is included.
		assertEquals("[\"Title==Log every change\",\"current==Private\",\"Priority==Low\"]",
				form("/getObjectAttributes", "objIdOrType", "3003.1.1.1", "attributeNames", "Title/##/current/##/Priority").body());
		// An empty attributeNames field answers with a longer list instead, checked here through
		// two of its entries.
		String all = form("/getObjectAttributes", "objIdOrType", "3003.1.1.1", "attributeNames", "").body();
		assertTrue(all.contains("\"Content Text==Content (text)\"") && all.contains("\"description==Description\""), all);
	}

	@Test
	void objectContentsCarryTheTitle() throws Exception {
		// 3002.1.1.1 is REQ-001 at revision B. Its contents carry its title and its lock state,
		// with the locker's name.
		String r = get("/getObjectContents?objId=3002.1.1.1").body();
		assertTrue(r.contains("\"title\":\"Stop faster\"") && r.contains("\"locked\":\"true\"") && r.contains("\"locker\":\"jdoe\""), r);
	}

	@Test
	void instancesAreLastRevisionsOverGetAndPost() throws Exception {
		String viaGet = get("/getInstances?type=Requirement&match=*").body();
		// The negative check targets only REQ-001's revision A record, identified by its owner,
		// its null locker and the start of its description.
		assertTrue(viaGet.contains("\"revision\":\"B\"") && !viaGet.contains("\"revision\":\"A\",\"owner\":\"jdoe\",\"locker\":null,\"description\":\"Stopping"),
				viaGet);
		// Searching Requirement also returns instances of the subtype Software Requirement.
		assertTrue(viaGet.contains("\"type\":\"Software Requirement\""), "subtypes are found");
		String viaPost = form("/getInstances", "type", "Requirement", "match", "Log*").body();
		// Log* matches REQ-002 through its title, Log every change, even though the name REQ-002
		// does not start with Log.
		assertTrue(viaPost.contains("REQ-002") && !viaPost.contains("REQ-001"), "the pattern matches the title too: " + viaPost);
	}

	@Test
	void whereClauseConditions() throws Exception {
		// The condition uses an attribute[...] comparison, a ~= wildcard match, ||, && and ! with
		// parentheses.
		String r = form("/getInstancesWithCondition", "type", "Requirement", "match", "*", "condition",
				"(attribute[Priority] == \"Low\" || current ~= \"In*\") && !(name == \"REQ-003\")").body();
		assertTrue(r.contains("REQ-001") && r.contains("REQ-002"), r);
		// Single quotes are accepted as well. The != condition drops REQ-001 and keeps REQ-002.
		r = form("/getInstancesWithCondition", "type", "Requirement", "match", "*", "condition", "attribute[Priority] != 'High'").body();
		assertTrue(!r.contains("REQ-001") && r.contains("REQ-002"), r);
	}

	@Test
	void relatedObjectsWithRelationshipAttributes() throws Exception {
		// Each related object carries the id of the connection that reaches it and the object's
		// own title. An empty destType still returns both children.
		String r = form("/getRelatedObjects", "fromOid", "2001.1.1.1", "relType", "Specification Structure", "fromTo", "from", "destType", "").body();
		assertTrue(r.contains("\"relationId\":\"5002.1.1.1\"") && r.contains("\"relationId\":\"5003.1.1.1\"") && r.contains("\"title\":\"Stop fast\""), r);
		// Children are ordered by the Sequence Order of their connection, so connection 5003 comes
		// before 5002.
		assertTrue(r.indexOf("5003.1.1.1") < r.indexOf("5002.1.1.1"), "in ascending sequence order: " + r);
		// Following the relationship to the chapter instead of from it finds nothing, which is
		// answered as an empty JSON array.
		assertEquals("[]", form("/getRelatedObjects", "fromOid", "2001.1.1.1", "relType", "Specification Structure", "fromTo", "to",
				"destType", "Requirement").body());
		// A connection with no Sequence Order attribute is still returned, and destType * accepts
		// any type.
		r = form("/getRelatedObjects", "fromOid", "3003.1.1.1", "relType", "Derived Requirement", "fromTo", "from", "destType", "*").body();
		assertTrue(r.contains("\"relationId\":\"5004.1.1.1\""), "a relationship without Sequence Order: " + r);
	}

	@Test
	void revisionChain() throws Exception {
		String r = get("/getRevisionObjects?objId=3002.1.1.1").body();
		// Asking from revision B returns the whole chain, with A first and each revision's own
		// title.
		assertTrue(r.indexOf("\"revision\":\"A\"") < r.indexOf("\"revision\":\"B\"") && r.contains("\"title\":\"Stop fast\""), r);
	}

	@Test
	void accessFromTheData() throws Exception {
		// Without an Authorization header the checkOut access is granted.
		assertEquals("true", get("/checkAccess?objId=3003.1.1.1&order=checkOut").body());
		// Credentials for asmith allow read on this object but not checkOut, so the answer depends
		// on the calling user.
		HttpRequest.Builder reader = request("/checkAccess?objId=3003.1.1.1&order=read").setHeader("Authorization", basic("asmith", "asmith123"));
		assertEquals("true", send(reader).body());
		reader = request("/checkAccess?objId=3003.1.1.1&order=checkOut").setHeader("Authorization", basic("asmith", "asmith123"));
		assertEquals("false", send(reader).body());
	}

	@Test
	void reviseActionsAndRerouteProperty() throws Exception {
		// One |-joined entry per type, whose last field is Active or Inactive.
		assertEquals("[\"eService Trigger Program Parameters|TypeRequirementReviseAction|RevisionSpecStructureChildren|Active\","
				+ "\"eService Trigger Program Parameters|TypeChapterReviseAction|RevisionSpecStructureChildren|Inactive\","
				+ "\"eService Trigger Program Parameters|TypeCommentReviseAction|RevisionSpecStructureChildren|Active\"]", get("/getReviseActions").body());
		// One entry per relationship, in the order asked. Sub Requirement has no such property and
		// yields an empty string instead of being dropped.
		assertEquals("[\"IPML.IncludeOnRerouteNewVersion value true\",\"\"]",
				post("/getPropertyIncludeRerouteNewVersion", "Specification Structure/##/Sub Requirement").body());
		// A relationship name that is not known fails with 500.
		assertEquals(500, post("/getPropertyIncludeRerouteNewVersion", "Nothing").statusCode());
	}

	@Test
	void expandBusListsTheDocumentsOfItsConnections() throws Exception {
		String r = get("/expandBus?busId=3003.1.1.1").body();
		// The plain-text answer starts with REQ-002's Referenced Document connection to DOCCNX-1,
		// followed by an indented path line.
		assertTrue(r.startsWith("1 Referenced Document to PLMDocConnection DOCCNX-1 -\n    paths[SemanticRelation].path.element[0].physicalid = "), r);
		// A malformed id fails with 500.
		assertEquals(500, get("/expandBus?busId=abc").statusCode());
	}

	@Test
	void findWithSelectsAndWhere() throws Exception {
		// Select and Where are each joined with /##/. revision==last keeps REQ-001 only at its B
		// revision.
		String r = get("/find?T=Requirement&Select=" + q("name/##/attribute[Title]") + "&Where=" + q("revision==last")).body();
		// Each hit has id, type, name and revision keys in every case. Only the selected ones are
		// filled; the others are empty strings. A selected attribute is added as an extra key.
		assertEquals("{\"data\":[{\"id\":\"3002.1.1.1\",\"type\":\"\",\"name\":\"REQ-001\",\"revision\":\"\",\"attribute[Title]\":\"Stop faster\"},"
				+ "{\"id\":\"3003.1.1.1\",\"type\":\"\",\"name\":\"REQ-002\",\"revision\":\"\",\"attribute[Title]\":\"Log every change\"}]}", r);
		// A plain-text POST body serves as the where clause, and T=* searches every type. Only
		// 3001.1.1.1 has the keyword brake.
		HttpResponse<String> posted = send(request("/find?T=*&Select=type").header("Content-Type", "text/plain")
				.POST(HttpRequest.BodyPublishers.ofString("attribute[Keywords] == brake")));
		assertEquals("{\"data\":[{\"id\":\"3001.1.1.1\",\"type\":\"Requirement\",\"name\":\"\",\"revision\":\"\"}]}", posted.body());
		// An incomplete comparison fails with 500, and the body is expected to explain why.
		HttpResponse<String> bad = get("/find?T=Requirement&Where=" + q("name =="));
		assertEquals(500, bad.statusCode());
		assertFalse(bad.body().isEmpty(), "a failed query tells why");
	}

	@Test
	void answersFollowTheData() throws Exception {
		// Resets the host with a JSON document that describes REQ-009.
		Host.reset("{\"objects\": [{\"id\": \"3009.1.1.1\", \"type\": \"Requirement\", \"name\": \"REQ-009\", \"revision\": \"A\", \"policy\": \"Requirement\","
				+ " \"current\": \"Private\", \"owner\": \"asmith\", \"attributes\": {\"Title\": \"Added\"}}]}");
		// The new title must appear in the search, so answers follow the current data rather than
		// fixed text.
		assertTrue(get("/getInstances?type=Requirement&match=*").body().contains("\"title\":\"Added\""));
	}
}
