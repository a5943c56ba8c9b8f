// Stand-in for the PLM platform's file-transfer server: not part of the product.
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import matrix.db.BusinessObjectProxy;
import matrix.util.MatrixException;

/**
 * The file-transfer URL that checkout and checkin tickets point to, at /fcs on the host: GET or
 * POST &lt;url&gt;/download?ticket=T answers the file's bytes; POST &lt;url&gt;/upload?ticket=T with the
 * bytes as body answers a receipt, which checkinEnd turns into the new file version. A ticket, and
 * a receipt, is good once.
 */
public final class FileTransfer extends HttpServlet {
	/** The host's own file-transfer URL, set when it starts. */
	static volatile String url;
	private static final Map<String, Object[]> TICKETS = new ConcurrentHashMap<>(), RECEIPTS = new ConcurrentHashMap<>();

	/** A ticket for the file of the proxy; [action URL, ticket]. */
	public static String[] ticket(String serverUrl, boolean checkin, BusinessObjectProxy file) {
		String token = UUID.randomUUID().toString().replace("-", "");
		TICKETS.put(token, new Object[] { checkin, file });
		String base = serverUrl != null && serverUrl.matches("https?://.*") ? serverUrl.replaceAll("/+$", "") : url;
		return new String[] { base + (checkin ? "/upload" : "/download"), token };
	}

	/** Stores the bytes that the receipt stands for as the file of its ticket. */
	public static void end(String receipt) throws MatrixException {
		Object[] staged = RECEIPTS.remove(receipt.trim());
		if (staged == null)
			throw new MatrixException("Unknown or used receipt " + receipt);
		BusinessObjectProxy file = (BusinessObjectProxy) staged[0];
		Db.get().checkin(Db.get().object(file.objectId), file.format, file.fileName, (String) staged[1]);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		boolean upload = "/upload".equals(request.getPathInfo());
		// The ticket is read from the query string alone, so that an upload's body stays whole.
		String query = request.getQueryString() == null ? "" : request.getQueryString();
		String token = URLDecoder.decode(query.replaceFirst("^(.*&)?ticket=([^&]*).*$", "$2"), StandardCharsets.UTF_8);
		Object[] ticket = token == null ? null : TICKETS.remove(token);
		if (ticket == null || (Boolean) ticket[0] != upload) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unknown or used ticket");
			return;
		}
		BusinessObjectProxy file = (BusinessObjectProxy) ticket[1];
		if (upload) {
			String receipt = UUID.randomUUID().toString().replace("-", "");
			RECEIPTS.put(receipt, new Object[] { file, Db.get().storeFile(request.getInputStream().readAllBytes()) });
			response.setContentType("text/plain");
			response.getWriter().write(receipt);
		} else {
			String path = Db.get().object(file.objectId).files.getOrDefault(file.format, Map.of()).get(file.fileName);
			if (path == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No file " + file.fileName);
				return;
			}
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment; filename=" + file.fileName);
			response.getOutputStream().write(Files.readAllBytes(Path.of(path)));
		}
	}
}
