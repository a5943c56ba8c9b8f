package com.lanvebex.reqtify.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node in Requirement Exporter tree.
 */
public class TreeNode {

	private static final String TARGET_ATTRIBUTE = "target";

	private static final String SOURCE_ATTRIBUTE = "source";

	/**
	 * Marker found in relation attribute keys such as "[rel].to.attr"; addVal uses it to decide
	 * whether to prefix the stored name.
	 */
	static final String TOREL = "].to.";

	static final String FROMREL = "].from.";

	/** Node ID. */
	public final String id;

	/** Node physical ID. */
	public String physicalId;

	/** Relation node physical ID. */
	public String relPhysicalId;

	/** Node name. */
	public String name = null;

	/** Node type. */
	public String type = null;

	/** Node revision. */
	public String revision = null;

	/** Node attributes. */
	public Map<String, List<String>> attributes = new HashMap<String, List<String>>();

	/** Sort key. */
	public final double sortKey;

	/** Children nodes. */
	public final List<TreeNode> children = new ArrayList<TreeNode>();

	/** List of from relation attributes. */
	public List<Map<String, String>> fromRels = new ArrayList<Map<String, String>>();

	/** List of to relation attributes. */
	public List<Map<String, String>> toRels = new ArrayList<Map<String, String>>();

	/** To relation attributes index. */
	private int toRelIndex = 0;

	/** From relation attributes index. */
	private int fromRelIndex = 0;

	/** Previous to relation key. */
	private String previousToRelKey = null;

	/** Previous from relation key. */
	private String previousFromRelKey = null;

	/** Relation ID. */
	private String relationId = null;

	/** Relation type. */
	private String relationType = null;

	/** Effectivity. */
	private Map<String, List<String>> effectivity = new HashMap<String, List<String>>();

    /**
     * Public and not touched by any method here; callers fill and read it directly.
     */
    public Map<String, List<String>> relationAttributes = new HashMap<String, List<String>>();
    
	/**
	 * @param id Node ID
	 * @param name Node name
	 * @param type Node type
	 * @param revision Node revision
	 * @param sortKey Node sort
	 */
	public TreeNode(String id, String name, String type, String revision,
			double sortKey) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		this.revision = revision;
		this.sortKey = sortKey;
	}

    /**
     * @param id Node ID
     * @param physicalId Node physical ID
     * @param name Node name
     * @param type Node type
     * @param revision Node revision
     * @param sortKey Node sort
     */
    public TreeNode(String id, String physicalId, String name, String type, String revision,
            double sortKey) {
        super();
        this.id = id;
        this.physicalId = physicalId;
        this.name = name;
        this.type = type;
        this.revision = revision;
        this.sortKey = sortKey;
    }

	/**
	 * @param id Node ID
	 * @param sortKey Node sort
	 */
	public TreeNode(String id, double sortKey) {
		super();
		this.id = id;
		this.sortKey = sortKey;
	}

	/**
	 * @param name Node name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param type Node type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param map Attributes map
	 * @param key Attribute key
	 * @param value Attribute value
	 */
	public static void addAttribute(Map<String, List<String>> map, String key, String value) {
		if (map.containsKey(key)) {
			// Duplicate keys keep every value in arrival order rather than replacing the earlier
			// one.
			map.get(key).add(value);
		} else {
			List<String> list = new ArrayList<String>();
			list.add(value);
			map.put(key, list);
		}
	}

	/**
	 * @param id Relation ID
	 * @param type Relation Type
	 */
	public void setRelation(String id, String type) {
		this.relationId = id;
		this.relationType = type;
	}

	/**
	 * @param pid relation physical ID
	 */
	public void setRelationPhysicalId(String pid) {
		this.relPhysicalId = pid;
	}

	/**
	 * @return the relationType
	 */
	public String getRelationType() {
		return relationType;
	}

	/**
	 * @return the relationId
	 */
	public String getRelationId() {
		return relationId;
	}

	/**
	 * @return the relationPID
	 */
	public String getRelationPhysicalId() {
		return relPhysicalId;
	}

	/**
	 * Initialize to/from relation attributes.
	 * 
	 * @param currentKey Current attribute key
	 * @param relId Related object ID
	 * @return A map containing relation's attributes
	 */
	private Map<String, String> initRel(String currentKey, String relId) {
		Map<String, String> relAttributes = new HashMap<String, String>();
		// Takes the text between the first '[' and the first ']'; for "from[Spec].id" the typename
		// is "Spec". A key with no brackets throws StringIndexOutOfBoundsException.
		relAttributes.put("typename",
		    currentKey.substring(currentKey.indexOf('[') + 1, currentKey.indexOf(']')));
		relAttributes.put("id", relId);
		return relAttributes;
	}

	/**
	 * @return The index of the first relation of the key's relationship name
	 */
	private static int firstRelIndex(List<Map<String, String>> relationships, String currentKey) {
		String typename = currentKey.substring(currentKey.indexOf('[') + 1, currentKey.indexOf(']'));
		for (int i = 0; i < relationships.size(); i++)
			if (typename.equals(relationships.get(i).get("typename")))
				return i;
		return 0;
	}

	/**
	 * Adds a from relationship.
	 * 
	 * @param currentKey Current attribute key
	 * @param currentValue Current attribute value
	 */
	public void addFromRel(String currentKey, String currentValue) {
	  	// A key ending in "].id" opens a new relation map, so it must arrive before that
	  	// relation's other attributes, or addVal will write into the wrong map or fail on an empty
	  	// list.
	  	if (currentKey.endsWith("].id")) {
	  		fromRels.add(initRel(currentKey, currentValue));
	  	} else if (currentKey.equals(previousFromRelKey)) {
	  		fromRelIndex++;
	  		addVal(fromRels, fromRelIndex, currentKey, currentValue, TARGET_ATTRIBUTE);
	  	} else {
	  		// A new key restarts at the first relation of its relationship name.
	  		previousFromRelKey = currentKey;
	  		fromRelIndex = firstRelIndex(fromRels, currentKey);
	  		addVal(fromRels, fromRelIndex, currentKey, currentValue, TARGET_ATTRIBUTE);
	  	}
	}

	/**
	 * Adds a to relationship.
	 * 
	 * @param currentKey Current attribute key
	 * @param currentValue Current attribute value
	 */
	public void addToRel(String currentKey, String currentValue) {
	  	// Same protocol as addFromRel, but over toRels with its own index and previous key, so the
	  	// to and from sequences can be interleaved.
	  	if (currentKey.endsWith("].id")) {
	  		toRels.add(initRel(currentKey, currentValue));
	  	} else if (currentKey.equals(previousToRelKey)) {
	  		toRelIndex++;
	  		addVal(toRels, toRelIndex, currentKey, currentValue, SOURCE_ATTRIBUTE);
	  	} else {
	  		previousToRelKey = currentKey;
	  		toRelIndex = firstRelIndex(toRels, currentKey);
	  		addVal(toRels, toRelIndex, currentKey, currentValue, SOURCE_ATTRIBUTE);
	  	}
	}

	/**
	 * Updates attributes map with the given value, in the right map and relationship.
	 * 
	 * @param relationships Relationships
	 * @param relIndex Relationship index
	 * @param currentKey Current key
	 * @param currentValue Current value
	 * @param relPrefix Relationship prefix
	 */
	public static void addVal(List<Map<String, String>> relationships, int relIndex, 
			String currentKey, String currentValue, String relPrefix) {
		// Throws IndexOutOfBoundsException if fewer relation maps were opened than the index asks
		// for.
		Map<String, String> relMap = relationships.get(relIndex);
        // when the key is to.attribute_Name or from.attribute_Name we must remove .to. and .from. or it fails to detect bad filter name
        int toIdx = currentKey.indexOf(TOREL);
        int fromIdx = currentKey.indexOf(FROMREL);
        // The index is compared with > 0, so a marker at position 0 does not count and no prefix
        // is added.
        String prefix = (toIdx > 0 || fromIdx > 0) ? relPrefix : "";
        // add the removed key to the prefix to recreate the attribute name
        int lastIndexOfPoint = currentKey.lastIndexOf('.');
        // Only the text after the last dot is kept; "from[Spec].to.title" with relPrefix "target"
        // is stored as "targettitle", and a key with no dot is kept whole.
        if (lastIndexOfPoint > 0) {
        	currentKey = currentKey.substring(lastIndexOfPoint + 1);
        }
        prefix += currentKey;
		relMap.put(prefix, currentValue);
	}

	/**
	 * @param includeRoot Does the returned list has to include current node
	 * @return A list of all node's children
	 */
	public ArrayList<TreeNode> getAllChildren(boolean includeRoot) {
		ArrayList<TreeNode> ret = new ArrayList<TreeNode>();
		if (includeRoot) {
			ret.add(this);
		}
		for (TreeNode node : children) {
			// Depth-first pre-order: each node comes before its descendants, and siblings keep the
			// order of the children list.
			ret.addAll(node.getAllChildren(true));
		}

		return ret;
	}

	/**
	 * @param effectivity The list containing the effectivity on this node and on all his
	 *            descendants
	 */
	public void setEffectivity(Map<String, List<String>> effectivity) {
		// Passing null makes hasEffectivity() return false and makes hasEffectivity(String) throw
		// NullPointerException.
		this.effectivity = effectivity;
	}

	/**
	 * @param oid The oid of the searched effectivity
	 * @return true if the effectivity exists false otherwise
	 */
	public boolean hasEffectivity(String oid) {
		return effectivity.containsKey(oid);
	}

	/**
	 * @return true if the effectivity for this node has been calculated false otherwise.
	 */
	public boolean hasEffectivity() {
		// The field starts as an empty map, so this stays true unless setEffectivity(null) was
		// called.
		return effectivity != null;
	}

	/**
	 * @return The effectivities set on this node
	 */
	public Map<String, List<String>> getEffectivities() {
		return effectivity;
	}

	/**
	 * Copy attributes from node.
	 * 
	 * @param node the node to copy from
	 */
	public void copyNode(TreeNode node) {
	    this.physicalId = node.physicalId;
	    this.relPhysicalId = node.relPhysicalId;
	    this.name = node.name;
	    this.type = node.type;
	    this.revision = node.revision;
	    // The attribute map and relation lists are shared with the source node, so later changes
	    // through either node are seen by both. The id, sortKey, children and relation ID and type
	    // are not copied.
	    this.attributes = node.attributes;
	    
	    this.fromRels = node.fromRels;
	    this.toRels = node.toRels;
	}
}
