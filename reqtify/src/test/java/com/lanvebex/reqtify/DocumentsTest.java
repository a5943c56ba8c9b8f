/*
 * Checks document files through HTTP: listing, version XML, name search, and the ticketed download
 * and upload. A download is checkout, then a GET of the returned URL with the ticket. An upload is
 * checkinStart, then a POST of the content that returns a receipt, then checkinEnd with that
 * receipt. Tickets and receipts are expected to work only once.
 */
package com.lanvebex.reqtify;

import static com.lanvebex.reqtify.Host.form;
import static com.lanvebex.reqtify.Host.get;
import static com.lanvebex.reqtify.Host.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Documents, file versions and the file transfer, through HTTP as the requirements tool does them. */
class DocumentsTest {
	private static final String DOC = "4001.1.1.1";

	@BeforeEach
	void reset() throws Exception {
		Host.reset();
	}

	/** The two strings of a JSON array answer: [action URL, ticket]. */
	private static String[] pair(HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
		// The answer is a JSON array of two strings. The outer brackets and quotes are removed
		// before splitting on the "," between them, and the ticket is URL-decoded so that transfer
		// can append it again.
		String[] parts = r.body().replaceAll("^\\[\"|\"\\]$", "").split("\",\"");
		return new String[] { parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8) };
	}

	private static HttpResponse<String> transfer(String[] ticket, String upload) throws Exception {
		// No credentials are sent, so the ticket alone authorises the transfer. A null upload
		// means a GET, and anything else is POSTed as the file content.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ticket[0] + "?ticket=" + ticket[1]));
		return Host.send(upload == null ? b : b.POST(HttpRequest.BodyPublishers.ofString(upload)));
	}

	private static String download(String oids, String name) throws Exception {
		// An empty serverUrl is sent, and the download follows whatever action URL the service
		// returns.
		HttpResponse<String> r = transfer(pair(form("/checkout", "oids", oids, "filename", name, "serverUrl", "")), null);
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	private static HttpResponse<String> checkin(String doc, String name, String format, String message, String content) throws Exception {
		// An empty format falls back to generic, as the new-file test shows.
		String[] ticket = pair(form("/checkinStart", "objectId", doc, "filename", name, "serverUrl", "", "format", format, "message", message));
		HttpResponse<String> receipt = transfer(ticket, content);
		assertEquals(200, receipt.statusCode());
		return post("/checkinEnd", receipt.body());
	}

	@Test
	void fileNamesOfAnObjectAndForFormats() throws Exception {
		assertEquals("[\"report.txt\",\"data.csv\"]", get("/listDocumentFiles?objId=" + DOC).body());
		// Formats are "/##/"-separated, and an empty format list yields an empty array.
		assertEquals("[\"report.txt\",\"data.csv\"]", form("/listDocumentFilesForFormats", "objId", DOC, "formats", "rco/##/generic").body());
		assertEquals("[]", form("/listDocumentFilesForFormats", "objId", DOC, "formats", "").body());
	}

	@Test
	void fileVersionsOfADocument() throws Exception {
		String r = get("/getFileVersionWithObjectId?objId=" + DOC).body();
		assertTrue(r.contains("<revision id=\"4001.1.1.1\" revision=\"0\" lastrevision=\"true\" state=\"Preliminary\" locked=\"false\" locker=\"\">\n"
				+ "    <file name=\"report.txt\">\n      <version id=\"4002.1.1.1\" name=\"1\" title=\"report.txt\" checkinreason=\"First issue\"/>"), r);
	}

	@Test
	void typeStructureWithInstancesAndFiles() throws Exception {
		// mode 4 lists instances together with their files, expecting file names without a
		// document-name prefix.
		String r = Host.get("/getEnoviaBusinessTypeStructure?mode=4&fromType=Document").body();
		assertTrue(r.contains("<instance id=\"DOC-001\"") && r.contains("<file name=\"data.csv\">") && !r.contains("DOC-001.data.csv"), r);
	}

	@Test
	void documentsAndFileVersionsByName() throws Exception {
		// The access name takes a "*" wildcard.
		String r = form("/getInstanceIdAndFileVersionWithAccessName", "accessName", "DOC*", "accessType", "Document").body();
		assertTrue(r.contains("<revision id=\"4001.1.1.1\"") && r.contains("checkinreason=\"Measures\""), r);
		// Splitting on "<revision " yields one piece more than the matches, so subtracting 1
		// counts the revision elements.
		assertEquals(1, r.split("<revision ").length - 1, "version objects are not documents: " + r);
	}

	@Test
	void checkoutDownloadsTheStoredBytesOnce() throws Exception {
		String[] ticket = pair(form("/checkout", "oids", DOC, "filename", "data.csv", "serverUrl", ""));
		HttpResponse<String> r = transfer(ticket, null);
		assertEquals("speed,distance\n100,38\n", r.body());
		// A ticket that has already been used, and a made-up ticket, both answer 403.
		assertEquals(403, transfer(ticket, null).statusCode(), "a used ticket is refused");
		assertEquals(403, transfer(new String[] { ticket[0], "nope" }, null).statusCode());
		// Ids are "/##/"-separated and tried in turn, so the unknown first id falls through to
		// DOC.
		assertEquals("speed,distance\n100,38\n", download("9.9.9.9/##/" + DOC, "data.csv"), "the second id when the first fails");
		// A file name that the document lacks fails at checkout itself, before any ticket is
		// issued.
		assertEquals(500, form("/checkout", "oids", DOC, "filename", "none.txt", "serverUrl", "").statusCode());
	}

	@Test
	void checkinOfAnExistingFileRevisesItsVersion() throws Exception {
		// Checking in an existing file name adds version 2 after version 1, without adding a
		// second entry to the file list.
		HttpResponse<String> end = checkin(DOC, "report.txt", "generic", "Second run", "Brake test: 36 m");
		assertEquals("Success", end.body());
		String versions = get("/getFileVersionWithObjectId?objId=" + DOC).body();
		assertTrue(versions.contains("name=\"1\" title=\"report.txt\" checkinreason=\"First issue\"/>\n      <version id=")
				&& versions.contains("name=\"2\" title=\"report.txt\" checkinreason=\"Second run\"/>"), versions);
		assertEquals("Brake test: 36 m", download(DOC, "report.txt"));
		assertEquals("[\"report.txt\",\"data.csv\"]", get("/listDocumentFiles?objId=" + DOC).body());
	}

	@Test
	void checkinOfANewFileCreatesAVersionInTheGenericFormat() throws Exception {
		assertEquals("Success", checkin(DOC, "notes.txt", "", "Added", "first notes").body());
		assertEquals("[\"report.txt\",\"data.csv\",\"notes.txt\"]", form("/listDocumentFilesForFormats", "objId", DOC, "formats", "generic").body());
		assertTrue(get("/getFileVersionWithObjectId?objId=" + DOC).body().contains("name=\"1\" title=\"notes.txt\" checkinreason=\"Added\""));
		assertEquals("first notes", download(DOC, "notes.txt"));
	}

	@Test
	void eachRevisionOfADocumentHasItsOwnFileVersions() throws Exception {
		// The regular expression keeps only the last string of the runActions answer, which is the
		// new revision's id.
		String next = post("/runActions", "R/##/NEXT/##/" + DOC + "/##/true").body().replaceAll(".*,\"|\"\\]", "");
		assertEquals("Success", checkin(next, "report.txt", "", "In revision 1", "Brake test: 35 m").body());
		assertEquals("Success", checkin(DOC, "report.txt", "", "Rerun", "Brake test: 37 m").body());
		// Each revision keeps its own file history, so the checkins into the new revision and into
		// DOC do not touch each other.
		assertEquals("Brake test: 35 m", download(next, "report.txt"));
		assertEquals("Brake test: 37 m", download(DOC, "report.txt"));
		String versions = get("/getFileVersionWithObjectId?objId=" + next).body();
		assertTrue(versions.contains("name=\"1\" title=\"report.txt\" checkinreason=\"In revision 1\"/>\n    </file>"), versions);
		assertTrue(get("/getFileVersionWithObjectId?objId=" + DOC).body().contains("name=\"2\" title=\"report.txt\" checkinreason=\"Rerun\""));
	}

	@Test
	void aReceiptIsGoodOnce() throws Exception {
		String[] ticket = pair(form("/checkinStart", "objectId", DOC, "filename", "x.txt", "serverUrl", "", "format", "", "message", ""));
		String receipt = transfer(ticket, "x").body();
		// The receipt completes the checkin the first time. A second use is refused with a
		// "checkinEnd:" body.
		assertEquals(200, post("/checkinEnd", receipt).statusCode());
		HttpResponse<String> again = post("/checkinEnd", receipt);
		assertEquals(500, again.statusCode());
		assertTrue(again.body().startsWith("checkinEnd:"), again.body());
		// The upload ticket is also spent after one use, so it answers 403.
		assertEquals(403, transfer(ticket, "y").statusCode());
	}
}
