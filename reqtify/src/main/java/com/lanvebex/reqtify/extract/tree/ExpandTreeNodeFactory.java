/*
 * Converts Tcl query results into TreeNode objects and helps TclUtils assemble them into a tree.
 * newInstance builds a node from its fixed id, physicalid, name, type and revision groups and an
 * optional order attribute, then walks the remaining groups and files each by prefix as an
 * attribute, relation attribute, to/from relation or relation id. addChild appends in arrival
 * order, done sorts children by sort key, and copyNode delegates to TreeNode. The order and
 * revision names and the attributesMapping entries must be set before nodes are built, since
 * newInstance reads them.
 */
package com.lanvebex.reqtify.extract.tree;

import com.lanvebex.reqtify.node.TreeNode;
import com.lanvebex.reqtify.tcl.TclArray;
import com.lanvebex.reqtify.tcl.TclObject;
import com.lanvebex.reqtify.tcl.TclUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExpandTreeNodeFactory implements TclUtils.TreeNodeFactory<TreeNode> {
	/**
	 * Key under which the revision value is stored in the node attributes; when null the key
	 * "revision" is used.
	 */
	private String revisionAttributeName;
	/**
	 * Attribute whose value becomes the sort key, looked up as the group "attribute[<name>]".
	 */
	private String orderAttributeName;

	public void setOrderAttributeName(String orderAttributeName) {
		this.orderAttributeName = orderAttributeName;
	}

	public void setRevisionAttributeName(String revisionAttributeName) {
		this.revisionAttributeName = revisionAttributeName;
	}

	/**
	 * Renames raw group names to node attribute names, but only for groups that reach the final
	 * else branch of newInstance; "attribute[...]" groups are never renamed.
	 */
	private Map<String, String> attributesMapping = new HashMap();

	public void mapAttribute(String fromName, String toName) {
		attributesMapping.put(fromName, toName);
	}

	public Map<String, String> getAttributesMapping() {
		return attributesMapping;
	}

	public enum Tcl_Type {
		FROM, TO, ATTRIBUTE, RELATION_ATTRIBUTE
	}

	@Override
	public TreeNode newInstance(TclArray node) {
		// Element 1 is passed to setRelation as the tag when an "id" group is met.
		String objectTag = node.get(1).asString();
		TclArray idGrp = node.searchGroupNamed("id");
		TclArray nameGrp = node.searchGroupNamed("name");
		TclArray typeGrp = node.searchGroupNamed("type");
		TclArray revGrp = node.searchGroupNamed("revision");
		TclArray physId = node.searchGroupNamed("physicalid");
		TclArray orderGrp = node.searchGroupNamed("attribute[" + orderAttributeName + "]");
		String orderVal = "";
		// The order group counts only when element 1 is an array; otherwise orderVal stays empty
		// and the sort key is 0.0, e.g. "2.5" gives 2.5.
		if (orderGrp != null && orderGrp.get(1).isArray()) {
			orderVal = orderGrp.getArray(1).getString(1);
		}

		// The id, physicalid, name, type and revision groups are required here; each value is
		// element 1 of the group's element 1.
		TreeNode tn = new TreeNode(idGrp.getArray(1).getString(1), physId.getArray(1).getString(1),
				nameGrp.getArray(1).getString(1), typeGrp.getArray(1).getString(1), revGrp.getArray(1).getString(1),
				orderVal.isEmpty() ? 0.0 : Double.parseDouble(orderVal));

		// This hack allows us to have the revision to be named what the Tcl calls it.
		if (revisionAttributeName != null)
			TreeNode.addAttribute(tn.attributes, revisionAttributeName, tn.revision);
		else
			TreeNode.addAttribute(tn.attributes, "revision", tn.revision);

		// Elements before index 11 are not scanned as groups.
		for (int i = 11; i < node.size(); i++) {
			TclObject group = node.get(i);
			if (group.isArray()) {
				TclArray rflArr = (TclArray) group;
				String grp = rflArr.getString(0);

				// Branches are tested in order; "physicalid" does not start with "id", so it
				// reaches its own branch.
				if (grp.startsWith("to["))
					tclParseValues(rflArr, grp, tn, Tcl_Type.TO);
				else if (grp.startsWith("from["))
					tclParseValues(rflArr, grp, tn, Tcl_Type.FROM);
				else if (grp.startsWith("attribute[")) {
					// Strips the wrapper, e.g. "attribute[Title]" becomes "Title".
					grp = grp.substring("attribute[".length(), grp.length() - 1);

					// The relation id is set by an earlier "id" group in this loop, so group order
					// decides whether values land in relationAttributes or attributes.
					if (tn.getRelationId() != null)
						tclParseValues(rflArr, grp, tn, Tcl_Type.RELATION_ATTRIBUTE);
					else
						tclParseValues(rflArr, grp, tn, Tcl_Type.ATTRIBUTE);

				} else if (grp.startsWith("id")) {
					tn.setRelation(rflArr.getArray(1).get(1).asString(), objectTag);
				}
				// Dans le lien semantic, il contient l'identifiant physique de cet lien.
				// Dans notre topology il faut conserver cet identifiant et le
				// considerer comme un attribute pour pouvoir l'etendre.
				else if (grp.startsWith("physicalid")) {
					// on suppose que s'il y a une relation associé au noeud
					// le physicalid est l'id de la relation
					// dans le cas où il n' y a pas de relation, c'est un physical id "normal"
					// utilisé pour les updates
					if (tn.getRelationId() != null) {
						// With a relation, the physical id is kept both as the relation physical
						// id and as the relation attribute "physicalid".
						tn.setRelationPhysicalId(rflArr.getArray(1).get(1).asString());
						tclParseValues(rflArr, "physicalid", tn,
								(tn.getRelationId() != null) ? Tcl_Type.RELATION_ATTRIBUTE : Tcl_Type.ATTRIBUTE);
					} else {
						tclParseValues(rflArr, "physicalid", tn, Tcl_Type.ATTRIBUTE);
					}
				}

				else {

					// Unmapped group names are stored unchanged.
					String attrName = attributesMapping.get(grp);
					if (attrName == null)
						attrName = grp;
					tclParseValues(rflArr, attrName, tn,
							(tn.getRelationId() != null) ? Tcl_Type.RELATION_ATTRIBUTE : Tcl_Type.ATTRIBUTE);
				}
			}
		}

		return tn;
	}

	@Override
	public void addChild(TreeNode parent, TreeNode child) {
		parent.children.add(child);
	}

	@Override
	public void done(TreeNode node) {
		// Order children according to sort key
		Collections.sort(node.children, (a, b) -> Double.compare(a.sortKey, b.sortKey));
	}

	/**
	 * Each element from index 1 on is an array whose element 1 is the value, e.g. {"to[R]" {a x}
	 * {b y}} adds x and y under "to[R]"; when element 1 is not an array, nothing is added.
	 */
	public static void tclParseValues(TclArray arr, String ressourceName, TreeNode node, Tcl_Type type) {

		if (arr.size() > 1 && arr.get(1).isArray()) {
			for (int i = 1; i <= arr.size() - 1; i++) {
				switch (type) {
				case ATTRIBUTE:
					TreeNode.addAttribute(node.attributes, ressourceName, arr.getArray(i).get(1).asString());
					break;
				case RELATION_ATTRIBUTE:
					TreeNode.addAttribute(node.relationAttributes, ressourceName, arr.getArray(i).get(1).asString());
					break;
				case TO:
					node.addToRel(ressourceName, arr.getArray(i).get(1).asString());
					break;
				case FROM:
					node.addFromRel(ressourceName, arr.getArray(i).get(1).asString());
					break;
				}
			}
		}
	}

	@Override
	public void copyNode(TreeNode src, TreeNode dst) {
		dst.copyNode(src);
	}

}
