// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain;

import java.util.Map;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A connection, by id. */
public class DomainRelationship {
	private final String id;

	public DomainRelationship(String id) { this.id = id; }

	public static DomainRelationship newInstance(Context context, String id) { return new DomainRelationship(id); }

	/** The connection's id. */
	public String getName() { return id; }

	public void open(Context context) throws MatrixException { throw new UnsupportedOperationException(); }

	public void close(Context context) throws MatrixException { throw new UnsupportedOperationException(); }

	public String getAttributeValue(Context context, String name) throws FrameworkException { throw new UnsupportedOperationException(); }

	public void setAttributeValues(Context context, Map<String, String> values) throws FrameworkException { throw new UnsupportedOperationException(); }
}
