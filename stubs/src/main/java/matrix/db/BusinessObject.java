// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.Db;
import standin.Select;

/** A business object, by id (M1 or physical); reads need no open. */
public class BusinessObject {
	protected String objectId;
	private String type, name, revision;
	private boolean open;

	public BusinessObject() {
	}

	public BusinessObject(String id) {
		this.objectId = id;
	}

	/**
	 * The vault argument is dropped here, so obj() returns any object of that type, name and
	 * revision in whatever vault, unlike the platform, where the vault is part of what names the
	 * object.
	 */
	public BusinessObject(String type, String name, String revision, String vault) {
		this.type = type;
		this.name = name;
		this.revision = revision;
	}

	/** The object in the database; a FrameworkException when there is none. */
	protected Db.Obj obj() throws FrameworkException {
		try {
			if (objectId == null && type != null)
				for (Db.Obj o : Db.get().objects())
					if (o.type.equals(type) && o.name.equals(name) && o.revision.equals(revision))
						return o;
			return Db.get().object(objectId);
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	/** The object, or null when this names none (for the getters that throw nothing). */
	private Db.Obj found() {
		return Db.get().findObject(objectId);
	}

	public boolean exists(Context context) throws MatrixException {
		try {
			obj();
			return true;
		} catch (FrameworkException e) {
			return false;
		}
	}

	public void open(Context context) throws MatrixException {
		obj();
		open = true;
	}

	public void close(Context context) throws MatrixException {
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public String getObjectId() {
		Db.Obj o = found();
		return o == null ? objectId : o.id;
	}

	public String getName() {
		Db.Obj o = found();
		return o == null ? name : o.name;
	}

	public String getTypeName() {
		Db.Obj o = found();
		return o == null ? type : o.type;
	}

	public String getRevision() {
		Db.Obj o = found();
		return o == null ? revision : o.revision;
	}

	public String getVault() {
		Db.Obj o = found();
		return o == null ? null : o.vault;
	}

	public BusinessType getBusinessType(Context context) throws MatrixException {
		return new BusinessType(obj().type, context.getVault());
	}

	public String getDescription(Context context) throws MatrixException {
		return obj().description;
	}

	public String getModified(Context context) throws MatrixException {
		return obj().modified;
	}

	public String getCreated(Context context) throws MatrixException {
		return obj().originated;
	}

	public User getOwner(Context context) throws MatrixException {
		return new User(obj().owner);
	}

	public User getLocker(Context context) throws MatrixException {
		return new User(obj().locker);
	}

	public boolean isLocked(Context context) throws MatrixException {
		return !obj().locker.isEmpty();
	}

	public Policy getPolicy(Context context) throws MatrixException {
		return new Policy(obj().policy);
	}

	public boolean isLastRevision(Context context) throws MatrixException {
		java.util.List<Db.Obj> chain = Db.get().revisions(obj());
		return chain.get(chain.size() - 1) == obj();
	}

	public BusinessObjectList getRevisions(Context context) throws MatrixException {
		BusinessObjectList list = new BusinessObjectList();
		Db.get().revisions(obj()).forEach(r -> list.add(new BusinessObject(r.id)));
		return list;
	}

	/** The values of the named attributes that the object has. */
	public AttributeList getAttributes(Context context, StringList names) throws MatrixException {
		AttributeList list = new AttributeList();
		for (String n : names) {
			java.util.List<String> values = Select.bus(obj(), "attribute[" + n + "]");
			if (values != null)
				list.add(new Attribute(new AttributeType(n), new StringList(values)));
		}
		return list;
	}

	/** Locks the object for the user; an object locked already cannot be locked again. */
	public void lock(Context context) throws MatrixException {
		Db.Obj o = obj();
		if (!o.locker.isEmpty())
			throw new MatrixException("Business object " + o.name + " is already locked by " + o.locker);
		o.locker = context.getUser();
	}

	public void unlock(Context context) throws MatrixException {
		obj().locker = "";
	}

	/** The files of that format; none for a format the object does not have. */
	public FileList getFiles(Context context, String format) throws MatrixException {
		FileList list = new FileList();
		obj().files.getOrDefault(format, java.util.Map.of()).keySet().forEach(n -> list.add(new File(n, format)));
		return list;
	}

	/** Copies the named files of the format into the directory. */
	public void checkoutFiles(Context context, boolean lock, String format, FileList files, String directory) throws MatrixException {
		Db.Obj o = obj();
		for (File f : files) {
			String path = o.files.getOrDefault(format, java.util.Map.of()).get(f.getName());
			if (path == null)
				throw new MatrixException("No file " + f.getName() + " in format " + format + " on " + o.name);
			try {
				Files.copy(Path.of(path), Path.of(directory, f.getName()), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new MatrixException(e);
			}
		}
		if (lock)
			lock(context);
	}
}
