// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.i3dx.lwc;

/** One change of an object or a connection. */
public class LWCEvent {
	public final String id, operation;
	public final boolean isRelation;
	public String ownerId, instanceOf, derivedFromId;

	public LWCEvent(String id, boolean isRelation, String operation, String info) {
		this.id = id;
		this.isRelation = isRelation;
		this.operation = operation;
	}

	public void setOwnerId(String id) { ownerId = id; }

	public void setInstanceOf(String id) { instanceOf = id; }

	public void setDerivedFromId(String id) { derivedFromId = id; }
}
