/*
 * Reads configuration effectivity expressions for objects and builds configuration filters that
 * other queries can apply. getRelsEffectivity asks the configuration services for one kind of
 * expression per requested type and merges the answers per key. Filtering has an order:
 * getFilterHandle turns one or more configuration ids into a compiled filter binary and
 * initializes it, getFilterWhereClause turns the returned handle into a where-clause fragment, and
 * releaseConfigFilter frees that handle afterwards. getConfigurations expands relations from a
 * starting object and returns the objects found at the last level. Every method works through the
 * one Context given to the constructor.
 */
package com.lanvebex.reqtify.accessor;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.node.RootNode;
import com.lanvebex.reqtify.node.TreeNode;
import com.lanvebex.reqtify.tcl.TclArray;
import com.lanvebex.reqtify.tcl.TclParser;
import com.lanvebex.reqtify.tcl.TclUtils;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.factory.ConfigFilterablesFactory;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class Effectivity
{
    /**
     * The kinds of expression getRelsEffectivity can request; Null has no case of its own there
     * and falls to the empty default branch.
     */
    public enum EffectivityType
    {
        Null,
        Current,
        Proposed,
        Projected,
        Source,
        Variant
    }

    /**
     * Database session used by every query and service call in this class; set once by the
     * constructor.
     */
    private Context context = null;
    
    public Effectivity(Context context)
    {
        this.context = context;
    }

    // retrieve the effectivities of relationships for several contexts
public Map<String, Map<String, List<String>>> getRelsEffectivity(String objectIds[], ConvertionOptions convertionOptions) throws FrameworkException, Exception
{
    // Keys of the result come from getExpressions, and each maps a label such as
    // CurrentEffectivity or Variant to its list of expressions, so one outer map collects the
    // answers of all requested types.
    List<EffectivityType> types = convertionOptions.effectivityTypes();

    Map<String, Map<String, List<String>>> effectivities = new HashMap<>();

    // create list of filterables from bus ids
    ConfigWebServicesHelper configWebServicesHelper = new ConfigWebServicesHelper();
    // The ids are wrapped as navigation connections and then as one list of filterables, so a
    // single getExpressions call per type covers every id.
    List listOfBuses = configWebServicesHelper.createNavBusConnections(context, Arrays.asList(objectIds));
    IConfigNavListOfFilterables filterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context)
            .createListOfFilterables(context, listOfBuses);

    CfgDomain itfDomain = null;
    CfgExpressionView itfView = null;

    String effectivityType = null;

    // Each type picks a view, a domain and the label stored in the result; Proposed and Projected
    // call with the same view and domain and differ only in their label.
    for (EffectivityType type : types)
    {
        switch (type)
        {
        case Projected:
            itfView = CfgExpressionView.CFG_EXPRVIEW_PROJECTED;
            itfDomain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
            effectivityType = "ProjectedEffectivity";
            break;
        case Proposed:
            itfView = CfgExpressionView.CFG_EXPRVIEW_PROJECTED;
            itfDomain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
            effectivityType = "ProposedEffectivity";
            break;
        case Current:
            itfView = CfgExpressionView.CFG_EXPRVIEW_CURRENT;
            itfDomain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
            effectivityType = "CurrentEffectivity";
            break;
        case Source:
            itfView = CfgExpressionView.CFG_EXPRVIEW_SOURCE;
            itfDomain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
            effectivityType = "SourceEffectivity";
            break;
        case Variant:
            itfView = CfgExpressionView.CFG_EXPRVIEW_CURRENT;
            itfDomain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT;
            effectivityType = "Variant";
            break;
        default:
        }
        // get effectivity for current context
        Map<String, List<String>> contextEffectivities = filterables.getExpressions(context, itfDomain,
                EnumTypeExpr.TypeXSLTransformed, itfView, convertionOptions.effectivityOptionSimplify(),
                convertionOptions.effectivityOptionWithDescription(), convertionOptions.effectivityOptionCompactView());
        // A null answer for a type adds nothing, while a key whose list is dropped below still
        // gets an outer entry, which may stay an empty map.
        if (contextEffectivities != null)
        {
            // merge the expressions into the result map
            for (Map.Entry<String, List<String>> entry : contextEffectivities.entrySet())
            {
                Map<String, List<String>> attributes = effectivities.get(entry.getKey());

                if (attributes == null)
                {
                    attributes = new HashMap<>();
                }

                // contains compares whole list elements, so a list is dropped only when one
                // element equals ERROR exactly; the key keeps the labels stored for other types.
                if (entry.getValue() != null && !entry.getValue().contains("ERROR"))
                {
                    attributes.put(effectivityType, entry.getValue());
                }

                // The put is needed because a newly created inner map is not yet in the outer map.
                effectivities.put(entry.getKey(), attributes);
            }
        }
    }

    return effectivities;
}


    protected String constructConfigFilterWhereClause(String filterName) throws FrameworkException
    {
        String effectivityPropName = PropertyUtil.getSchemaProperty(context, "attribute_EffectivityCompiledForm");
        // The attribute brackets are written backslash-escaped, as this text sits inside the
        // brackets of execute[...].
        String compiledFormAttribute = "attribute\\[" + effectivityPropName + "\\]";

        String evaluateFrameworkPropName = PropertyUtil.getSchemaProperty(context, "interface_EffectivityFramework");

        StringBuffer sb = new StringBuffer(100);
        return sb.append("IF ").append("(interface[").append(evaluateFrameworkPropName).append("]")
                .append(" == FALSE) THEN 1 ELSE (").append("execute[ConfigFiltering_ApplyFilter")
                .append(" \"").append(filterName).append("\" ").append(compiledFormAttribute).append("]")
                .append("==\"TRUE\"").append(")").toString();
    }

    /**
     * Reads the strict compiled form of a product configuration; only the view value 150% converts
     * it to the 150% form, and any other value, null included, returns the strict form.
     */
    public String getConfigurationFilterCompiledForm(String configId, String view) throws Exception
    {
        String filterCompiledForm = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context)
                .CreateProductConfiguration(context, configId).getCompiledForm(context);
        
        if ("150%".equals(view))
        {
            filterCompiledForm = ConfigServicesToolbox.getFilteringServices().get150FilterFromStrictCompiledBinary(filterCompiledForm);
        }

        return filterCompiledForm;
    }

    /**
     * Runs ConfigFiltering_InitFilter on the compiled binary and returns the program's output,
     * which getFilterHandle hands back as the filter handle.
     */
    private String initializeConfigFilter(String filterCompiledForm) throws FrameworkException
    {
        return MqlUtil.mqlCommand(context, "exec program $1 $2", new String[] {"ConfigFiltering_InitFilter", filterCompiledForm});
    }

    /**
     * Counterpart of initializeConfigFilter: takes the handle it returned and runs
     * ConfigFiltering_ReleaseFilter on it.
     */
    public void releaseConfigFilter(String filterName) throws FrameworkException
    {
        MqlUtil.mqlCommand(context, "exec program $1 $2", new String[] {"ConfigFiltering_ReleaseFilter", filterName});
    }

    /**
     * Initialize a configuration filter and get its handle.
     * 
     * @param configIds
     * @param selectionMode
     * @param selectionView
     * @return the filter handle.
     * @throws Exception 
     */
    public String getFilterHandle(String configIds[], String selectionMode, String selectionView) throws Exception
    {
        String filterCompiledForm = null;

        // Only the first id decides the kind of filter: a product configuration or refinement
        // specification uses configIds[0] alone, and any other type builds one volatile filter
        // from all ids.
        DomainObject objConf = new DomainObject (configIds[0]);
        String configType =  objConf.getInfo(context, DomainObject.SELECT_TYPE);
        
        switch(configType) {
        	case "Product Configuration":
                // selectionMode is passed as the view, so the 150% conversion depends on the mode
                // value.
                filterCompiledForm = this.getConfigurationFilterCompiledForm(configIds[0], selectionMode);
        		break;
			case "ENOStrRefinementSpecification":{
				
				// The specification description is JSON; the first string value found under a key
				// named config_filter is taken as the compiled filter, and the loop stops as soon
				// as it is set.
				String refinementSpecDescription = objConf.getAttributeValue(context, "ENOStrSpecDesc");
                JsonParser parser =  Json.createParser(new StringReader(refinementSpecDescription));
                
                String lastKeyParsed=null;
                while (parser.hasNext() && filterCompiledForm == null)
                    switch (parser.next()) {
                    case KEY_NAME:
                    	lastKeyParsed = parser.getString();
                    	// A key other than config_filter clears the remembered key, so string
                    	// values under other keys are ignored.
                    	if (!"config_filter".equals(lastKeyParsed)) {
                    		lastKeyParsed=null;
                    	}
                        break;
                    case VALUE_STRING:
                    	if (lastKeyParsed!=null) {
                    		filterCompiledForm = parser.getString();
                    	}
                        break;
                    }
            }
				break;
        	default:
        		filterCompiledForm= this.BuildConfigurationVolatileFilterAsBinary(configIds, selectionMode, selectionView);
                break;
        }

        // A null compiled form, for example a specification description without a config_filter
        // string, returns null and initializes no filter.
        if (filterCompiledForm != null) {
            return this.initializeConfigFilter(filterCompiledForm);
        }

        return null;
    }

    /**
     *  Get filter where clause for configuration filtering
     * 
     * @param filterName
     * @return the where clause, or null without filter name
     * @throws FrameworkException
     */
    public String getFilterWhereClause(String filterName) throws FrameworkException
    {
        // A null name yields null so callers can skip filtering; otherwise the IF expression is
        // wrapped as escape (...).
        if (filterName != null)
        {
            return "escape (".concat(this.constructConfigFilterWhereClause(filterName)).concat(")");
        }

        return null;
    }
    /*
     * Build a volatile configuration Filter as a binary
     * 
     */
    public String BuildConfigurationVolatileFilterAsBinary(String configIds[], String  selectionMode, String selectionView) throws ReqtifyReqCentralConnectorException {
    	// Builds a filter selection XML with one product state series per configuration and
    	// compiles it to a binary against the product of the first configuration; ret stays null
    	// only if the compile returns null.
    	String ret=null;
		try {
			ArrayList<String[]> configList= new ArrayList<String[]>();
			// Retrieve name, revision and product of each configuration
			for (String  configId:configIds) {
				ArrayList<String> args=new ArrayList<String>();
				args.add(configId);
				args.add("name");
				args.add("revision");
				args.add("to[Products].from.physicalid"); 
				args.add("to[Products].from.name");
				args.add(",");
				// With dump and a comma, the output is one comma-separated line, so the split
				// gives [0] name, [1] revision, [2] product physical id and [3] product name; for
				// example C1,A,pid,ProdX gives configuration C1 revision A of product ProdX.
				String res=MqlUtil.mqlCommand(context, "print bus $1 select $2 $3 $4 $5 dump $6",args);
				String[] aConfigInst=res.split(",");
				configList.add(aConfigInst);
			}
			// Build the XML variant
			StringBuilder xmlVariant=new StringBuilder(400);
			xmlVariant
			.append("<?xml version=\"1.0\" ?>")
			.append("<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:com:lanvebex:config CfgFilterExpression.xsd\">")
			.append("<FilterSelection SelectionMode=\"")
			.append(selectionMode)
			.append("\"")
			.append(" SelectionView=\"")
			.append(selectionView)
			.append("\">");
			// Each configuration becomes a TreeSeries named after its product holding a Single
			// entry with its own name and revision; the caller's selectionMode and selectionView
			// go into FilterSelection.
			for(String[] currentConfigInst:configList) {
				xmlVariant
				.append("<TreeSeries Type=\"ProductState\" Name=\"")
				.append(currentConfigInst[3])
				.append("\">")
				.append("<Single Name=\"")
				.append(currentConfigInst[0])
				.append("\" Revision=\"")
				.append(currentConfigInst[1])
				.append("\"/>")
				.append("</TreeSeries>");		
			}
			xmlVariant
			.append("</FilterSelection>")
			.append("</CfgFilterExpression>");
			// Build filter based on the volatile configuration
	        ConfigFilterBinaryServices cfgFilterSvcs=new ConfigFilterBinaryServices();
	        // Only the product physical id of the first configuration is passed to the compile.
	        ret= cfgFilterSvcs.getCompiledFilterBinary(context, xmlVariant.toString(), configList.get(0)[2]);
		} catch (Exception e) {
			// Any failure in the queries, the XML or the compile is printed and rethrown wrapped
			// with the list of ids.
			System.err.println("Filter creation failed for "+Arrays.toString(configIds));
			throw new ReqtifyReqCentralConnectorException(e, "Filter creation failed for "+Arrays.toString(configIds)+"\n"+e.getMessage());
		}
		return ret;
    }
    /*
     * Retrieve the set of configurations;
     */
    public EnoviaObject[] getConfigurations(String with, String relations[]) throws ReqtifyReqCentralConnectorException
    {
    	// Expands recursively from the object along the given relations and keeps only objects at
    	// an expansion level equal to the number of relations; with two relations, objects two
    	// hops away are returned.
    	Debug.debugMessage(context, "getProductConfigurations", with, Arrays.toString(relations));

        // level is captured by the node factory below to choose which expansion level to keep.
        final int level = relations.length;
    	int argNum=2;
		ArrayList<String> args=new ArrayList<String>();

        try {
        	args.add(with);	// $1
            StringBuilder mql=new StringBuilder(200);
            mql.append("expand bus $1 from rel $2");
    		StringBuilder relStr=new StringBuilder();
    		// All relation names join into one comma-separated value for the single $2
    		// placeholder; argNum moves from 2 to 3 on the first name, so the next placeholder
    		// written is $3.
    		for(String relation:relations) {
    			if (argNum!=2) {
    				relStr.append(',');
    			}
    			else {
    				argNum++;
    			}
    			relStr.append(relation);
    		}
    		args.add(relStr.toString());						// $2
    		mql.append(" $").append(argNum++);
    		args.add("recurse");			// $3
    		mql.append(" select bus $").append(argNum++);
    		args.add("id");					// $4
    		mql.append(" $").append(argNum++);
    		args.add("physicalid");		// $5
    		mql.append(" $").append(argNum++);
    		args.add("name");				// $6
    		mql.append(" $").append(argNum++);
    		args.add("type");				// $7
    		mql.append(" $").append(argNum++);
    		args.add("revision");			// $8
    		mql.append(" $").append(argNum++);
    		args.add("attribute[Marketing Name]");	// $9
    		mql.append(" tcl");
            final String result=MqlUtil.mqlCommand(context, mql.toString(), args);
            // now retrieving the tree of tags as an associative array
            final TclParser mqlTclParser= new TclParser(result);
            final RootNode root = new RootNode(with, 0.0);
            TclUtils.buildList(mqlTclParser.read_array_elements(), root, new TclUtils.TreeNodeFactory<TreeNode>() {
                @Override
                public TreeNode newInstance(TclArray groups)
                        {
                    // Groups at any other level return null, so no node is made for them.
                    if (level == groups.getExpansionLevel())
                    {
                    	// Only the last expansion level is kept
                    	String type=groups.searchGroupNamed("type").getArray(1).getString(1);
                       	TclArray id = groups.searchGroupNamed("id");
                    	TclArray phId = groups.searchGroupNamed("physicalid");
                    	TclArray name = groups.searchGroupNamed("name");
                    	TclArray revi = groups.searchGroupNamed("revision");
                    	TclArray marketingName=groups.searchGroupNamed("attribute[Marketing Name]");
                    	String currVal="";
                    	// Marketing Name may be absent or have no array value; then the stored
                    	// title is an empty string.
                    	if (marketingName!=null&&marketingName.get(1).isArray()) {
                    		currVal=marketingName.getArray(1).getString(1);
                    	}
                   	                        	
						TreeNode node=new TreeNode(id.getArray(1).getString(1), phId.getArray(1).getString(1),
								name.getArray(1).getString(1), type, revi.getArray(1).getString(1), 0.0);
                        TreeNode.addAttribute(node.attributes, "attribute[Marketing Name]", currVal);
                        
                        return node;
                    }

                    return null;
                }

                @Override
                public void addChild(TreeNode parent, TreeNode child)
                {
                    // Each kept node is added directly under root, not under its parent, so the
                    // result is a flat list.
                    root.children.add(child);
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
            // The array has one slot per root child; null children are skipped without advancing
            // objNum.
            EnoviaObject r[]= new EnoviaObject[root.children.size()];
            int objNum=0;
            for (Iterator<TreeNode> iterator = root.children.iterator(); iterator.hasNext();)
            {
            	TreeNode node =  iterator.next();
               	if (node!=null){
	            	EnoviaObject obj=new EnoviaObject();
	            	obj.name=node.name;
	            	obj.id=node.id;
	            	obj.physicalid=node.physicalId;
	            	obj.type=node.type;
	            	obj.revision=node.revision;
                    // The title is read from the Marketing Name value that newInstance stored on
                    // the node.
                    obj.setTitle(node.attributes.get("attribute[Marketing Name]").get(0));
                    
	            	r[objNum++]=obj;
               	}
            }
            return r;
		} catch (Exception e1) {
			throw new ReqtifyReqCentralConnectorException(e1, "getConfigurations:"+e1.getMessage());
		}
    }


}
