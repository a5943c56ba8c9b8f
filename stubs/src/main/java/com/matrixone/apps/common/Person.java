// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.common;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PersonUtil;

import matrix.db.Context;
import standin.Db;

/** A person's business object. */
public class Person extends DomainObject {
	public Person(String id) { super(id); }

	public static Person getPerson(Context context) throws FrameworkException {
		return new Person(PersonUtil.getPersonObject(context).getObjectId());
	}

	/** The company that employs the person. */
	public DomainObject getCompany(Context context) throws FrameworkException {
		String id = obj().id;
		for (Db.Conn c : Db.get().connections())
			if (c.type.equals("Employee") && c.to.equals(id))
				return new DomainObject(c.from);
		throw new FrameworkException("No company employs " + obj().name);
	}
}
