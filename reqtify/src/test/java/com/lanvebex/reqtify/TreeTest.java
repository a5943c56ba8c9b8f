/*
 * Calls the tree-building services with a form of default fields and reads the document each call
 * answers. It checks out that document's file through a URL and a ticket, parses the XML and
 * compares it with the sample data. Trees are compared by their nesting of object names, and
 * links, rich text and effectivity by the elements found under each named parent. Further tests
 * cover configuration filters, the ReqtifyData check-in, implement-link files, model
 * configurations and relationship effectivity. Every test starts from reset data.
 */
package com.lanvebex.reqtify;

import static com.lanvebex.reqtify.Host.form;
import static com.lanvebex.reqtify.Host.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Tree extraction, implement links, configurations and effectivity, through HTTP. */
class TreeTest {
	/**
	 * One shared mapper reads every JSON answer: tickets, document id lists, configurations and
	 * effectivity maps.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * SPEC is the root of the sample tree SPEC-001(CH-1(REQ-001,REQ-002)). PC_DIESEL is used as a
	 * configuration filter id.
	 */
	private static final String SPEC = "1001.1.1.1", PC_DIESEL = "6003.1.1.1";

	/**
	 * Resets before every test, because some tests change the data by checking in a file or by
	 * resetting with other JSON.
	 */
	@BeforeEach
	void reset() throws Exception {
		Host.reset();
	}

	/** A tree request on the sample specification; more fields as name, value pairs. */
	private static HttpResponse<String> tree(String service, String... more) throws Exception {
		// These defaults use up all ten pairs that Map.of accepts, hence the two put calls below.
		// The LinkedHashMap copy is mutable so that overrides can replace defaults, but the order
		// of the first ten fields follows Map.of's unspecified iteration.
		Map<String, String> fields = new java.util.LinkedHashMap<>(Map.of("rootId", SPEC, "childRelationshipNames",
				"Specification Structure/##/Sub Requirement", "attributeNames", "Title/##/Content Type/##/Content Data", "toRelationshipNames", "",
				"fromRelationshipNames", "", "linkAttributeNames", "", "reqtifyDataDocId", "", "options", "withoutReqtifyDataFileInfo",
				"configurationFilterId", "", "genericDocumentType", ""));
		fields.put("reverseChildRelationships", "");
		fields.put("relationAttributeNames", "");
		// Pairs in more replace defaults of the same name. For example, "options", "" clears the
		// options. An odd count throws ArrayIndexOutOfBoundsException when reading the last name's
		// value.
		for (int i = 0; i < more.length; i += 2)
			fields.put(more[i], more[i + 1]);
		// Flattens the map back into name, value, name, value, the layout form takes.
		List<String> flat = new ArrayList<>();
		fields.forEach((k, v) -> {
			flat.add(k);
			flat.add(v);
		});
		HttpResponse<String> r = form("/" + service, flat.toArray(new String[0]));
		// Fails at once on any status other than 200, with the body as the message, so callers can
		// always treat the answer as a document.
		assertEquals(200, r.statusCode(), r.body());
		return r;
	}

	/** The file that a document holds, through checkout and the file transfer. */
	private static String download(String document, String name) throws Exception {
		// checkout answers a JSON array: the transfer URL first and the ticket second. serverUrl
		// is sent empty.
		JsonNode ticket = JSON.readTree(form("/checkout", "oids", document, "filename", name, "serverUrl", "").body());
		// A GET on that URL with the ticket as a query parameter returns the file's text.
		return Host.send(HttpRequest.newBuilder(URI.create(ticket.get(0).asText() + "?ticket=" + ticket.get(1).asText()))).body();
	}

	/** The tree file of an answer ([docId, formats...] or the bare id), parsed. */
	private static Element treeOf(HttpResponse<String> r) throws Exception {
		// A leading [ tells a JSON array (document id first, then format names) apart from a bare
		// id.
		String doc = r.body().startsWith("[") ? JSON.readTree(r.body()).get(0).asText() : r.body();
		String xml = download(doc, "tree.xml");
		// The text is parsed as UTF-8 bytes, and only the root element is returned.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
	}

	/** The nesting of Root and Object elements by name: SPEC-001(CH-1(REQ-001,REQ-002)). */
	private static String shape(Element e) {
		List<String> children = new ArrayList<>();
		// Only direct Object children count, so Attribute, Relationship and other child elements
		// stay out of the shape.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals("Object"))
				children.add(shape((Element) n));
		// For example, CH-1 with Object children REQ-001 and REQ-002 gives CH-1(REQ-001,REQ-002),
		// while a leaf gives its bare name.
		return e.getAttribute("name") + (children.isEmpty() ? "" : "(" + String.join(",", children) + ")");
	}

	/** The elements of that tag under an element, at any depth, by the name attribute of their parent. */
	private static Map<String, List<Element>> byParent(Element root, String tag) {
		Map<String, List<Element>> found = new HashMap<>();
		// getElementsByTagName finds every descendant in document order, so each list keeps the
		// order of the file.
		var list = root.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			// Keys come from the direct parent's name attribute. A parent without one is filed
			// under the empty string, and parents with equal names share one list.
			found.computeIfAbsent(((Element) e.getParentNode()).getAttribute("name"), k -> new ArrayList<>()).add(e);
		}
		return found;
	}

	@Test
	void createXmlTreeChecksTheTreeIntoTheUsersDocument() throws Exception {
		// The plain variant answers the bare document id.
		HttpResponse<String> r = tree("createXmlTree");
		Element root = treeOf(r);
		assertEquals("Root", root.getTagName());
		assertEquals("SPEC-001(CH-1(REQ-001,REQ-002))", shape(root));
		// find lists the Documents named Reqtify_jdoe. Their ids must include the answered id, so
		// the tree lands in the calling user's document.
		assertTrue(Host.get("/find?T=Document&N=Reqtify_jdoe&Select=id").body().contains(r.body()));
		// A second call answers the same id, so the tree goes into the existing document rather
		// than a new one.
		assertEquals(r.body(), tree("createXmlTree").body(), "the same document takes the next tree");
	}

	@Test
	void expandTreeWithRichTextFormatsAndLinks() throws Exception {
		// Both from-relationships are joined with /##/. Origin is read on each link.
		HttpResponse<String> r = tree("createXmlTreeAndGetRichTextFormat", "fromRelationshipNames", "Derived Requirement/##/Referenced Document",
				"linkAttributeNames", "Origin");
		// This variant answers a JSON array: the document id, then the formats html and text.
		assertTrue(r.body().matches("\\[\"[0-9.]+\",\"html\",\"text\"\\]"), r.body());
		Element root = treeOf(r);
		assertEquals("SPEC-001(CH-1(REQ-001,REQ-002))", shape(root));
		// The first RichText in document order holds the HTML of the first object that has any.
		assertEquals("<p>Stop within 40 m</p>", root.getElementsByTagName("RichText").item(0).getTextContent());
		// REQ-002's Relationship elements in file order, one per from-relationship asked, each
		// with its type name and target name.
		List<Element> links = byParent(root, "Relationship").get("REQ-002");
		assertEquals(2, links.size());
		assertEquals("Derived Requirement REQ-001", links.get(0).getAttribute("typename") + " " + links.get(0).getAttribute("targetname"));
		assertEquals("Referenced Document DOCCNX-1", links.get(1).getAttribute("typename") + " " + links.get(1).getAttribute("targetname"));
		// The Origin link attribute is written as a LinkAttribute child of the Relationship.
		assertEquals("Safety analysis", ((Element) links.get(0).getElementsByTagName("LinkAttribute").item(0)).getAttribute("value"));
	}

	@Test
	void domainObjectTreeWithLinksAndBase64() throws Exception {
		// The options field joins several entries with /##/.
		HttpResponse<String> r = tree("createXmlTreeAndGetRichTextFormatDO", "fromRelationshipNames", "Derived Requirement",
				"linkAttributeNames", "Origin", "options", "withoutReqtifyDataFileInfo/##/Base64/##/1");
		Element root = treeOf(r);
		assertEquals("SPEC-001(CH-1(REQ-001,REQ-002))", shape(root));
		// With the Base64 option, the rich text is expected in this encoded form instead of HTML.
		assertEquals("PHA+U3RvcCB3aXRoaW4gNDAgbTwvcD4=", root.getElementsByTagName("RichText").item(0).getTextContent());
		Element link = byParent(root, "Relationship").get("REQ-002").get(0);
		// In this variant the link's target holds the object id of REQ-001's revision A,
		// 3001.1.1.1.
		assertEquals("3001.1.1.1", link.getAttribute("target"));
	}

	@Test
	void tree2WithEffectivity() throws Exception {
		// The effectivity option asks for both kinds, and each kind becomes its own element under
		// the object.
		Element root = treeOf(tree("createXmlTree2AndGetRichTextFormat", "options", "withoutReqtifyDataFileInfo/##/effectivity/##/Current,Projected"));
		Map<String, List<Element>> current = byParent(root, "CurrentEffectivity");
		// REQ-002 is reached through connection 5002, whose current effectivity is PC-Electric.
		assertEquals("PC-Electric", current.get("REQ-002").get(0).getAttribute("displayValue"));
		assertEquals("PC-Electric from 2027", byParent(root, "ProjectedEffectivity").get("REQ-002").get(0).getAttribute("displayValue"));
		// The connection to CH-1 has no effectivity, so the lookup by parent name finds no list at
		// all.
		assertEquals(null, current.get("CH-1"), "a connection without effectivity has none");
	}

	@Test
	void aConfigurationFilterDropsTheBranchesItExcludes() throws Exception {
		// Connection 5002 to REQ-002 is effective only for PC-Electric, so the Diesel filter drops
		// REQ-002 in both tree variants.
		assertEquals("SPEC-001(CH-1(REQ-001))", shape(treeOf(tree("createXmlTreeAndGetRichTextFormat", "configurationFilterId", PC_DIESEL))));
		assertEquals("SPEC-001(CH-1(REQ-001))", shape(treeOf(tree("createXmlTreeAndGetRichTextFormatDO", "configurationFilterId", PC_DIESEL))));
		// With filterMode 150%, REQ-002 stays in despite the Diesel filter.
		assertEquals("SPEC-001(CH-1(REQ-001,REQ-002))", shape(treeOf(tree("createXmlTreeAndGetRichTextFormat", "configurationFilterId", PC_DIESEL,
				"options", "withoutReqtifyDataFileInfo/##/filterMode/##/150%"))), "150% keeps every configuration of the model");
		// Filter 6005.1.1.1 drops REQ-002, while 6002.1.1.1 keeps it.
		assertEquals("SPEC-001(CH-1(REQ-001))", shape(treeOf(tree("createXmlTreeAndGetRichTextFormat", "configurationFilterId", "6005.1.1.1"))),
				"a refinement specification's filter");
		assertEquals("SPEC-001(CH-1(REQ-001,REQ-002))", shape(treeOf(tree("createXmlTreeAndGetRichTextFormat", "configurationFilterId", "6002.1.1.1"))),
				"a product state's configurations");
	}

	@Test
	void siblingsFollowTheirTreeOrder() throws Exception {
		// Sequence Order 2 alone would put REQ-002 after REQ-001, whose Sequence Order is 1.
		// REQ-002 coming first shows that TreeOrder 0.5 decides.
		Host.reset("{\"connections\": [{\"id\": \"5002.1.1.1\", \"type\": \"Specification Structure\", \"from\": \"2001.1.1.1\", \"to\": \"3003.1.1.1\","
				+ " \"attributes\": {\"TreeOrder\": \"0.5\", \"Sequence Order\": \"2\"}}]}");
		assertEquals("SPEC-001(CH-1(REQ-002,REQ-001))", shape(treeOf(tree("createXmlTreeAndGetRichTextFormat"))));
		assertEquals("SPEC-001(CH-1(REQ-002,REQ-001))", shape(treeOf(tree("createXmlTree"))));
	}

	@Test
	void reverseChildRelationships() throws Exception {
		// REQ-002 has a Derived Requirement link to REQ-001. Followed in reverse, it nests REQ-002
		// under REQ-001, while REQ-002 also stays under CH-1.
		String reverse = "Derived Requirement||Software Requirement||Requirement";
		for (String service : List.of("createXmlTreeAndGetRichTextFormat", "createXmlTreeAndGetRichTextFormatDO"))
			assertEquals("SPEC-001(CH-1(REQ-001(REQ-002),REQ-002))", shape(treeOf(tree(service, "reverseChildRelationships", reverse,
					"linkAttributeNames", "Origin"))), service);
	}

	@Test
	void plainRelationAttributeNames() throws Exception {
		// Attributes of the connection that leads to each object are written as RelationAttribute
		// elements under that object.
		Element root = treeOf(tree("createXmlTreeAndGetRichTextFormatDO", "relationAttributeNames", "TreeOrder/##/Sequence Order"));
		List<Element> attributes = byParent(root, "RelationAttribute").get("REQ-001");
		Element last = attributes.get(attributes.size() - 1);
		// The attributes follow the order named, so Sequence Order comes last, with value 1 for
		// REQ-001's connection.
		assertEquals("Sequence Order=1", last.getAttribute("name") + "=" + last.getAttribute("value"), "the names given last");
	}

	@Test
	void interfaceAttributesWithAnEmptyChoiceAreWrittenEmpty() throws Exception {
		// 3002.1.1.1 has the ASIL interface with no value chosen, so ASIL is written with an empty
		// value.
		Element root = treeOf(tree("createXmlTreeAndGetRichTextFormat", "rootId", "3002.1.1.1", "attributeNames", "ASIL/##/Title"));
		// revision is written even though it was not asked for.
		assertEquals("ASIL=,Title=Stop faster,revision=B", attributes(root));
		// 3001.1.1.1 lacks the interface, so no ASIL attribute is written at all.
		root = treeOf(tree("createXmlTreeAndGetRichTextFormat", "rootId", "3001.1.1.1", "attributeNames", "ASIL/##/Title"));
		assertEquals("Title=Stop fast,revision=A", attributes(root), "not on an object without the interface");
	}

	private static String attributes(Element e) {
		List<String> pairs = new ArrayList<>();
		// Only direct Attribute children are collected; nested elements are ignored.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals("Attribute"))
				pairs.add(((Element) n).getAttribute("name") + "=" + ((Element) n).getAttribute("value"));
		// Sorting in natural String order makes the comparison ignore file order. Upper case sorts
		// first, so ASIL comes before Title, and revision comes after both.
		pairs.sort(null);
		return String.join(",", pairs);
	}

	@Test
	void lastExportDataFromReqtifyDataOnTheRoot() throws Exception {
		// One entry maps 3001.1.1.1 to four fields joined by /#/.
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
				+ "<properties><entry key=\"3001.1.1.1\">Requirement/#/REQ_1/#/Stop label/#/g-3001</entry></properties>";
		// Check-in takes three steps. checkinStart answers a URL and a ticket, the POST uploads
		// the file and answers a receipt, and checkinEnd with that receipt completes it. The file
		// is stored on SPEC, the tree's root.
		JsonNode ticket = JSON.readTree(form("/checkinStart", "objectId", SPEC, "filename", "ReqtifyData.xml", "serverUrl", "", "format", "",
				"message", "").body());
		String receipt = Host.send(HttpRequest.newBuilder(URI.create(ticket.get(0).asText() + "?ticket=" + ticket.get(1).asText()))
				.POST(HttpRequest.BodyPublishers.ofString(data))).body();
		post("/checkinEnd", receipt);
		for (String service : List.of("createXmlTreeAndGetRichTextFormat", "createXmlTreeAndGetRichTextFormatDO")) {
			// Empty options drop withoutReqtifyDataFileInfo, so the data file is read. The first
			// Object under CH-1 is the one the entry's id names.
			Element req = byParent(treeOf(tree(service, "options", "")), "Object").get("CH-1").get(0);
			// ident, label and guid come from the entry's last three fields, the same in both
			// variants.
			assertEquals("REQ_1 Stop label g-3001", req.getAttribute("ident") + " " + req.getAttribute("label") + " " + req.getAttribute("guid"), service);
		}
	}

	@Test
	void implementLinksWithConnectionAndObjectTargets() throws Exception {
		// The answer is the bare id of the document that holds ImplementLinks.xml. The attributes
		// are taken from each link's target, in the order asked.
		HttpResponse<String> r = form("/getImplementLinksFile2", "m1ids", "7001.1.1.1/##/7002.1.1.1", "attributeNames", "Title/##/name",
				"genericDocumentType", "");
		String xml = download(r.body(), "ImplementLinks.xml");
		// 7001.1.1.1 points at connection 5002.1.1.1, so both that relation and its end object
		// 3003.1.1.1 are named.
		assertTrue(xml.contains("<Implemented connectionId=\"7001.1.1.1\" sourceId=\"3001.1.1.1\" targetRelationId=\"5002.1.1.1\" targetId=\"3003.1.1.1\">\n"
				+ "    <Attribute name=\"Title\" value=\"Log every change\"/>\n    <Attribute name=\"name\" value=\"REQ-002\"/>"), xml);
		// 7002.1.1.1 points straight at an object, so targetRelationId is left out.
		assertTrue(xml.contains("<Implemented connectionId=\"7002.1.1.1\" sourceId=\"3003.1.1.1\" targetId=\"3002.1.1.1\">\n"
				+ "    <Attribute name=\"Title\" value=\"Stop faster\"/>\n    <Attribute name=\"name\" value=\"REQ-001\"/>"), xml);
		xml = download(form("/getImplementLinksFile2", "m1ids", "7002.1.1.1", "attributeNames", "name/##/Keywords", "genericDocumentType", "").body(),
				"ImplementLinks.xml");
		// An attribute without a value is still written, with an empty value, even when it comes
		// last.
		assertTrue(xml.contains("<Attribute name=\"name\" value=\"REQ-001\"/>\n    <Attribute name=\"Keywords\" value=\"\"/>"), "a last value that is empty: " + xml);
	}

	@Test
	void configurationsOfAModel() throws Exception {
		// childRelationshipNames is a path from the model: Products alone answers the products.
		JsonNode products = JSON.readTree(form("/getConfigurations", "objectId", "6001.1.1.1", "childRelationshipNames", "Products").body());
		assertEquals("PRD-1 City car 2027", products.get(0).get("name").asText() + " " + products.get(0).get("title").asText());
		// Adding Product Configuration goes one step further, to the configurations of those
		// products: two, Diesel first.
		JsonNode configurations = JSON.readTree(form("/getConfigurations", "objectId", "6001.1.1.1", "childRelationshipNames",
				"Products/##/Product Configuration").body());
		assertEquals(2, configurations.size());
		assertEquals("Diesel", configurations.get(0).get("title").asText());
	}

	@Test
	void effectivityOfRelationships() throws Exception {
		// The answer is a JSON object keyed by connection id. Each effectivity kind maps to its
		// display text followed by Strict.
		JsonNode r = JSON.readTree(post("/getRelsEffectivity", "5002.1.1.1/##/5003.1.1.1/##/5001.1.1.1").body());
		assertEquals("[\"PC-Electric\",\"Strict\"]", r.get("5002.1.1.1").get("CurrentEffectivity").toString());
		assertEquals("[\"PC-Electric from 2027\",\"Strict\"]", r.get("5002.1.1.1").get("ProjectedEffectivity").toString());
		assertEquals("{\"CurrentEffectivity\":[\"PC-Diesel or PC-Electric\",\"Strict\"]}", r.get("5003.1.1.1").toString());
		// 5001.1.1.1 has no effectivity yet still gets a key, holding an empty object.
		assertEquals("{}", r.get("5001.1.1.1").toString());
	}
}
