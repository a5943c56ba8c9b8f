/*
 * Drives POST /runActions with batches of lettered or named authoring actions, then checks each
 * effect by reading it back through getAttributeValue, getRelatedObjects and find. Every test
 * starts from freshly loaded data, so the fixed ids in the constants name the same seeded objects
 * each time. run requires status 200 and turns the flat JSON answer into a map from the caller's
 * placeholder ids to the ids the database assigned. refused requires status 500 and a body that
 * starts with "runActions:" and contains the expected message. Several tests also pin order rules:
 * TreeOrder between siblings, rollback of one failed action, and commits made before a refused
 * action.
 */
package com.lanvebex.reqtify;

import static com.lanvebex.reqtify.Host.form;
import static com.lanvebex.reqtify.Host.get;
import static com.lanvebex.reqtify.Host.post;
import static com.lanvebex.reqtify.Host.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import standin.Db;

/** Batches of authoring actions through POST /runActions, each checked through the read services. */
class AuthoringTest {
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * SS is the relationship of the specification tree. In the seeded data CHAPTER has REQ1A at
	 * TreeOrder 1.0 and REQ2 at 2.0 as its children under SS, and REQ1B is not under CHAPTER, as
	 * the ordering and deletion tests show.
	 */
	private static final String SS = "Specification Structure", SPEC = "1001.1.1.1", CHAPTER = "2001.1.1.1", REQ1A = "3001.1.1.1",
			REQ1B = "3002.1.1.1", REQ2 = "3003.1.1.1";

	/**
	 * Reloading before each test keeps one test's writes, locks and deletions from reaching the
	 * next.
	 */
	@BeforeEach
	void reset() throws Exception {
		Host.reset();
	}

	/**
	 * Every field of every action goes into one flat "/##/"-separated list with nothing marking
	 * where an action ends, so each action must supply exactly the fields it takes.
	 */
	private static HttpResponse<String> batch(String... items) throws Exception {
		return post("/runActions", String.join("/##/", items));
	}

	/** Runs a batch that must succeed; the caller's ids mapped to the database's. */
	private static Map<String, String> run(String... items) throws Exception {
		HttpResponse<String> r = batch(items);
		assertEquals(200, r.statusCode(), r.body());
		Map<String, String> ids = new HashMap<>();
		JsonNode a = JSON.readTree(r.body());
		// The answer alternates caller id and database id, so the loop steps by two:
		// ["S1","x","R1","y"] gives {S1=x, R1=y}. Actions that create nothing add no pair.
		for (int i = 0; i < a.size(); i += 2)
			ids.put(a.get(i).asText(), a.get(i + 1).asText());
		return ids;
	}

	private static void refused(String message, String... items) throws Exception {
		HttpResponse<String> r = batch(items);
		// A refused batch answers 500 with the message prefixed by the service name, and the check
		// looks only for a fragment of that message.
		assertEquals(500, r.statusCode());
		assertTrue(r.body().startsWith("runActions:") && r.body().contains(message), r.body());
	}

	/** The values of an attribute (or basic property) of an object. */
	private static String value(String id, String attribute) throws Exception {
		// The object id travels in the query and the attribute name in the form body. The JSON
		// array of values is joined with "|" so that a multi-valued answer compares as one string.
		HttpResponse<String> r = form("/getAttributeValue?objId=" + id, "attributeName", attribute);
		assertEquals(200, r.statusCode(), r.body());
		List<String> values = new ArrayList<>();
		JSON.readTree(r.body()).forEach(v -> values.add(v.asText()));
		return String.join("|", values);
	}

	private static boolean exists(String id) throws Exception {
		// An object counts as gone when reading its name no longer answers 200, so any failing
		// read reports it as absent.
		return form("/getAttributeValue?objId=" + id, "attributeName", "name").statusCode() == 200;
	}

	/** The objects that the object reaches through the relationship, by id, sorted. */
	private static List<String> children(String id, String relationship) throws Exception {
		List<String> ids = new ArrayList<>();
		// Only connections leaving the object ("from") are followed, to a destination of any type
		// ("*").
		JSON.readTree(form("/getRelatedObjects", "fromOid", id, "relType", relationship, "fromTo", "from", "destType", "*").body())
				.forEach(o -> ids.add(o.get("id").asText()));
		// Sorting makes the comparison independent of the order in which the service lists the
		// objects.
		ids.sort(null);
		return ids;
	}

	/** A value of a select on the object of that id, through find. */
	private static String select(String id, String select) throws Exception {
		// find runs over every type ("T=*") with a where clause that matches the single id, and q
		// encodes spaces as %20 so that select names with spaces survive in the query.
		JsonNode data = JSON.readTree(get("/find?T=*&Select=" + q(select) + "&Where=" + q("id==\"" + id + "\"")).body()).get("data");
		// null means the row has no such select key. The interface tests rely on this to tell that
		// an interface was removed.
		return data.get(0).has(select) ? data.get(0).get(select).asText() : null;
	}

	private static List<String> sorted(String... ids) {
		List<String> list = new ArrayList<>(List.of(ids));
		list.sort(null);
		return list;
	}

	private static String order(String child, String relationship) throws Exception {
		// TreeOrder is an attribute of the connection, read from the child toward its parent
		// through "to[...]".
		return select(child, "to[" + relationship + "].attribute[TreeOrder]");
	}

	@Test
	void exampleBatchCreatesASpecificationWithOrderedRequirements() throws Exception {
		// Q creates a free object (placeholder, name, type, three "(null)" fields). N creates and
		// connects it (placeholder, name, type, parent, position, relationship, "(null)"), with
		// position either "1" or the id of a sibling to follow. A sets an attribute, and P with an
		// empty target promotes one state.
		Map<String, String> ids = run("Q", "S1", "SRS-Main", "Requirement Specification", "(null)", "(null)", "(null)",
				"N", "R1", "REQ-101", "Requirement", "S1", "1", SS, "(null)",
				"N", "R2", "REQ-102", "Requirement", "S1", "R1", SS, "(null)",
				"A", "R2", "Content Text", "The system shall log every change.",
				"P", "S1", "");
		// Only the three created placeholders come back. A and P create nothing and add no pairs.
		assertEquals(3, ids.size());
		assertEquals(sorted(ids.get("R1"), ids.get("R2")), children(ids.get("S1"), SS));
		// With no siblings yet, position "1" gives 1.0. R2, placed after the last sibling R1 at
		// 1.0, gets 1.0 + 1 = 2.0 and Sequence Order 2.
		assertEquals("1.0", order(ids.get("R1"), SS));
		assertEquals("2.0", order(ids.get("R2"), SS));
		assertEquals("2", select(ids.get("R2"), "to[" + SS + "].attribute[Sequence Order]"));
		assertEquals("The system shall log every change.", value(ids.get("R2"), "Content Text"));
		// A single promotion from the initial state reaches Review. Q without an explicit revision
		// gives revision A.
		assertEquals("Review", value(ids.get("S1"), "state"));
		assertEquals("A", value(ids.get("S1"), "revision"));
	}

	@Test
	void orderBetweenSiblings() throws Exception {
		// The actions run in order, so each sees the siblings created before it. When Y runs the
		// first sibling is still REQ1A at 1.0, giving 0.5. When Z runs the last sibling is REQ2 at
		// 2.0, because W at 7.0 does not exist yet.
		Map<String, String> ids = run("N", "X", "REQ-201", "Requirement", CHAPTER, REQ1A, SS, "(null)",
				"N", "Y", "REQ-202", "Requirement", CHAPTER, "1", SS, "(null)",
				"N", "Z", "REQ-203", "Requirement", CHAPTER, REQ2, SS, "(null)",
				"N", "W", "REQ-204", "Requirement", CHAPTER, "7", SS, "(null)",
				"N", "V", "REQ-206", "Requirement", CHAPTER, "2.5", SS, "(null)");
		assertEquals("1.5", order(ids.get("X"), SS), "between the anchor (1.0) and the next sibling (2.0)");
		assertEquals("0.5", order(ids.get("Y"), SS), "before the first sibling");
		assertEquals("3.0", order(ids.get("Z"), SS), "after the last sibling");
		assertEquals("7.0", order(ids.get("W"), SS), "a given order");
		assertEquals("2.5", order(ids.get("V"), SS), "a given fractional order");
		// A position that is neither a number nor a known id ends in a number-parsing failure,
		// whose "For input string" text reaches the refusal body.
		refused("For input string", "N", "V", "REQ-205", "Requirement", CHAPTER, "after", SS, "(null)");
	}

	@Test
	void qAndNAtAGivenRevisionWithAFreeName() throws Exception {
		// Lower-case q and n take one trailing field more than Q and N. q's "C" becomes the
		// revision. n reuses an existing name, so the two creations get the free names "REQ-001
		// (1)" and "REQ-001 (2)".
		Map<String, String> ids = run("q", "A1", "REQ-301", "Requirement", "(null)", "(null)", "(null)", "C",
				"n", "A2", "REQ-001", "Requirement", CHAPTER, "1", SS, "(null)", "",
				"n", "A3", "REQ-001", "Requirement", CHAPTER, "1", SS, "(null)", "");
		assertEquals("C", value(ids.get("A1"), "revision"));
		assertEquals("REQ-001 (1)", value(ids.get("A2"), "name"));
		assertEquals("REQ-001 (2)", value(ids.get("A3"), "name"));
		String longName = "L".repeat(128);
		// The suffix must fit within the 128-character limit, so it replaces the name's last four
		// characters: 124 "L"s + " (1)" = 128.
		ids = run("Q", "A5", longName, "Requirement", "(null)", "(null)", "(null)", "N", "A6", longName, "Requirement", CHAPTER, "1", SS, "(null)");
		assertEquals("L".repeat(124) + " (1)", value(ids.get("A6"), "name"), "a free name within the limit");
		// An empty name makes the service generate one, expected to look like "REQ-" followed by
		// six digits.
		String autonamed = value(run("Q", "A4", "", "Requirement", "(null)", "(null)", "(null)").get("A4"), "name");
		assertTrue(autonamed.matches("REQ-\\d{6}"), autonamed);
	}

	@Test
	void mWithOptions() throws Exception {
		// The last field is a comma-separated option list: a bare flag (dontCheckObjectName)
		// followed by name,value pairs (isFrom false, orderAttributeName Origin). With isFrom
		// false the connection runs from the new object to REQ2.
		Map<String, String> ids = run("m", "B1", "REQ-001", "Requirement", REQ2, "", "Derived Requirement", "(null)", "C",
				"dontCheckObjectName,isFrom,false,orderAttributeName,Origin");
		assertEquals("REQ-001", value(ids.get("B1"), "name"));
		assertEquals("C", value(ids.get("B1"), "revision"));
		assertEquals(REQ2, select(ids.get("B1"), "from[Derived Requirement].to.id"), "isFrom false: from the new object");
		// The test expects a second creation under the same name to be refused with "already
		// exists", with dontCheckObjectName present in the options.
		refused("already exists", "m", "B2", "REQ-001", "Requirement", "(null)", "", "Derived Requirement", "(null)", "", "dontCheckObjectName");
	}

	@Test
	void aSetsAttributesOfTheObject() throws Exception {
		// In one batch: "Name" renames the object, "\r" is read back as "\n", "/#/" splits a value
		// into several values read back as "log,audit", an unknown attribute is skipped without
		// failing the batch, and Owner and IsLocked land on the basic properties owner and
		// isLocked.
		run("A", REQ2, "Name", "REQ-900", "A", REQ2, "Description", "line1\rline2", "A", REQ2, "Keywords", "log/#/audit",
				"A", REQ2, "Unknown", "ignored", "A", REQ2, "Owner", "asmith", "A", REQ2, "IsLocked", "true");
		assertEquals("REQ-900", value(REQ2, "name"));
		assertEquals("line1\nline2", value(REQ2, "description"));
		assertEquals("log,audit", value(REQ2, "Keywords"));
		assertEquals("asmith", value(REQ2, "owner"));
		assertEquals("true", value(REQ2, "isLocked"));
		run("A", REQ1B, "Safety.ASIL", "C");
		assertEquals("C", value(REQ1B, "Safety.ASIL"), "an interface attribute not yet set");
		// Writing HTML into Content Data also rewrites Content Text with the tags stripped:
		// "<p>Stop <b>now</b></p>" becomes "Stop now".
		run("A", REQ1A, "Content Data", "<p>Stop <b>now</b></p>");
		assertEquals("Stop now", value(REQ1A, "Content Text"), "html content keeps its plain text in step");
	}

	@Test
	void aOnAConnection() throws Exception {
		// The a fields are object, object, relationship, flag, attribute and value. The same
		// connection is reached with the ids given as CHAPTER, REQ2 and flag "false" or as REQ2,
		// CHAPTER and flag "true".
		run("a", CHAPTER, REQ2, SS, "false", "TreeOrder", "7.5");
		assertEquals("7.5", order(REQ2, SS));
		run("a", REQ2, CHAPTER, SS, "true", "Sequence Order", "4");
		assertEquals("4", select(REQ2, "to[" + SS + "].attribute[Sequence Order]"));
	}

	@Test
	void bLocksAndUnlocks() throws Exception {
		run("B", REQ2);
		// The lock is taken as the requesting user, whose name the service reports as locker.
		assertEquals("jdoe", value(REQ2, "locker"));
		run("b", REQ2);
		assertEquals("false", value(REQ2, "isLocked"));
		// REQ1B is expected to be already locked in the seeded data, so locking it again is
		// refused.
		refused("already locked", "B", REQ1B);
	}

	@Test
	void cConnectsOnceAndDisconnects() throws Exception {
		// Connecting the same pair twice leaves a single connection, and that first connection
		// gets TreeOrder 1.0.
		run("C", REQ1B, REQ2, "Sub Requirement", "C", REQ1B, REQ2, "Sub Requirement");
		assertEquals(List.of(REQ2), children(REQ1B, "Sub Requirement"));
		assertEquals("1.0", order(REQ2, "Sub Requirement"));
		run("c", REQ1B, REQ2, "Sub Requirement");
		assertEquals(List.of(), children(REQ1B, "Sub Requirement"));
		refused("objectRelationshipConnect", "C", REQ1B, REQ2, "No Such Relationship");
	}

	@Test
	void dDisconnectsAndDeletes() throws Exception {
		// d removes the connection and then deletes the child itself, leaving REQ1A as CHAPTER's
		// only child.
		run("d", CHAPTER, REQ2, SS);
		assertFalse(exists(REQ2));
		assertEquals(List.of(REQ1A), children(CHAPTER, SS));
	}

	@Test
	void parametersAreCreatedModifiedAndDeletedByName() throws Exception {
		// E takes placeholder, owner, name, kind, value and unit, and stores 100 mm as 0.1 in the
		// base unit. G creates a BooleanParameter and returns no placeholder.
		Map<String, String> ids = run("E", "P1", REQ2, "Speed", "LENGTH", "100", "mm",
				"G", REQ2, "Enabled", "BooleanParameter", "true", "");
		String speed = ids.get("P1");
		assertEquals("0.1", value(speed, "LENGTHParameterValue"), "stored in the base unit");
		assertEquals("mm", value(speed, "Display Unit"));
		// The first g finds the parameter by owner and name, and with an empty unit stores 250 as
		// given. The second g finds it by id with an empty owner, and 300 mm becomes 0.3 in Max
		// Value.
		run("g", REQ2, "", "Speed", "LENGTH", "250", "", "g", "", speed, "MaxValue", "", "300", "mm");
		assertEquals("250", value(speed, "LENGTHParameterValue"));
		assertEquals("0.3", value(speed, "Max Value"));
		run("e", REQ2, "Speed", "LENGTH", "250");
		assertFalse(exists(speed));
		// find over PlmParameter names shows that e removed only Speed and left Enabled.
		String left = get("/find?T=PlmParameter&Select=name").body();
		assertTrue(left.contains("Enabled") && !left.contains("Speed"), left);
		String quoted = run("E", "P2", REQ2, "Speed \"max\"", "LENGTH", "1", "").get("P2");
		// Double quotes in a parameter name still match by name, and 200 mm converts to 0.2.
		run("g", REQ2, "", "Speed \"max\"", "LENGTH", "200", "mm");
		assertEquals("0.2", value(quoted, "LENGTHParameterValue"), "by name, in the unit given");
		run("e", REQ2, "Speed \"max\"", "", "");
		assertFalse(exists(quoted), "a name with quotes");
	}

	@Test
	void fDeletesAFileOfADocument() throws Exception {
		// f deletes the named file from the document and also deletes that file's version object,
		// 4003.1.1.1.
		run("f", "4001.1.1.1", "data.csv");
		assertEquals("[\"report.txt\"]", get("/listDocumentFiles?objId=4001.1.1.1").body());
		assertFalse(exists("4003.1.1.1"), "with its version object");
		run("B", "4001.1.1.1");
		// Once the document is locked, f is refused, and the lock set by B stays in place.
		refused("deleteDocumentFile", "f", "4001.1.1.1", "data.csv");
		assertEquals("true", value("4001.1.1.1", "isLocked"), "a failed delete keeps the lock");
	}

	@Test
	void hSetsAnInterfaceAttributeAndFailsBackToItsSavePoint() throws Exception {
		run("H", REQ2, "Safety", "Safety.ASIL", "B");
		assertEquals("B", value(REQ2, "Safety.ASIL"));
		// Empty attribute and value fields remove the whole interface from the object.
		run("H", REQ2, "Safety", "", "");
		assertEquals(null, select(REQ2, "interface"), "the interface is removed");
		// Z is expected to be an invalid ASIL value. Only the failed H is rolled back to its save
		// point, while the A actions before and after it keep their values and the batch still
		// answers 200.
		run("A", REQ2, "Title", "Kept", "H", REQ2, "Safety", "Safety.ASIL", "Z", "A", REQ2, "Description", "Also kept");
		assertEquals("Kept", value(REQ2, "Title"));
		assertEquals("Also kept", value(REQ2, "description"));
		assertEquals(null, select(REQ2, "interface"), "the failed H is rolled back");
	}

	@Test
	void hCopiesInterfacesAndAttributes() throws Exception {
		// Interfaces and attributes are "|"-separated lists copied from REQ1B to REQ2. Priority
		// comes over as High from REQ1B's seeded value.
		run("H", REQ1B, "Safety", "Safety.ASIL", "C", "H", REQ1B, "ReqExtension", "Verification Method", "Test",
				"h", REQ1B, REQ2, "Safety|ReqExtension", "Safety.ASIL|Verification Method|Priority");
		assertEquals("C", value(REQ2, "Safety.ASIL"));
		assertEquals("Test", value(REQ2, "Verification Method"));
		assertEquals("High", value(REQ2, "Priority"));
		run("H", REQ1B, "Safety", "Safety.ASIL", "D", "h", REQ1B, REQ2, "Safety", "Safety.ASIL");
		assertEquals("D", value(REQ2, "Safety.ASIL"), "onto an interface that the target has");
		// An empty interface list copies the attribute alone, and the multi-valued Keywords keeps
		// both values.
		run("A", REQ1B, "Keywords", "a/#/b", "h", REQ1B, REQ1A, "", "Keywords");
		assertEquals("a,b", value(REQ1A, "Keywords"));
	}

	@Test
	void iAndJConnectToObjectsFoundByAttributeOrName() throws Exception {
		run("I", REQ2, "Title", "Stop faster", "Requirement", "Sub Requirement", "true");
		assertEquals(List.of(REQ2), children(REQ1B, "Sub Requirement"));
		run("i", REQ2, "Title", "Stop faster", "Requirement", "Sub Requirement", "true");
		assertEquals(List.of(), children(REQ1B, "Sub Requirement"));
		// J finds by name and takes the latest revision. With flag "false" REQ2 is the from side.
		run("J", REQ2, "REQ-001", "Requirement", "Sub Requirement", "false");
		assertEquals(List.of(REQ1B), children(REQ2, "Sub Requirement"), "the last revision of the name");
		run("j", REQ2, REQ1B, "Requirement", "Sub Requirement", "false");
		assertEquals(List.of(), children(REQ2, "Sub Requirement"));
	}

	@Test
	void kConnectsAfterAnAnchorAndDisconnects() throws Exception {
		// K places REQ1B after the anchor REQ1A (1.0) and before REQ2 (2.0), which gives 1.5.
		run("K", CHAPTER, REQ1B, SS, "false", REQ1A);
		assertEquals("1.5", order(REQ1B, SS));
		// k consumes exactly its seven fields, so the trailing A still runs as its own action.
		run("k", CHAPTER, REQ1B, SS, "false", "", "", "false", "A", REQ2, "Title", "After k");
		assertFalse(children(CHAPTER, SS).contains(REQ1B));
		assertEquals("After k", value(REQ2, "Title"), "the action after k");
	}

	@Test
	void lConnectsM1IdsAndRefusesOthers() throws Exception {
		// Dotted ids are accepted, while the 22-character id in the refusals below is rejected for
		// both L and l.
		run("L", REQ1B, REQ2, "Sub Requirement", "false");
		assertEquals(List.of(REQ2), children(REQ1B, "Sub Requirement"));
		run("l", REQ1B, REQ2, "Sub Requirement", "false");
		assertEquals(List.of(), children(REQ1B, "Sub Requirement"));
		refused("FL authoring not supported", "L", "ABCDEF0123456789ABCDEF", REQ2, "Sub Requirement", "false");
		refused("FL authoring not supported", "l", "ABCDEF0123456789ABCDEF", REQ2, "Sub Requirement", "false");
	}

	@Test
	void mMovesAConnectionToAnotherObject() throws Exception {
		// The M fields are relationship, parent, anchor, current child and new child. The
		// connection to REQ2 is moved to REQ1B and placed after REQ1A, which is last once REQ2 has
		// left: 1.0 + 1 = 2.0.
		run("M", SS, CHAPTER, REQ1A, REQ2, REQ1B);
		assertEquals(sorted(REQ1A, REQ1B), children(CHAPTER, SS));
		assertEquals("2.0", order(REQ1B, SS), "after the anchor, which is last");
	}

	@Test
	void oAndXDelete() throws Exception {
		// o takes a count followed by that many ids.
		run("o", "2", REQ2, REQ1A);
		assertFalse(exists(REQ2) || exists(REQ1A));
		// The second seeded user sends the same kind of delete without the helper, so the default
		// credentials are not used. The refusal relies on REQ1B being locked by someone else.
		HttpResponse<String> other = Host.send(Host.request("/runActions").setHeader("Authorization", Host.basic("asmith", "asmith123"))
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString("o/##/1/##/" + REQ1B)));
		assertEquals(500, other.statusCode(), "locked by another user");
		run("x", "2", "9.9.9.9", REQ1B);
		assertFalse(exists(REQ1B), "forced, one at a time");
	}

	@Test
	void pAndPPromoteAndDemote() throws Exception {
		// Two promotions with an empty target reach Frozen and one demotion returns to In Work. A
		// named target such as "release" is matched to the Release state.
		run("P", REQ2, "", "P", REQ2, "");
		assertEquals("Frozen", value(REQ2, "state"));
		run("p", REQ2, "");
		assertEquals("In Work", value(REQ2, "state"));
		run("P", REQ2, "release");
		assertEquals("Release", value(REQ2, "state"));
		run("p", REQ2, "Private");
		assertEquals("Private", value(REQ2, "state"));
		// Demoting with an empty target from Private is refused.
		refused("promoteDemote", "p", REQ2, "");
	}

	@Test
	void rAndRReviseAndMapBothIds() throws Exception {
		// R takes placeholder, old id and flag. With flag "true" the new revision B carries over
		// Title, and the answer holds only the new placeholder.
		Map<String, String> ids = run("R", "NEW", REQ2, "true");
		assertEquals(1, ids.size(), "the revised id is left out");
		assertEquals("B", value(ids.get("NEW"), "revision"));
		assertEquals("Log every change", value(ids.get("NEW"), "Title"));
		// r takes three fields more than R. After it runs, later actions naming REQ1B act on the
		// new revision B.1.
		ids = run("r", "NEXT", REQ1B, "false", "", "", "", "A", REQ1B, "Title", "on the new revision");
		assertEquals("B.1", value(ids.get("NEXT"), "revision"));
		assertEquals("on the new revision", value(ids.get("NEXT"), "Title"), "the old id maps to the new revision");
		// A non-empty fourth field gives the revision label to use, X9.
		assertEquals("X9", value(run("r", "N9", REQ2, "false", "X9", "", "").get("N9"), "revision"));
	}

	@Test
	void sSwitchesTheSecurityContext() throws Exception {
		// S switches to a named context that the user holds, and S with an empty name is accepted
		// too.
		run("S", "VPLMViewer.Company Name.Common Space", "S", "");
		refused("not assigned", "S", "VPLMViewer.Other.Space");
	}

	@Test
	void tDoesNothingAndResetDropsTheHandlers() throws Exception {
		// T changes nothing. reset in the next batch still lets the Q after it create normally.
		assertEquals(Map.of(), run("T", "reset", "T"));
		assertEquals("A", value(run("reset", "Q", "R", "REQ-401", "Requirement", "(null)", "(null)", "(null)").get("R"), "revision"));
	}

	@Test
	void replaceByANewOrTheLatestRevision() throws Exception {
		String connection = "5003.1.1.1";
		// The connection id sits in the seventh field and the mode in the last.
		// replaceByNewRevision swaps the connected child for a new revision C.
		Map<String, String> ids = run("replace", "NEWREV", "", "", "", "", "", connection, "", "", "replaceByNewRevision");
		assertEquals("C", value(ids.get("NEWREV"), "revision"));
		assertEquals(sorted(REQ2, ids.get("NEWREV")), children(CHAPTER, SS));
		// "latest" maps the placeholder to the newest revision, expected here to be REQ2 itself.
		ids = run("replace", "LAST", "", "", "", "", "", "5002.1.1.1", "", "", "latest");
		assertEquals(REQ2, ids.get("LAST"));
	}

	@Test
	void insertPutsAnObjectBetweenTwo() throws Exception {
		// insert moves all of CHAPTER's SS children under MID and connects MID alone under
		// CHAPTER.
		Map<String, String> ids = run("Q", "MID", "CH-2", "Chapter", "(null)", "(null)", "(null)", "insert", "MID", CHAPTER, SS, "true");
		assertEquals(List.of(ids.get("MID")), children(CHAPTER, SS));
		assertEquals(sorted(REQ2, REQ1A), children(ids.get("MID"), SS));
	}

	@Test
	void flAuthoringAndUnknownActionsAreRefusedAfterEarlierWorkIsCommitted() throws Exception {
		refused("FL authoring not supported", "F", "1", "2", "3", "4", "5", "6", "7", "8");
		refused("FL authoring not supported", "O", "1", "2", "3", "4", "5", "6");
		refused("FL authoring not supported", "U", "1", "2", "3");
		refused("FL authoring not supported", "v", "1", "x", REQ2);
		// The A before the unknown action is already committed when the batch is refused, so its
		// value survives.
		refused("Unknown action: X", "A", REQ2, "Title", "committed", "X", "1");
		assertEquals("committed", value(REQ2, "Title"));
	}

	@Test
	void theDebugTraceClosesTheBatch() throws Exception {
		get("/setDebug/true");
		run("T");
		String trace = get("/getDebugInformation").body();
		// The trace must end with a runActions line carrying an ISO-8601 duration (PT...S) and
		// empty parentheses.
		assertTrue(trace.matches("(?s).* runActions -> PT[0-9.]+S\\(\\)\\n$"), trace);
	}

	@Test
	void aChangeIdStampsTheChanges() throws Exception {
		// Reloading with a person whose custom data holds "Change Id" makes every change in the
		// batch carry that id.
		Host.reset("{\"persons\": [{\"name\": \"jdoe\", \"password\": \"jdoe123\", \"contexts\": [], \"customData\": {\"Change Id\": \"CA-1\"}}]}");
		run("A", REQ2, "Title", "changed", "B", REQ2);
		Db.Userfact stamp = Db.get().changes().get(0);
		assertEquals("CA-1", stamp.change);
		assertEquals("MODIFY", stamp.name);
		// The A and B together leave exactly one MODIFY record.
		assertEquals(1, Db.get().changes().size());
	}

	@Test
	void setBusModifiedChecksTheDate() throws Exception {
		// The date format is month/day/year with a 12-hour clock and AM/PM, and it is read back
		// unchanged.
		assertEquals("true", form("/setBusModified", "busId", REQ2, "date", "3/7/2024 1:05:09 PM").body());
		assertEquals("3/7/2024 1:05:09 PM", value(REQ2, "modified"));
		HttpResponse<String> bad = form("/setBusModified", "busId", REQ2, "date", "2024-03-07");
		assertEquals(500, bad.statusCode());
		assertEquals("setBusModified:invalid date:2024-03-07", bad.body());
		// A name in place of an object id is refused.
		assertEquals(500, form("/setBusModified", "busId", "REQ-002", "date", "3/7/2024 1:05:09 PM").statusCode());
	}
}
