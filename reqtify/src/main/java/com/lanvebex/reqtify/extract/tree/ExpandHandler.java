/*
 * Builds an XML tree of business objects for an export by running MQL "expand bus" commands in Tcl
 * output format and parsing their results into TreeNode objects. The public entry method reads the
 * options and, when configuration filter ids are given, sets the filterHandle and filterClause
 * fields. It then runs the forward recursive expansion from the root, then the reverse expansions
 * from matching nodes, attaches relationship effectivities, and writes the tree to tree.xml in the
 * context workspace through a SAX handler. The command builders share running $n placeholder
 * numbers with argument lists that must stay in the same order, so the fields must be set before
 * either expansion runs. Two static caches remember how empty attribute values are handled, across
 * instances and calls.
 */
package com.lanvebex.reqtify.extract.tree;

import com.lanvebex.reqtify.accessor.ChildRelationship;
import com.lanvebex.reqtify.accessor.ConvertionOptions;
import com.lanvebex.reqtify.accessor.Effectivity;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.node.RootNode;
import com.lanvebex.reqtify.node.TreeNode;
import com.lanvebex.reqtify.tcl.TclParser;
import com.lanvebex.reqtify.tcl.TclUtils;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.DomainObjectUtils;
import com.lanvebex.reqtify.utils.XmlUtils;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Extends Tree, from which it uses the context field and extractReqtifyData; one instance keeps
 * its node factory and filter fields across the steps of an export.
 */
public class ExpandHandler extends Tree {

	ArrayList<String> commonArgsLst = new ArrayList<>();
	/**
	 * Collects the mapping from MQL select names to exported attribute names while the select
	 * clause is built, and later turns parsed Tcl rows into nodes with that mapping.
	 */
	ExpandTreeNodeFactory treeNodeFactory = new ExpandTreeNodeFactory();
	/**
	 * Configuration filter handle and its where clause; both stay null unless configuration filter
	 * ids were passed, and the command builders then add no filter or where clause.
	 */
	String filterHandle = null;
	String filterClause = null;
	String revAttName = null;

    /**
     * Decision for an empty attribute value: TRUE writes it, FALSE drops it, CHECK writes it only
     * if the object itself returns the attribute.
     */
    enum ToConvert{
    	TRUE,FALSE,CHECK
    }
    
    /**
     * Static caches keyed by vault plus type (plus attribute name for the first), shared by every
     * instance until an options reset collection names them.
     */
    static HashMap<String, ToConvert> emptyAttributesToConvert = new HashMap<>();
    static HashMap<String, String> strMqlInterfacesAttributes = new HashMap<>();

	public ExpandHandler(Context context) {
		super(context);
	}

	/**
	 * Turns an attribute name into an MQL select: the listed basic properties and names already
	 * starting with "path", "attribute[" or "relationship[" pass through unchanged, and anything
	 * else is wrapped, e.g. "Priority" becomes "attribute[Priority]"; the switch compares in lower
	 * case but returns the name in its original case.
	 */
	private static String getSelectAttribute(String attributeName) {
		switch (attributeName.toLowerCase(Locale.ENGLISH)) {
		// WARNING : this case may overloaded attributes defined in the Types
		case "revision":
		case "owner":
		case "locker":
		case "description":
		case "current":
		case "modified":
		case "locked":
		case "originated":
		case "organization":
		case "physicalid":
		case "logicalid":
		case "policy":
			return attributeName;
		default:
			if (attributeName.startsWith("path") || attributeName.startsWith("attribute[")
					|| attributeName.startsWith("relationship[")) {
				return attributeName;
			} else {
				return "attribute[" + attributeName + "]";
			}
		}
	}

	private void mapAttribute(String selectName, String attributeName) {
		treeNodeFactory.mapAttribute(selectName, attributeName);
	}
	
	/**
	 * Expands, one level up, each node already in the tree whose type equals a reverse
	 * relationship's "to" type, through that relationship, and grafts the found objects under that
	 * node; with continue-on-reverse, the newly found children of the "from" type are then
	 * expanded forward.
	 */
	public void expandReverseRelationships(ConvertionOptions options,RootNode node, ExpandTreeNodeFactory treeNodeFactory) throws FrameworkException, IOException {
		if (options.getReverseChildRelationships().isEmpty()) {
			return ;
		}
		
		for (ChildRelationship relationShip : options.getReverseChildRelationships()) {
			// Candidates are taken from the tree as it stands after the earlier expansions, so
			// objects added by an earlier reverse relationship in this loop can be matched by a
			// later one.
			List<TreeNode> reverseMatchingObjects = node.getAllChildren(false).stream().filter(c -> c.type!=null&&c.type.equals(relationShip.getTo())).collect(Collectors.toList());
	
			// The relationship name leaves the forward child pattern even when no node matches, so
			// the forward expansions run by continue-on-reverse below do not walk it again.
			options.removeRelationshipNameFromPattern(relationShip.getName());
			
			if (!reverseMatchingObjects.isEmpty()) {
				int cptArg = 1;
				ArrayList<String> argsLst = new ArrayList<>();
				StringBuilder cmd = new StringBuilder();
				
				// $1 is kept for the object id, which each iteration puts at the front of its own
				// argument list; the shared list therefore starts with the relationship name as
				// $2.
				cmd.append("expand bus $").append(cptArg++);			
				cmd.append(" to rel $").append(cptArg++);
				argsLst.add(relationShip.getName());
				
				if (filterHandle != null) {
					cmd.append(" filter $").append(cptArg++);
					argsLst.add(filterHandle);
				}
				cptArg = appendSelectBus(cmd, cptArg, argsLst, options.getAttributeNames());
			
				// appendSelectBus only adds placeholders for the requested attributes; their
				// select names come from the factory mapping here, so each placeholder must match
				// one mapping key in order.
				argsLst.addAll(treeNodeFactory.getAttributesMapping().keySet());

				if (options.provideRcoFiles()) {
					cmd.append(" $").append(cptArg++);
					argsLst.add("format[rco].file");
				}

				cptArg = appendSelectRelationshipsBus(cmd, cptArg, argsLst, "to", "from", options);
				cptArg = appendSelectRelationshipsBus(cmd, cptArg, argsLst, "from", "to", options);
				cptArg = appendSelectRelationships(cmd, cptArg, argsLst, options);
				appendFilterClause(cmd, cptArg, argsLst);
				appendTclFormat(cmd);
				
				// each object is expanded only once
				HashSet<String> alreadyProceeds = new HashSet<>(); 
				
				// expand each matching object through the reverse relationship
				for(TreeNode reverseObject : reverseMatchingObjects) {
										
					// An object id can occur at several places in the tree; it is queried once,
					// and only its first node in list order receives the reverse children.
					if (alreadyProceeds.contains(reverseObject.id)) {
						continue;
					}
					alreadyProceeds.add(reverseObject.id);
					
					ArrayList<String> specificArgsLst = new ArrayList<>();
					specificArgsLst.add(reverseObject.id);
					// Builds a fresh list per object so the shared argument list keeps no id from
					// an earlier iteration.
					specificArgsLst.addAll(argsLst);
					if (options.getLogLevel() > 0) {
						System.out.println("=============================");
						System.out.println(" cmd reverse=" + cmd.toString());
						System.out.println(" childArgs reverse=" + specificArgsLst.toString());
					}
					String strResult = MqlUtil.mqlCommand(context, cmd.toString(), specificArgsLst);

					if (options.getLogLevel() > 0) {
						System.out.println("=============================");
						System.out.println(strResult);
						System.out.println("=============================");
					}
					TclParser tclParser = new TclParser(strResult);
					TclUtils.buildTree(tclParser.read_array_elements(), reverseObject, treeNodeFactory);
		
					if (options.isContinueExpandOnReverse()) {
						List<TreeNode> candidates2Continue = reverseObject.children.stream().filter(c -> c.type!=null&&c.type.equals(relationShip.getFrom())).collect(Collectors.toList());
						for (TreeNode candidate2Continue : candidates2Continue) {
							// Each candidate is expanded under a temporary root without withroots,
							// and the children found are then moved onto the candidate through the
							// factory so they join the main tree.
							RootNode subRoot = new RootNode(candidate2Continue.id, 0);
							expandRelationships(candidate2Continue.id, false, options, subRoot, treeNodeFactory);
							for(TreeNode c : subRoot.children) {
								treeNodeFactory.addChild(candidate2Continue, c);
							}
						}
					}
				}					
			}						
		}
	}
	
	/**
	 * Runs a single recursive forward expansion from contextObjectId and parses the Tcl output
	 * into node. Without a filter the command reads "expand bus $1 [withroots] from rel $2 $3 to
	 * all select bus $4..." with $1 the id, $2 the relationship pattern, $3 "recurse", and $4 to
	 * $8 id, name, type, revision and physicalid.
	 */
	public void expandRelationships(String contextObjectId, boolean bWithRoot, ConvertionOptions options,RootNode node, ExpandTreeNodeFactory treeNodeFactory) throws FrameworkException, IOException {
		int cptArg = 1;
		ArrayList<String> argsLst = new ArrayList<>();
		StringBuilder cmd = new StringBuilder();
		
		cmd.append("expand bus $").append(cptArg++);
		argsLst.add(contextObjectId);
		
		if (bWithRoot) {
			cmd.append(" withroots");
		}
		cmd.append(" from rel $").append(cptArg++);
		argsLst.add(options.getChildRelationshipNamesPattern());

		if (filterHandle != null) {
			cmd.append(" filter $").append(cptArg++);
			argsLst.add(filterHandle);
		}
		
		// "recurse" is passed as an argument and, with "to all", asks for expansion to every
		// level.
		cmd.append(" $").append(cptArg++);
		argsLst.add("recurse");
		cmd.append(" to all");
		cptArg = appendSelectBus(cmd, cptArg, argsLst, options.getAttributeNames());
			
		argsLst.addAll(treeNodeFactory.getAttributesMapping().keySet());
		
		if (options.provideRcoFiles()) {
			cmd.append(" $").append(cptArg++);
			argsLst.add("format[rco].file");
		}
		
		// Selects relationships reached through "to" first and through "from" second; the parser
		// gets the values in this order, so the two calls must stay in this order.
		cptArg = appendSelectRelationshipsBus(cmd, cptArg, argsLst, "to", "from", options);
		cptArg = appendSelectRelationshipsBus(cmd, cptArg, argsLst, "from", "to", options);
		cptArg = appendSelectRelationships(cmd, cptArg, argsLst, options);
		appendFilterClause(cmd, cptArg, argsLst);
		appendTclFormat(cmd);
		
		if (options.getLogLevel() > 0) {
			System.out.println("=============================");
			System.out.println(" cmd=" + cmd.toString());
			System.out.println(" argsLst=" + argsLst.toString());
		}
		String strResult = MqlUtil.mqlCommand(context, cmd.toString(), argsLst);

		if (options.getLogLevel() > 0) {
			System.out.println("=============================");
			System.out.println(strResult);
			System.out.println("=============================");
		}
		TclParser tclParser = new TclParser(strResult);
		TclUtils.buildTree(tclParser.read_array_elements(), node, treeNodeFactory);
	}

	@Override
	public String[] createXmlTreeAndGetRichTextFormat(String rootId, String[] childRelationshipNames, String[] reverseChildRelationshipNames,
			String[] attributeNames, String[] toRelationshipNames, String[] fromRelationshipNames, String[] linkAttributeNames,
			String[] relationAttributeNames, String reqtifyDataDocId, String[] optionArgs, String[] configurationFilterIds,
			String genericDocumentType) throws Exception {

		// Builds the tree for rootId and stores it as a tree.xml document; returns the new
		// document id followed by the requested text formats.
		Debug.debugMessage(context, "createXmlTreeMql", rootId, Arrays.toString(childRelationshipNames), Arrays.toString(attributeNames),
				Arrays.toString(toRelationshipNames), Arrays.toString(fromRelationshipNames), Arrays.toString(linkAttributeNames),
				Arrays.toString(relationAttributeNames), reqtifyDataDocId, Arrays.toString(optionArgs),
				Arrays.toString(configurationFilterIds), genericDocumentType);
		Instant instant = Instant.now();

		ConvertionOptions options = new ConvertionOptions(context, optionArgs, attributeNames, childRelationshipNames,
				reverseChildRelationshipNames, toRelationshipNames, fromRelationshipNames, linkAttributeNames, relationAttributeNames);
		
		treeNodeFactory.setOrderAttributeName(options.getTreeOrderAttributeName());
		
		// The static caches survive between calls; a reset collection name in the options drops
		// the matching one before it is used.
		if (options.getResetCollections().contains("emptyAttributesToConvert")) {
			emptyAttributesToConvert = new HashMap<>();
		}
		if (options.getResetCollections().contains("strMqlInterfacesAttributes")) {
			strMqlInterfacesAttributes = new HashMap<>();
		}
		
		Effectivity effectivity = null;
		// With no reqtify data document id, the root id stands in for the last export data lookup.
		if (reqtifyDataDocId.isEmpty()) {
			// An empty reqtifyDataDocId makes the root id stand in when looking up the last export
			// data.
			reqtifyDataDocId = rootId;
		}

		RootNode root = new RootNode(rootId, 0);
		
		// A transaction of type 0 is started; for type 3 the running one is committed and a new
		// one started; any other type is left unchanged before the filter handle is created.
		if (configurationFilterIds != null && configurationFilterIds.length > 0) {
			// the effectivity filter needs a running transaction
			switch (context.getTransactionType()) {
			case 0:
				ConnectorUtils.startContext(context);
				break;
			case 3:
				ConnectorUtils.commitContext(context);
				ConnectorUtils.startContext(context);
				break;
			default:
				break;
			}
			effectivity = new Effectivity(context);
			filterHandle = effectivity.getFilterHandle(configurationFilterIds, options.getFilterMode(), options.getFilterSelectionView());
			filterClause = effectivity.getFilterWhereClause(filterHandle);
		}
		
		String strDocumentId;
		try {
			// Forward expansion must run first, since the reverse expansion searches the tree it
			// built.
			expandRelationships(rootId, true, options, root, treeNodeFactory);

			expandReverseRelationships(options, root, treeNodeFactory);

			// The filter handle is released and the transaction committed before XML writing,
			// which needs neither.
			if (filterHandle != null) {
				effectivity.releaseConfigFilter(filterHandle);
			}
			if (context.isTransactionActive()) {
				context.commit();
			}

			if (options.effectivityTypes() != null) {
				// Several nodes can carry the same relationship physical id, so nodes are grouped
				// per id and one effectivity result is set on every node of its group; ids
				// returned without a node are skipped.
				ArrayList<TreeNode> children = root.getAllChildren(false);
				String[] idLst = new String[children.size()];
				HashMap<String, List<TreeNode>> mapEffectivity = new HashMap<>();
				int cpt = 0;
				for (TreeNode child : children) {
					idLst[cpt++] = child.getRelationPhysicalId();
					List<TreeNode> lstEffectivityNodes = mapEffectivity.get(child.getRelationPhysicalId());
					if (lstEffectivityNodes == null) {
						lstEffectivityNodes = new ArrayList<>();
					}
					lstEffectivityNodes.add(child);
					mapEffectivity.put(child.getRelationPhysicalId(), lstEffectivityNodes);
				}
				Effectivity relationalEffectivity = new Effectivity(context);
				Map<String, Map<String, List<String>>> mapRelsEffectivity = relationalEffectivity.getRelsEffectivity(idLst, options);
				for (String physicalIdRelationship : mapRelsEffectivity.keySet()) {
					List<TreeNode> lstEffectivityNodes = mapEffectivity.get(physicalIdRelationship);
					if (lstEffectivityNodes != null) {
						for (TreeNode node : lstEffectivityNodes) {
							node.setEffectivity(mapRelsEffectivity.get(physicalIdRelationship));
						}
					}
				}
			}

			Debug.debugMessage(context, "buildTree", instant, rootId);
			String workspacePath = context.createWorkspace();
			// The file goes into the context workspace under a fixed name, and its content is then
			// stored through ConnectorUtils.createDocument with the generic document type.
			String osPath = workspacePath + (System.getProperty("file.separator"));
			File file = new File(osPath + "tree.xml");
			TransformerHandler hd = XmlUtils.xmlGeneratorHandler("UTF-8");
			try (FileOutputStream fos = new FileOutputStream(file)) {
				StreamResult streamResult = new StreamResult(fos);
				hd.setResult(streamResult);
				hd.startDocument();
				// The last export data read here is passed down the whole recursion to add
				// attributes per object id.
				writeXmlElement(hd, root, extractReqtifyData(reqtifyDataDocId, osPath, options), options);
				hd.endDocument();
			}
			strDocumentId = ConnectorUtils.createDocument(context, "tree.xml", file, genericDocumentType);
		} catch (ReqtifyReqCentralConnectorException e) {
			Debug.errorMessage(context, "createXmlTreeAndGetRichTextFormat:" + e.getMessage());
			Debug.debugException(context, e);
			throw new ReqtifyReqCentralConnectorException(e, "createXmlTreeAndGetRichTextFormat:" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Debug.errorMessage(context, "createXmlTreeAndGetRichTextFormat:" + e.getMessage());
			Debug.debugException(context, e);
			throw new ReqtifyReqCentralConnectorException(e, "createXmlTreeAndGetRichTextFormat:" + e.getMessage());
		}

		Set<String> formatSet = options.getTextFormat();
		int cpt = 0;
		// One slot for the document id plus one per format, e.g. two formats give an array of
		// three.
		String[] strOutputRet = new String[formatSet.size() + 1];

		strOutputRet[cpt++] = strDocumentId;
		for (String strEntry : formatSet) {
			strOutputRet[cpt++] = strEntry;
		}
		Debug.debugMessage(context, "createXmlTreeAndGetRichTextFormat", instant, rootId);
		return strOutputRet;
	}

	private void appendTclFormat(StringBuilder cmd) {
		cmd.append(" tcl");
	}

	/**
	 * Adds the effectivity where clause as the last placeholder; the incremented counter is not
	 * needed after it, so nothing is returned.
	 */
	private void appendFilterClause(StringBuilder sb, int cptArg, ArrayList<String> argsLst) {
		if (filterClause != null) {
			sb.append(" where $").append(cptArg++);
			argsLst.add(filterClause);
		}		
	}

	/**
	 * Relationship selects start with the tree order attribute, id and physicalid, followed by
	 * each requested relationship attribute converted through getSelectAttribute.
	 */
	private int appendSelectRelationships(StringBuilder sb, int cptArg, ArrayList<String> argsLst, ConvertionOptions options) {
		sb.append(" select rel $").append(cptArg++);
		argsLst.add(options.getTreeOrderSelectAttributeName());
		sb.append(" $").append(cptArg++);
		argsLst.add("id");
		sb.append(" $").append(cptArg++);
		argsLst.add("physicalid");

		for (String attrName : options.getRelationAttributeNames()) {
			sb.append(" $").append(cptArg++);
			argsLst.add(getSelectAttribute(attrName));
		}

		return cptArg;
	}

	/**
	 * For each relationship name in the given direction, adds four selects and one per link
	 * attribute, e.g. direction "to" and name "Covers" give "to[Covers].id", "to[Covers].from.id",
	 * "to[Covers].from.name" and "to[Covers].from.physicalid".
	 */
	private int appendSelectRelationshipsBus(StringBuilder sb, int cptArg, ArrayList<String> argsLst, String direction, String pointedDirection, ConvertionOptions options) {
		for (String relName : "to".equals(direction) ? options.getToRelationShipNames() : options.getFromRelationShipNames())
		{
			sb.append(" $").append(cptArg++);
			argsLst.add(direction + "[" + relName + "].id");
			sb.append(" $").append(cptArg++);
			argsLst.add(direction + "[" + relName + "]." + pointedDirection + ".id");
			sb.append(" $").append(cptArg++);
			argsLst.add(direction + "[" + relName + "]." + pointedDirection + ".name");
			sb.append(" $").append(cptArg++);
			argsLst.add(direction + "[" + relName + "]." + pointedDirection + ".physicalid");

			for (String linkAttrName : options.getLinkAttributeNames()) {
				sb.append(" $").append(cptArg++);
				argsLst.add(direction + "[" + relName + "]." + getSelectAttribute(linkAttrName));
			}
		}

		return cptArg;
	}

	/**
	 * Adds placeholders only; the five fixed selects carry their values here, while each requested
	 * attribute is registered in the factory mapping and gets its value from the mapping keys
	 * later.
	 */
	private int appendSelectBus(StringBuilder sb, int cptArg, ArrayList<String> argsLst, List<String> busSelectAttr) {
		sb.append(" select bus");
		// A select named twice (state and current, or a name in two cases) takes one placeholder.
		Set<String> selected = new HashSet<>();

		sb.append(" $").append(cptArg++);
		argsLst.add("id");
		sb.append(" $").append(cptArg++);
		argsLst.add("name");
		sb.append(" $").append(cptArg++);
		argsLst.add("type");
		sb.append(" $").append(cptArg++);
		argsLst.add("revision");
		sb.append(" $").append(cptArg++);
		argsLst.add("physicalid");

		for (String attrName : busSelectAttr) {
			switch (attrName.toLowerCase(Locale.ENGLISH)) {
			// Revision is always among the fixed selects, so only the name it is exported under is
			// recorded and no placeholder is added.
			case "revision":
				treeNodeFactory.setRevisionAttributeName(attrName);
				break;
			case "physicalid":
			case "logicalid":
			case "owner":
			case "locker":
			case "description":
			case "current":
			case "modified":
			case "locked":
			case "originated":
			case "organization":
			case "policy":
				mapAttribute(attrName.toLowerCase(Locale.ENGLISH), attrName);
				// A duplicate here, e.g. "Owner" and "owner", reuses the first placeholder and
				// mapping key rather than adding a second.
				if (selected.add(attrName.toLowerCase(Locale.ENGLISH)))
					sb.append(" $" + cptArg++);
				break;
			case "state":
				// "state" is read through the "current" select, so asking for both yields a single
				// placeholder.
				mapAttribute("current", attrName);
				if (selected.add("current"))
					sb.append(" $" + cptArg++);
				break;
			default:
				if (attrName.startsWith("path") || attrName.startsWith("attribute[") || attrName.startsWith("relationship[")) {
					mapAttribute(attrName, attrName);
				} else {
					mapAttribute("attribute[" + attrName + "]", attrName);
				}
				sb.append(" $" + cptArg++);
				break;
			}
		}
		return cptArg;
	}

	/**
	 * values holds the display value first and, when a second entry exists, the mode; the element
	 * is named after the effectivity type and written empty, with both as attributes.
	 */
	private static void writeEffectivity(TransformerHandler hd, List<String> values, String effectivityType) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		if (values.size() > 1) { // mode
			atts.addAttribute(null, null, "mode", null, values.get(1));
		}
		atts.addAttribute(null, null, "displayValue", null, values.get(0));

		hd.startElement(null, effectivityType, effectivityType, atts);
		hd.endElement(null, effectivityType, effectivityType);
	}

	private static void writeEffectivity(TransformerHandler hd, TreeNode node) throws SAXException {
		if (node.hasEffectivity()) {
			Map<String, List<String>> effectivities = node.getEffectivities();
			for (String effectivityType : effectivities.keySet()) {
				writeEffectivity(hd, effectivities.get(effectivityType), effectivityType);
			}
		}
	}

	/**
	 * Keys starting with the direction prefix, plus "id" and "typename", become attributes of a
	 * Relationship element, and every other key becomes a LinkAttribute child; e.g. keys "id",
	 * "targetId" and "Weight" give two attributes and one LinkAttribute named Weight.
	 */
	private void writeRelations(TransformerHandler hd, TreeNode node, List<Map<String, String>> relations,
			String direction) throws SAXException {
		for (Map<String, String> relation : relations) {
			AttributesImpl atts = new AttributesImpl();
			List<String> remainingAttrs = new ArrayList<>();
			for (String attrName : relation.keySet()) {
				if (attrName.startsWith(direction) || "id".equals(attrName) || "typename".equals(attrName)) {
					atts.addAttribute(null, null, attrName, null, relation.get(attrName));
				} else {
					remainingAttrs.add(attrName);
				}
			}
			hd.startElement(null, "Relationship", "Relationship", atts);
			for (String attrName : remainingAttrs) {
				AttributesImpl linkAttrs = new AttributesImpl();
				linkAttrs.addAttribute(null, null, "name", null, attrName);
				linkAttrs.addAttribute(null, null, "value", null, relation.get(attrName));
				hd.startElement(null, "LinkAttribute", "LinkAttribute", linkAttrs);
				hd.endElement(null, "LinkAttribute", "LinkAttribute");
			}
			hd.endElement(null, "Relationship", "Relationship");
		}
	}

	/**
	 * Writes node and, depth first, its subtree. Identity, relation data, order key and
	 * effectivity are written for every occurrence of an object, while its own attributes and
	 * relations are written only at its first occurrence in the document.
	 */
	private void writeXmlElement(TransformerHandler hd, TreeNode node, Properties reqtifyData,
			ConvertionOptions options) throws SAXException, MatrixException {

		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute(null, null, "externalId", null, node.id);

		if (node.physicalId != null) {
			atts.addAttribute(null, null, "physicalid", null, node.physicalId);
		}
		if (node.name != null) {
			atts.addAttribute(null, null, "name", null, node.name);
		}
		if (node.type != null) {
			atts.addAttribute(null, null, "businessType", null, node.type);
		}

		String relationType = node.getRelationType();
		if (relationType != null) {
			atts.addAttribute(null, null, "relationType", null, relationType);
		}

		String relationId = node.getRelationId();
		if (relationId != null) {
			atts.addAttribute(null, null, "relationId", null, relationId);
		}

		XmlUtils.completeAttributesWithLastExportData(atts, node.id, reqtifyData);

		// The sort key is written as a double, e.g. 3.0, under the attribute name from the
		// options.
		atts.addAttribute(null, null, options.getTreeOrderAttributeName(), null, Double.toString(node.sortKey));
		
		String elementName = (node instanceof RootNode) ? "Root" : "Object";

		hd.startElement(null, elementName, elementName, atts);
		// convertedIds lives in the options, so the once-only rule holds across the whole
		// document, including objects reached again by reverse expansion.
		if (!options.convertedIds.contains(node.id)) {
			options.convertedIds.add(node.id); // object content is written only once
			// parameter objects also get their parameter attributes
			try { 
				// A failure of the parameter check is only printed, and the node's other content
				// is still written.
				if (DomainObjectUtils.isParameter(context, node.id, node.type)) {
					writeObjParametersAttributes(hd, node.id);
				}		
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			for (String attrName : node.attributes.keySet()) {
				for (String attrValue : node.attributes.get(attrName)) {
					// Empty attribute received are no more sent except if optional enumerated is empty
					if (attrValue.isEmpty()) {
						// Empty values go through the cached decision in addEmptyAttribute and are
						// written only when it yields TRUE or a positive CHECK.
						addEmptyAttribute(hd, node, options, attrName, attrValue);
					} else {
						XmlUtils.basicAddAttribute(hd, "Attribute", attrName, attrValue, options, false);
					}
				}
			}

			// Relations from the object are written with "target" keys as attributes, and
			// relations to it with "source" keys.
			writeRelations(hd, node, node.fromRels, "target");
			writeRelations(hd, node, node.toRels, "source");
		}
		// Relation attributes belong to the link reaching this occurrence, so they are written
		// outside the once-only block.
		for (String attrName : node.relationAttributes.keySet()) {
			for (String attrValue : node.relationAttributes.get(attrName)) {
				XmlUtils.basicAddAttribute(hd, "RelationAttribute", attrName, attrValue, options);
			}
		}
		
		writeEffectivity(hd, node);

		for (TreeNode child : node.children) {
			writeXmlElement(hd, child, reqtifyData, options);
		}
		hd.endElement(null, elementName, elementName);
	}

	/**
	 * Decides, once per vault, type and attribute where the result is cached, whether an empty
	 * value is written. Attributes found on the type give TRUE when their choices include an empty
	 * string; otherwise interfaces for the type are searched, and a range piece two characters
	 * long gives CHECK.
	 */
	private void addEmptyAttribute(TransformerHandler hd, TreeNode node,
			ConvertionOptions options, String attrName, String attrValue)
			throws MatrixException, SAXException {
		ToConvert toConvert = emptyAttributesToConvert.get(context.getVault() + node.type + attrName);
		if (toConvert == null) {
			// Check attribute to potentially send empty value
			try {
				// An empty description is never written.
				if (attrName.equalsIgnoreCase("description")) {
					toConvert = ToConvert.FALSE;
					emptyAttributesToConvert.put(context.getVault() + node.type + attrName, toConvert);
				} else {
					BusinessType busType = new BusinessType(node.type,
							context.getVault());
					List<AttributeType> typeAttLst = busType
							.getAttributeTypes(context, true);
					List<AttributeType> lstFilterTyped = typeAttLst.stream()
							.filter(att -> attrName.equals(att.getName()))
							.collect(Collectors.toList());
					if (!lstFilterTyped.isEmpty()) {
						AttributeType attributeType = lstFilterTyped.get(0);
						attributeType.open(context);

						StringList rangeLst = attributeType.getChoices(context);

						// Only an explicit empty choice in the range makes the empty value valid
						// for export.
						if (rangeLst != null && !rangeLst.isEmpty() && rangeLst.contains("")) {
							toConvert = ToConvert.TRUE;
						} else {
							toConvert = ToConvert.FALSE;
						}
						attributeType.close(context);
						emptyAttributesToConvert.put(context.getVault() + node.type + attrName, toConvert);
					} else { // check interface attribute
						// The interface listing is cached per vault and type, so one type's
						// interfaces are listed with MQL only once.
						String strOutput = strMqlInterfacesAttributes.get(context.getVault() + node.type);
						if (strOutput == null) {
							// check interface attributes of given type
							strOutput = MqlUtil.mqlCommand(
									context,
									"list interface $1 where $2 select $3 $4 dump $5;",
									new String[] {
											"*",
											"(type=='"
													+ node.type
													+ "' && !hidden) && !property[CustomerExposition].value matchlist 'None;ProgrammerOnly' ';'",
											"name", "attribute", "," });
							strMqlInterfacesAttributes.put(context.getVault() + node.type, strOutput);
						}
						

						// Each output line is an interface name followed by its attributes,
						// separated by commas; the first field of the first line mentioning the
						// attribute names the interface whose range is printed.
						if (strOutput.contains("," + attrName)) {
							toConvert = ToConvert.FALSE;
							String[] intLstSplitted = strOutput.split("\n");
							for (String str : intLstSplitted) {
								if (str.contains(attrName)) {
									String[] intAttrPrint = str.split(",");
									String rangeDump = MqlUtil
											.mqlCommand(
													context,
													"print interface $1 select $2 dump $3;",
													new String[] {
															intAttrPrint[0],
															"attribute["
																	+ attrName
																	+ "].range",
															"," });
									if (rangeDump.contains(",")) {
										for (String s : rangeDump
												.split(",")) {
											if (s.length() == 2) {
												toConvert = ToConvert.CHECK;
												break;
											}
										}
									}
									break;
								}
							}
						} else {
							toConvert = ToConvert.FALSE;
							emptyAttributesToConvert.put(context.getVault() + node.type + attrName, toConvert);
						}
					}
				}
			} catch (MatrixException e) {
				// A failed lookup leaves toConvert null, so the empty value is not written and
				// nothing is cached for it.
				e.printStackTrace();
			}
		}
		try {
			if (toConvert != null) {
				switch (toConvert) {
				case CHECK:
					// CHECK writes the empty value only when the object itself returns the
					// attribute, e.g. when it carries the interface.
					if(!new BusinessObject(node.id)
							.getAttributes(context, new StringList(attrName)).isEmpty()){
						XmlUtils.basicAddAttribute(hd, "Attribute", attrName,
								attrValue, options, false);
					}
					break;
				case TRUE:
					XmlUtils.basicAddAttribute(hd, "Attribute", attrName,
							attrValue, options, false);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Write errors are printed and dropped, so the rest of the tree is still produced.
			e.printStackTrace();
		}
	}
}
