// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.enovia.versioning.factory;

import java.util.Map;

import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;

import matrix.db.Context;
import standin.Db;

public class VersioningFactory {
	/** A request for the next version of one object. */
	private static class Request implements IRequestAddVersion {
		private final String physicalId, nextRevision;
		private String newVersionId;

		Request(String physicalId, String nextRevision) {
			this.physicalId = physicalId;
			this.nextRevision = nextRevision;
		}

		public String getNewVersionId() { return newVersionId; }
	}

	/** Adds versions: the next revision, major when flags has 64, or the revision the request names. */
	public static IVersioningServices getVersioningServices() {
		return new IVersioningServices() {
			public IRequestAddVersion newRequestAddVersion(String physicalId, String nextRevision, Map semantics) {
				return new Request(physicalId, nextRevision);
			}

			public void addVersions(Context context, String comment, int flags, Map requests) {
				for (Object r : requests.values()) {
					Request request = (Request) r;
					Db.Obj o = Db.get().object(request.physicalId);
					request.newVersionId = Db.get().revise(o, request.nextRevision, (flags & 64) != 0, context.getUser()).physicalid;
				}
			}
		};
	}
}
