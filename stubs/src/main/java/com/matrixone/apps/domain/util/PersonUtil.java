// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import java.util.LinkedHashSet;
import java.util.Set;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import standin.Db;

public class PersonUtil {
	private static Db.Person person(Context context) {
		return Db.get().person(context.getSignedInUser());
	}

	public static String getLanguage(Context context) {
		return person(context).language;
	}

	/** The person's security contexts, "ctx::Role.Organization.Project", in the order of the data. */
	public static Set getSecurityContextAssignments(Context context) throws FrameworkException {
		return new LinkedHashSet<>(person(context).contexts);
	}

	/** The bare default security context, or "". */
	public static String getDefaultSecurityContext(Context context) throws FrameworkException {
		return person(context).defaultContext;
	}

	/** A property kept on the person while the host runs; null when unset. */
	public static Object getPersonProperty(Context context, String name) throws FrameworkException {
		return person(context).properties.get(name);
	}

	public static void setPersonProperty(Context context, String name, Object value) throws FrameworkException {
		person(context).properties.put(name, value);
	}

	/** The person's business object. */
	public static DomainObject getPersonObject(Context context) throws FrameworkException {
		for (Db.Obj o : Db.get().objects())
			if (o.type.equals("Person") && o.name.equals(context.getSignedInUser()))
				return new DomainObject(o.id);
		throw new FrameworkException("No Person object for " + context.getSignedInUser());
	}
}
