// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.common;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;

public class Person extends DomainObject {
	public Person(String id) { super(id); }

	public static Person getPerson(Context context) throws FrameworkException { throw new UnsupportedOperationException(); }

	public DomainObject getCompany(Context context) throws FrameworkException { throw new UnsupportedOperationException(); }
}
