// Stand-in for the PLM platform: not part of the product.
package matrix.db;

public class State {
	private final String name;
	private final boolean revisionable;
	public State(String name, boolean revisionable) { this.name = name; this.revisionable = revisionable; }
	public String getName() { return name; }
	public boolean isRevisionable() { return revisionable; }
}
