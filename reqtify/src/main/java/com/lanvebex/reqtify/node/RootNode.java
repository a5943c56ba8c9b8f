package com.lanvebex.reqtify.node;

/**
 * Root tree node.
 */
public class RootNode extends TreeNode {

	/**
	 * @param id node ID
	 * @param name node name
	 * @param type node type
	 * @param revision node revision
	 * @param sortKey node sort
	 */
	public RootNode(String id, String name, String type, String revision,
			double sortKey) {
		// Adds nothing to TreeNode; the subclass only marks the node as the root of the tree, and
		// a RootNode built with this constructor has no physical ID.
		super(id, name, type, revision, sortKey);
	}

	/**
     * @param id node ID
     * @param physicalId node physical ID
     * @param name node name
     * @param type node type
     * @param revision node revision
     * @param sortKey node sort
     */
    public RootNode(String id, String physicalId, String name, String type, String revision,
            double sortKey) {
        super(id, physicalId, name, type, revision, sortKey);
    }

	/**
	 * @param id node ID
	 * @param sortKey node sort
	 */
	public RootNode(String id, double sortKey) {
		// Name, type and revision stay null until setName, setType or copyNode fills them in.
		super(id, sortKey);
	}
}
