// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain;

import java.util.Map;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.MatrixException;
import standin.Db;

/** A connection, by id. */
public class DomainRelationship {
	private final String id;

	public DomainRelationship(String id) { this.id = id; }

	public static DomainRelationship newInstance(Context context, String id) { return new DomainRelationship(id); }

	/** The connection's id. */
	public String getName() { return id; }

	private Db.Conn conn() throws FrameworkException {
		try {
			return Db.get().conn(id);
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	public void open(Context context) throws MatrixException { conn(); }

	/**
	 * An empty body in this stub, unlike the platform, where close releases the relationship that
	 * open opened.
	 */
	public void close(Context context) throws MatrixException { }

	public String getAttributeValue(Context context, String name) throws FrameworkException {
		return conn().attributes.getOrDefault(name, "");
	}

	/** Sets attributes that the relationship type defines. */
	public void setAttributeValues(Context context, Map<String, String> values) throws FrameworkException {
		Db.Conn c = conn();
		try {
			for (Map.Entry<String, String> v : values.entrySet())
				Db.get().setAttribute(c, v.getKey(), v.getValue());
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}
}
