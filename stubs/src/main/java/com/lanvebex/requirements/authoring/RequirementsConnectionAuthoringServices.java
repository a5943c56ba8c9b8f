// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.requirements.authoring;

import java.util.ArrayList;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.db.RelationshipType;
import standin.Db;

public class RequirementsConnectionAuthoringServices {
	/**
	 * Puts the new object between the related one and its neighbours on the relationship: below it
	 * (isFrom: the related object's links now start at the new one, which it links to), or above it
	 * (its links now end at the new one, which links to it).
	 */
	public void insert(Context context, DomainObject newObject, DomainObject related, RelationshipType type, String changeId, boolean isFrom)
			throws Exception {
		Db db = Db.get();
		Db.Obj added = db.object(newObject.getObjectId()), other = db.object(related.getObjectId());
		for (Db.Conn c : new ArrayList<>(db.connections()))
			if (c.type.equals(type.getName()) && (isFrom ? c.from : c.to).equals(other.id)) {
				if (isFrom)
					c.from = added.id;
				else
					c.to = added.id;
			}
		if (isFrom)
			db.connect(type.getName(), other, added);
		else
			db.connect(type.getName(), added, other);
	}
}
