// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import matrix.util.MatrixException;
import standin.Db;

public class Policy {
	private final String name;

	public Policy(String name) { this.name = name; }

	public String getName() { return name; }

	private Db.Policy policy() throws MatrixException {
		Db.Policy p = Db.get().policies.get(name);
		if (p == null)
			throw new MatrixException("No policy " + name);
		return p;
	}

	public boolean hasMajorSequence(Context context) throws MatrixException { return !policy().major.isEmpty(); }

	public String getFirstInMajorSequence(Context context) throws MatrixException { return policy().major.get(0); }

	public String getFirstInMinorSequence(Context context) throws MatrixException { return policy().minor.get(0); }

	public StateRequirementList getStateRequirements(Context context) throws MatrixException {
		StateRequirementList list = new StateRequirementList();
		policy().states.forEach(s -> list.add(new StateRequirement(s.name)));
		return list;
	}
}
