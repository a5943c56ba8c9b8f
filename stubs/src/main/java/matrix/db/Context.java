// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import standin.Db;

/** A signed-in person's session: role, language, custom data, transaction and workspace. */
public class Context {

	/** The session's language; "" when unset. */
	public static class Session {
		private String language = "";
		public String getLanguage() { return language; }
		public void setLanguage(String language) { this.language = language == null ? "" : language; }
	}

	private final Deque<String> users = new ArrayDeque<>();
	private final Session session = new Session();
	private final Map<String, String> customData = new HashMap<>();
	private String role = "";
	private boolean update;
	/** The transaction's start (name null) and its save points, oldest first; empty outside a transaction. */
	private final List<Object[]> marks = new ArrayList<>();
	private File workspace;

	public Context(String user) {
		users.push(user);
		Db.Person person = Db.get().person(user);
		if (person.location != null)
			customData.put("login_location", person.location);
		customData.putAll(person.customData);
	}

	public String getUser() { return users.peek(); }

	/** The signed-in person, whatever user a pushContext put on top. */
	public String getSignedInUser() { return users.peekLast(); }

	public void pushUser(String user) { users.push(user); }

	public void popUser() { if (users.size() > 1) users.pop(); }

	public String getRole() { return role; }

	public void resetRole(String securityContext) throws MatrixException {
		String sc = securityContext.startsWith("ctx::") ? securityContext : "ctx::" + securityContext;
		if (!Db.get().person(getSignedInUser()).contexts.contains(sc))
			throw new MatrixException("Security context " + securityContext + " is not assigned to " + getSignedInUser());
		role = sc;
	}

	public Session getSession() { return session; }

	public String getCustomData(String key) { return customData.get(key); }

	public Vault getVault() { return new Vault(Db.get().vault); }

	public boolean isTransactionActive() { return !marks.isEmpty(); }

	/** 0: none, 1: update, 3: read only. */
	public int getTransactionType() { return marks.isEmpty() ? 0 : update ? 1 : 3; }

	public void start(boolean update) throws MatrixException {
		if (isTransactionActive())
			throw new MatrixException("Transaction already active");
		this.update = update;
		marks.add(new Object[] { null, Db.get().snapshot() });
	}

	public void start(boolean update, boolean wait, boolean check) throws MatrixException { start(update); }

	public void commit() throws MatrixException {
		if (!isTransactionActive())
			throw new MatrixException("No transaction active");
		marks.clear();
	}

	/** Commits when a transaction is active; nothing otherwise. */
	public void commitWithCheck() throws MatrixException {
		marks.clear();
	}

	public void abort() throws MatrixException {
		if (!isTransactionActive())
			throw new MatrixException("No transaction active");
		abortTo(0);
		marks.clear();
	}

	public void setSavePoint(String name) {
		marks.removeIf(m -> name.equals(m[0]));
		marks.add(new Object[] { name, Db.get().snapshot() });
	}

	/** Rolls back to the named save point, which stays; the transaction goes on. */
	public void abortSavePoint(String name) throws MatrixException {
		for (int i = marks.size() - 1; i > 0; i--)
			if (name.equals(marks.get(i)[0])) {
				abortTo(i);
				return;
			}
		throw new MatrixException("No save point " + name);
	}

	private void abortTo(int index) {
		Db.get().restore(marks.get(index)[1]);
		marks.subList(index + 1, marks.size()).clear();
	}

	public String createWorkspace() throws MatrixException {
		try {
			if (workspace == null || !workspace.isDirectory())
				workspace = Files.createTempDirectory("workspace").toFile();
			return workspace.getPath();
		} catch (IOException e) {
			throw new MatrixException(e);
		}
	}

	public void deleteWorkspace() throws MatrixException {
		if (workspace != null) {
			File[] files = workspace.listFiles();
			for (File f : files == null ? new File[0] : files)
				f.delete();
			workspace.delete();
			workspace = null;
		}
	}
}
