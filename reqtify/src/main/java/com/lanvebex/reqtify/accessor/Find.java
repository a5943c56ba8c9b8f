/*
 * Runs a temporary MQL query for business objects and returns the found objects as JSON objects in
 * a data array. run builds the query text and its numbered arguments side by side, optionally
 * under a pushed context, then parses the Tcl output into a flat list of nodes holding their
 * selected values. processFindOptions then acts on options such as lock before each node is
 * converted to JSON.
 */
package com.lanvebex.reqtify.accessor;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.node.RootNode;
import com.lanvebex.reqtify.node.TreeNode;
import com.lanvebex.reqtify.tcl.TclArray;
import com.lanvebex.reqtify.tcl.TclObject;
import com.lanvebex.reqtify.tcl.TclParser;
import com.lanvebex.reqtify.tcl.TclUtils;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Debug;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class Find {

	/**
	 * Database session for the query, the context push and the locking; set once by the
	 * constructor.
	 */
	private Context context =null;
	public Find(Context context) {
		this.context=context;
	}
	public JsonObject run(String type, String pattern,
			String revision, String whereClause,
			String[] selects, String[] extensions, String[] options) throws MatrixException, ReqtifyReqCentralConnectorException, IOException {
		// at is the next placeholder number; type, pattern and revision take $1 to $3, each in
		// single quotes.
		int at=1;
		boolean pushedContext=false;
		String res=null;

		StringBuilder mql=new StringBuilder(40);
		ArrayList<String> args=new ArrayList<String>();
		args.add(type);		// $1
		args.add(pattern);	// $2
		args.add(revision); // $3

		try {
			mql
			.append("temp query bus '$")
			.append(at++)
			.append("' '$")
			.append(at++)
			.append("' '$")
			.append(at++)
			.append("'");
			// Describe the set of extensions types
			for (int i=0; i<extensions.length;i++) {
				// Empty extension strings are skipped and take no placeholder.
				if (!"".equals(extensions[i])) {
					mql.append(" $").append(at++);
					args.add(extensions[i]);
				}
			}
			//  Add  the where clause
			if (!("".equals(whereClause))) {
				// An empty where clause adds no WHERE at all.
				mql.append(" WHERE $").append(at++);
				args.add(whereClause);
			}
			// Explicit list of select
			if (selects.length>0) {
				for (int i=0; i<selects.length;i++) {
					String selectElem= selects[i];
					// SELECT is written once, before the first select; an empty first select
					// becomes *, so selects {"", "name"} with no extensions or where give SELECT
					// $4 $5 with * and name.
					if (i==0) {
						mql 
						.append(" SELECT");
						if ("".equals(selectElem)) {
							selectElem="*";
						}
					} 
					args.add(selectElem);
					mql.append(" $").append(at++);
				}
			}
			// Each node below is built from its id, so id is added when no argument already equals
			// it.
			if (!args.contains("id")) {
				args.add("id");
				mql.append(" $").append(at++);
			}
			mql.append(" tcl");
			// With pushContext the query runs under a pushed context, and the finally block pops
			// it even when the query fails.
			if (Arrays.asList(options).contains("pushContext")) {
				ContextUtil.pushContext(context);
				pushedContext=true;
			}
			res=MqlUtil.mqlCommand(context, mql.toString(), args);
		} catch (FrameworkException e) {
			Debug.debugException(this.context, e);
			throw new ReqtifyReqCentralConnectorException(e, e.getMessage());
		} 
		finally {
			if (pushedContext) {
				ContextUtil.popContext(context);
			}
		}
		final TclArray mqlTclArray= new TclParser(res).read_array_elements();
		RootNode root= new RootNode("data",0.0);
		
		TclUtils.buildList(mqlTclArray, root, new TclUtils.TreeNodeFactory<TreeNode>() {
			@Override
			public TreeNode newInstance(TclArray groups) {
                	// id must be present; name, type and revision default to empty strings.
                	TclArray id = groups.searchGroupNamed("id");
                	TclArray name = groups.searchGroupNamed("name");
                	TclArray type = groups.searchGroupNamed("type");
                	TclArray revi = groups.searchGroupNamed("revision");
                	
                	TreeNode node=new TreeNode(id.getArray(1).getString(1), name!=null? name.getArray(1).getString(1):"",
                			type!=null? type.getArray(1).getString(1):"",revi!=null ? revi.getArray(1).getString(1):"",0.0);
                	// Each element from index 1 that is an array with an array as its second entry
                	// becomes an attribute, named by its first entry, with the value at position 1
                	// of that inner array.
                	for (int i=1;i<groups.size(); i++) {
                		TclObject attr=groups.get(i);
                		if (attr.isArray()){
                			TclArray tmpArray= (TclArray) attr;
		        			  String attrName=tmpArray.getString(0);
		        			  if (tmpArray.get(1).isArray()) {
		        				  TreeNode.addAttribute(node.attributes,attrName, tmpArray.getArray(1).get(1).asString());
		        			  } 
                		}
                	}
				return node;
			}
            @Override
            public void addChild(TreeNode parent, TreeNode child)
            {
            	// Nodes are kept under the parent the builder gives.
            	parent.children.add(child);
            }
            @Override
            public void done(TreeNode node)
            {
            }
            @Override
            public void copyNode(TreeNode source, TreeNode target)
            {
                target.copyNode(source);
            }
        });

		JsonObjectBuilder data=Json.createObjectBuilder();
		JsonArrayBuilder children=Json.createArrayBuilder();
		// Options run before conversion, so the lock attributes they add appear in the JSON.
		processFindOptions(root,options);
		
		// Convert the found nodes, possibly locked, to JSON
		for (Iterator<TreeNode> iterator = root.children.iterator(); iterator.hasNext();) {
			TreeNode child=iterator.next();
			// One builder is reused for every child, and adding a name it already holds replaces
			// the earlier value, so an attribute with several values keeps only its last one.
			data.add("id", child.id);
			data.add("type", child.type);
			data.add("name", child.name);
			data.add("revision",child.revision);
			for (String attrName:child.attributes.keySet()) {
				for(String attrValue:child.attributes.get(attrName)) {
					data.add(attrName, attrValue);
				}
			}
			children.add(data);
		}
		
		
		JsonObject result=Json.createObjectBuilder().add("data", children.build()).build();
		return result;
	}
	/**
	 * Only the lock option is acted on, and only when exactly one object was found; with zero or
	 * several results nothing is locked.
	 */
	private void processFindOptions(RootNode root, String[] options) throws MatrixException, ReqtifyReqCentralConnectorException {
		for (String option:options) {
			if ("lock".equals(option)) {
				if (root.children.size()==1) {
					// Lock the single object found
					TreeNode firstNode=root.children.get(0);
					BusinessObject rootBusObj= new BusinessObject(firstNode.id);
					
					// An object already locked is not locked again, but it is still reported as
					// locked along with its current locker.
					if (!rootBusObj.isLocked(this.context)) {
						rootBusObj.open(context);
						rootBusObj.lock(this.context);
						rootBusObj.close(this.context);
						// The lock is committed right away, before the JSON is built.
						ConnectorUtils.commitContext(context);
					}
					TreeNode.addAttribute(firstNode.attributes, "locked","true");
					TreeNode.addAttribute(firstNode.attributes, "locker", rootBusObj.getLocker(this.context).getName());
				}
			}
		}
	}
}
