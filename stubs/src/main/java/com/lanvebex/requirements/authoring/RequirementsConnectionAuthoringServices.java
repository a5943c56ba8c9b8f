// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.requirements.authoring;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.db.RelationshipType;

public class RequirementsConnectionAuthoringServices {
	public void insert(Context context, DomainObject newObject, DomainObject related, RelationshipType type, String changeId, boolean isFrom)
			throws Exception { throw new UnsupportedOperationException(); }
}
