/*
 * Turns a flat array of option keys and values, plus lists of attribute and relationship names,
 * into the settings for one conversion run. It also builds the select lists used to query objects,
 * connections and relationships. The constructors parse the options first. The full constructor
 * then stores the name lists, joins the child relationship names into a comma pattern, and derives
 * the selects and an attribute-name mapping from the same arrays. Relationship names per type are
 * read lazily from the schema through the stored Context and cached per type. The set of converted
 * physical ids is mutable state kept for the whole run.
 */
package com.lanvebex.reqtify.accessor;

import com.lanvebex.reqtify.utils.Constants;
import com.matrixone.apps.domain.DomainConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConvertionOptions
{
	// option values
	private int logLevel = 0;
	private boolean base64 = false;
	private boolean withImages = false;
	/**
	 * Filled by splitting the FLTypes value on the pipe character; stays null when that option is
	 * absent.
	 */
	private String[] flTypes = null;
	/**
	 * True once any FLTypes entry equals RFLPLMFunctional.
	 */
	private boolean isFunctional = false;
	private String[] relationShipTargetAttributeNames = null;
	private boolean toExternalCovers = false;
	private boolean fromExternalCovers = false;
	private boolean withoutReqtifyDataFileInfo=false;
	private boolean continueExpandOnReverse = false;
	/**
	 * Only ever set through setConfCompiledForm; nothing in this class reads or parses it.
	 */
	private String confCompiledFormStr = null;
	/**
	 * Comma-joined child relationship names, rebuilt from the list by
	 * initRelationshipNamesPattern; stays null with the two shorter constructors.
	 */
	private String childRelationshipNamePattern = null;
	/**
	 * Holds only non-empty strings, and the set drops duplicates (see addTextFormat).
	 */
	private Set<String> textFormat = new HashSet<String>();
	/**
	 * Physical ids already handled in this run; addConvertedObjectId both tests and marks an id in
	 * one call.
	 */
	public Set<String> convertedIds = new HashSet<String>();
	
	/**
	 * One ChildRelationship per name given to the constructor, in the given order.
	 */
	private List<ChildRelationship> reverseChildRelationships = new ArrayList<ChildRelationship>();
	/**
	 * Public and mutable; editing it directly does not refresh the comma pattern until
	 * initRelationshipNamesPattern is called.
	 */
	public List<String> childRelationshipNames =  new ArrayList<String>();
	
	private List<String> attributeNames = new ArrayList<String>();
	
	private List<String> toRelationshipNames = new ArrayList<String>();
	private List<String> fromRelationshipNames = new ArrayList<String>();

	private List<String> linkAttributeNames = new ArrayList<String>();
	private List<String> relationAttributeNames = new ArrayList<String>();
	
	/**
	 * Select list for connected objects, built by initLinkSelect.
	 */
	private StringList relObjectSelect = new StringList();
	private StringList objectsSelect = new StringList();
	/**
	 * Select list for relationships, built by initRelationSelect with the same fixed leading
	 * entries as relObjectSelect.
	 */
	private StringList relationSelect = new StringList();
	
	/**
	 * Cleared only by the valueless toFrom option.
	 */
	private boolean fromTo = true;
	
	// cached childRelationship Names by type
	private Map<String, TreeSet<String>> childRelationshipMap= new HashMap<String, TreeSet<String>>();
	// cached toRelationship names by type
	private Map<String, TreeSet<String>> toRelationshipMap= new HashMap<String, TreeSet<String>>();
	/**
	 * All three maps are keyed by type name and filled together by initRelationShipMaps.
	 */
	private Map<String, TreeSet<String>> fromRelationshipMap= new HashMap<String, TreeSet<String>>();
	/**
	 * Only the full constructor sets this; the schema lookups in loadBusinessTypeAndParents and
	 * initRelationShipMaps read it.
	 */
	private Context context;
	
	// Provide the rco files as well with the images.
	private boolean withRcoFiles = false;
	
	/**
	 * Null unless the effectivity option is given; if a name cannot be parsed, the list keeps the
	 * entries parsed before it.
	 */
	private List<Effectivity.EffectivityType> effectivityTypes = null;

	/**
	 * The three effectivity flags default to true and are cleared one by one by flags in the
	 * effectivityOptions value.
	 */
	private boolean effectivityOptionSimplify = true;
	
	private boolean effectivityOptionWithDescription = true;
	
	private boolean effectivityOptionCompactView = true;

	
	/**
	 * Filled from the pipe-separated resetCollections value; a repeated option appends to the list
	 * rather than replacing it.
	 */
	private ArrayList<String> resetCollections = new ArrayList<String>();
	
	// Attribute mapping
	private Map<String, String> attsMapping = new LinkedHashMap<String, String>();
	
	/**
	 * Overridden by the treeOrderAttributeName option; initLinkSelect and initRelationSelect turn
	 * it into a select.
	 */
	private String treeOrderAttributeName = "TreeOrder";
	
	private String filterMode = "Strict";
	
	private String filterSelectionView = "Current";
	
	/**
	 * Parses options only: the context stays unset, the name and select lists stay empty, and the
	 * pattern stays null.
	 */
	public ConvertionOptions(String[] optionArgs)
	{
		initOptions(optionArgs);
	}
	
	/**
	 * Construct ConvertionOptions using options and reverse child relationship names
	 *  
	 * constructeur
	 * 
	 * @param optionArgs
	 * @param reverseChildRelationshipNames
	 */
	public ConvertionOptions(String[] optionArgs, String[] reverseChildRelationshipNames)
	{
		initOptions(optionArgs);
		
		initReverseChildRelationshipNames(reverseChildRelationshipNames);
		
	}
	
	/**
	 * Construct ConvertionOptions using attribute names and relationship names
	 *  
	 * constructeur
	 * 
	 * @param context
	 * @param optionArgs
	 * @param attributeArgs
	 * @param childRelationshipNames
	 * @param reverseChildRelationshipNames
	 * @param toRelationshipNames
	 * @param fromRelationshipNames
	 * @param linkAttributeArgs
	 * @param relationAttributeArgs
	 */
	public ConvertionOptions(Context context, String[] optionArgs,  
							String[] attributeArgs, 
							String[] childRelationshipNames, 
							String[] reverseChildRelationshipNames, 
							String[] toRelationshipNames,
							String[] fromRelationshipNames,
							String[] linkAttributeArgs, 
							String[] relationAttributeArgs)
	{
		
		this.context = context;
		initOptions(optionArgs);
		initReverseChildRelationshipNames(reverseChildRelationshipNames);
		
		// child relationship names
		initColl(childRelationshipNames, this.childRelationshipNames);
		
		// create relationship names pattern to query connected object using rmb query.
		String relationshipNamePattern = "";
		// Joins the names in list order, for example A and B give "A,B"; an empty list gives an
		// empty string.
		for(String relationshipName : this.childRelationshipNames){
			if(relationshipNamePattern.length()!=0) relationshipNamePattern += ",";
			relationshipNamePattern += relationshipName;
		}
		
		this.childRelationshipNamePattern = relationshipNamePattern;
		
		// object (from, to, current ) attribute names
		initColl(attributeArgs, this.attributeNames);
		
		// 'To' relatioship names
		initColl(toRelationshipNames, this.toRelationshipNames);
		
		// 'From' relatioship names
		initColl(fromRelationshipNames, this.fromRelationshipNames);
		
		// link'From' attribute names
		initColl(linkAttributeArgs, this.linkAttributeNames);
		
		// relationship attribute names
		initColl(relationAttributeArgs, this.relationAttributeNames);
		
		// initialize select fields
		initObjSelect(attributeArgs);
		// The select builders read the raw arrays, not the copied lists, so unlike initColl they
		// need non-null arrays.
		initLinkSelect(linkAttributeArgs);
		initRelationSelect(relationAttributeArgs);
	}
	
	/**
	 * Provide the relationship name as a comma seperated string pattern of all the relationship names.
	 * This will be used to make RMB query to get only the child relationship instanses.
	 */
	public void initRelationshipNamesPattern()
	{
		String relationshipNamePattern = "";

		// Same join as in the full constructor: for example R1 and R2 give "R1,R2".
		for(String relationshipName : this.childRelationshipNames){
			if(relationshipNamePattern.length()!=0) relationshipNamePattern += ",";
			relationshipNamePattern += relationshipName;
		}

		this.childRelationshipNamePattern = relationshipNamePattern;
	}
	
	/**
	 * get relationship names pattern as comma seperated string
	 * @return
	 */
	public String getChildRelationshipNamesPattern()
	{
		return this.childRelationshipNamePattern;
	}
	
	/**
	 * Remove Relationship Names From Pattern
	 * @param relationName
	 */
	public void removeRelationshipNameFromPattern(String relationName)
	{
		// Removes only the first occurrence; an absent name leaves the list as is, but the pattern
		// is rebuilt anyway. Sets already cached per type in childRelationshipMap keep the removed
		// name.
		int index = this.childRelationshipNames.indexOf(relationName);
		if(index > -1){
			this.childRelationshipNames.remove(index);
		}
		initRelationshipNamesPattern();
	}
	
	/**
	 * Get all parents of a type
	 * @param type
	 * @return
	 * @throws MatrixException
	 */
	private HashMap<String, BusinessType> loadBusinessTypeAndParents(String type) throws MatrixException
	{
		// The result is keyed by type name and holds the type itself plus each name from
		// getParents; containsKey keeps a repeated parent name from being replaced.
		BusinessType businessType = new BusinessType(type, context.getVault());
		HashMap<String, BusinessType> parentBusinessTypes = new HashMap<String, BusinessType>();
		parentBusinessTypes.put(type, businessType);
		
		Iterator<String> parents = businessType.getParents(context).iterator();
		while(parents.hasNext()){
			String parentName = parents.next();
			if(!parentBusinessTypes.containsKey(parentName)){
				parentBusinessTypes.put(parentName, new BusinessType(parentName, context.getVault()));
			}
		}
		
		return parentBusinessTypes;
	}
	
	/**
	 * Initialize RelationShip name Mapping based on the objects type
	 * @param type
	 */
	public void initRelationShipMaps(String type)
	{
		// get the relationships name based on the type including the parents defined in the query
		try {
			TreeSet<String> childRelationshipNames = new TreeSet<String>();
			TreeSet<String> toRelationshipNames = new TreeSet<String>();
			TreeSet<String> fromRelationshipNames = new TreeSet<String>();
			
			HashMap<String, BusinessType> allParentBusinessTypes = null;
			// Child and from names share one schema query per type or parent. Each result set
			// keeps only configured names found on the type or a parent. For example, configured
			// child names A and B, with B on the type and A on a parent, give the sorted set {A,
			// B}.
			if(this.childRelationshipNames.isEmpty() == false || this.fromRelationshipNames.isEmpty() == false) {
				allParentBusinessTypes = loadBusinessTypeAndParents(type);
				Iterator<BusinessType> iter = allParentBusinessTypes.values().iterator();
				while(iter.hasNext()) {
					BusinessType businessType = iter.next();
					List<String> list = Arrays.asList(businessType.getRelationshipTypes(this.context, false, true, true).getNames());
					for(String name : this.childRelationshipNames){
						if(list.contains(name)){
							childRelationshipNames.add(name);
						}
					}
					for(String name : this.fromRelationshipNames) {
						if (list.contains(name)){
							fromRelationshipNames.add(name);
						}
					}
				}
			}
			
			// Stored even when empty, so the getters find the key and do not query again for this
			// type.
			this.childRelationshipMap.put(type, childRelationshipNames);
			this.fromRelationshipMap.put(type, fromRelationshipNames);

			if(this.toRelationshipNames.isEmpty() == false) {
				// Reuses the types already loaded for child and from names, so the parent lookup
				// runs at most once per call.
				if(null == allParentBusinessTypes) {
					allParentBusinessTypes = loadBusinessTypeAndParents(type); 
				}
				Iterator<BusinessType> iter = allParentBusinessTypes.values().iterator();
				while(iter.hasNext()) {
					BusinessType businessType = iter.next();
					// The to names come from a second query with different flag arguments than the
					// child/from query above.
					List<String> list = Arrays.asList(businessType.getRelationshipTypes(this.context, true, false, true).getNames());
					for(String name : this.toRelationshipNames){
						if(list.contains(name)){
							toRelationshipNames.add(name);
						}
					}
				}
			}
			this.toRelationshipMap.put(type, toRelationshipNames);
			
		} catch (MatrixException e) {
			// On failure the exception is only printed; any map the type has not yet been stored
			// in returns null from its getter, and the next call for that type tries again.
			e.printStackTrace();
		}
	}
	
	/**
	 * Get RelationShip names for a specific type
	 * @param type
	 * @return
	 */
	public TreeSet<String> getParentRelationShipNames(String type)
	{
		// A miss on any of the three getters fills all three maps for the type in one call to
		// initRelationShipMaps.
		if(!this.childRelationshipMap.containsKey(type)){
			initRelationShipMaps(type);
		}
		
		return this.childRelationshipMap.get(type);
	}
	
	/**
	 * Get 'To' relationshipt names for a specific type
	 * @param type
	 * @return
	 */
	public TreeSet<String> getToRelationShipNames(String type)
	{
		if(!this.toRelationshipMap.containsKey(type)){
			initRelationShipMaps(type);
		}
		
		return this.toRelationshipMap.get(type);
	}
	
	/**
	 * Get 'From' relationshipt names for a specific type
	 * @param type
	 * @return
	 */
	public TreeSet<String> getFromRelationShipNames(String type)
	{
		if(!this.fromRelationshipMap.containsKey(type)) {
			initRelationShipMaps(type);
		}
		
		return this.fromRelationshipMap.get(type);
	}
	
	/**
	 * Get 'To' relationship names
	 * @return
	 */
	public List<String> getToRelationShipNames()
	{
		// Returns the live list, so changes by callers are seen here.
		return this.toRelationshipNames;
	}
	public List<String> getFromRelationShipNames()
	{
		return this.fromRelationshipNames;
	}
	
	/**
	 * build collection from array
	 * @param attributeArgs
	 * @param attributeNames
	 */
	private void initColl(String[] attributeArgs, List<String> attributeNames)
	{
		// A null array leaves the list unchanged; names are appended and repeats are kept.
		if(null != attributeArgs){
			for(String attributeName : attributeArgs){
				attributeNames.add(attributeName);
			}
		}
	}
	
	/**
	 * Initialize link select
	 * @param attributeArgs
	 */
	private void initLinkSelect(String[] attributeArgs)
	{
		// to initialize TreeOrder
		this.relObjectSelect.add("id[connection]");
		// Fixed entries come first: the connection id, the sequence order, the literal TreeOrder
		// attribute, then the select for the configured tree order name.
		this.relObjectSelect.add(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
		this.relObjectSelect.add("attribute[TreeOrder]");
		
		this.relObjectSelect.add(getTreeOrderSelectAttributeName());
		// Each link attribute is turned into a select by getAttributeSelect.
		for(String attributeName : attributeArgs){
			this.relObjectSelect.add(getAttributeSelect(attributeName));
		}
	}
	
	/**
	 * Initialize relation select
	 * @param attributeArgs
	 */
	private void initRelationSelect(String[] attributeArgs)
	{
		this.relationSelect.add("id[connection]");
		this.relationSelect.add(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
		this.relationSelect.add("attribute[TreeOrder]");
		
		this.relationSelect.add(getTreeOrderSelectAttributeName());
		for(String attributeName : attributeArgs){
			this.relationSelect.add(getAttributeSelect(attributeName));
		}
	}
	
	
	/**
	 * A relationship attribute name as a select, as initObjSelect makes one for an object attribute
	 * name: a select given as attribute[...] or relationship[...] stays, any other name becomes attribute[name].
	 */
	private static String getAttributeSelect(String attributeName)
	{
		// Lower-cased with an English locale, so the prefix test ignores case whatever the default
		// locale is; for example "Attribute[Title]" is returned unchanged.
		String key = attributeName.toLowerCase(Locale.ENGLISH);
		return key.startsWith("attribute[") || key.startsWith("relationship[") ? attributeName : Constants.getSelectAttributeName(attributeName);
	}

	/**
	 * Initialize object select
	 * @param attributeArgs
	 */
	private void initObjSelect(String[] attributeArgs)
	{
		// These base selects always come before the requested attributes.
		this.objectsSelect.add(DomainConstants.SELECT_ID);
		this.objectsSelect.add(DomainConstants.SELECT_NAME);
		this.objectsSelect.add(DomainConstants.SELECT_TYPE);
		this.objectsSelect.add(DomainConstants.SELECT_REVISION);
		this.objectsSelect.add("physicalid");
		
		for(String attributeName : attributeArgs) {
			String key = attributeName.toLowerCase(Locale.ENGLISH);
			// The switch tests the lower-cased key, but the select keeps the caller's spelling.
			// For example "Owner" adds the select "Owner" and maps owner to Owner.
			switch (key) {
			
			case "revision":
			case "owner":
			case "locker":
			case "description":
			case "current":
			case "modified":
			case "locked":
			case "originated":
			case "policy":
				this.objectsSelect.add(attributeName);
				this.attsMapping.put(key, attributeName);
				break;

			// The state alias selects current and maps current back to the requested name. If both
			// current and state are given, the later one decides the mapping.
			case "state":
				this.objectsSelect.add("current");
				this.attsMapping.put("current", attributeName);
				break;
				
			default:
				if(key.startsWith("attribute[") || key.startsWith("relationship[")){
					this.attsMapping.put(attributeName, attributeName);
					this.objectsSelect.add(attributeName);
				} else {
					// map the select expression back to the requested attribute name
					this.attsMapping.put("attribute[" + attributeName + "]", attributeName);
					this.objectsSelect.add("attribute[" + attributeName + "]");
				}
				break;
			}
		}
	}
	
	/**
	 * initialize reverse child relationship names
	 * once object is not connected or linked to object from this relationship name
	 * the parent relationship should be expand in the other direction
	 * 
	 * @param reverseChildRelationshipNames
	 */
	private void initReverseChildRelationshipNames(String[] reverseChildRelationshipNames)
	{
		// A null array leaves the list empty.
		if(reverseChildRelationshipNames!=null) {
			for(String relationshipName : reverseChildRelationshipNames){
				this.reverseChildRelationships.add(new ChildRelationship(relationshipName));
			}
		}
	}
	
	private void initOptions(String[] optionArgs)
	{
		// Keys that take a value read it with ++i so it is not read again as a key, and each such
		// key must be followed by its value. Valueless flags read nothing. Unknown keys are
		// skipped alone, so a value after an unknown key is then read as a key.
		for(int i = 0; i < optionArgs.length; i++) {
			switch(optionArgs[i]) {
			case "Base64": {
				// Only the exact value "1" turns this on, but any value is still consumed.
				if("1".equals(optionArgs[++i])) {
					this.base64 = true;
				}				
				break;
			}
			case "WithImages": {
			    if("1".equals(optionArgs[++i]))
				    this.withImages = true;
				break;
			}
			case "FLTypes": {
				String flTypesStr = optionArgs[++i];
				// The pipe is escaped because split takes a regex; for example
				// "A|RFLPLMFunctional" gives two entries and sets isFunctional.
				this.flTypes = flTypesStr.split("\\|");
				for(String flType : this.flTypes) {
					if(flType.equals("RFLPLMFunctional") == true) {
						this.isFunctional = true;
						break;
					}
				}
				break;
			}
			case "RelationShipTargetAttributeNames": {
				String relationshipTargetAttributeNamesStr = optionArgs[++i];
				this.relationShipTargetAttributeNames = relationshipTargetAttributeNamesStr.split("\\|");
				break;
			}
			case "fromExternalCovers": {
				this.toExternalCovers = true;
				break;
			}
			case "toExternalCovers": {
				this.fromExternalCovers = true;
				break;
			}
			case "withoutReqtifyDataFileInfo": {
				this.withoutReqtifyDataFileInfo = true;
				break;
			}
			case "withRcoFiles": {
				this.withRcoFiles = true;				
				break;
			}
			case "effectivity": {
				String values = optionArgs[++i];
				try {
					// Names must match the enum constants exactly. An unknown name makes valueOf
					// throw IllegalArgumentException, which is caught here and ends parsing of the
					// rest.
					String[] items = values.split(",");
					this.effectivityTypes = new ArrayList<Effectivity.EffectivityType>();
					for(String item : items){
						this.effectivityTypes.add(Effectivity.EffectivityType.valueOf(item));
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				
				break;
			}
			case "effectivityOptions": {
				String effectivityOptions = optionArgs[++i];
				// Unknown flags in the pipe-separated list are ignored.
				String[] options = effectivityOptions.split("\\|");
				for(String option : options){
					switch(option){
					case "noSimplify": this.effectivityOptionSimplify = false; break;
					case "noDescription": this.effectivityOptionWithDescription = false; break;
					case "noCompactView": this.effectivityOptionCompactView = false; break;
					}
				}
				break;
			}
			case "resetCollections": {
				String[] atts = optionArgs[++i].split("\\|");
				for(String att : atts)
					this.resetCollections.add(att);
				break;
			}
			case "continueExpandOnReverse": {
				this.continueExpandOnReverse = true;
				break;
			}
			case "treeOrderAttributeName": {
				this.treeOrderAttributeName = optionArgs[++i];
				break;
			}
			case "toFrom": {
				this.fromTo = false;
				break;
			}
			case "logLevel": {
				String value = optionArgs[++i];
				// A non-numeric value throws NumberFormatException, which is not caught and leaves
				// the constructor.
				this.logLevel = Integer.parseInt(value);
				break;
			}
			case "filterMode": {
				this.filterMode = optionArgs[++i];
				break;
			}
			case "filterSelectionView": {
				this.filterSelectionView = optionArgs[++i];
				break;
			}
			}
		}
	}
	
	public String[] getRelationShipTargetAttributeNames()
	{
		return this.relationShipTargetAttributeNames;
	}
	
	public boolean base64()
	{
		return this.base64;
	}
	
	public boolean withImages()
	{
		return this.withImages;
	}
	
	public boolean isFromTo(){
		return this.fromTo;
	}
	
	public boolean isFunctional() {
		return this.isFunctional;
	}
	
	public String[] flTypes() {
		return this.flTypes;
	}
	
	public String getConfCompiledForm() {
		return confCompiledFormStr;
	}
	
	public void setConfCompiledForm(String confCompiledFormStr) {
		this.confCompiledFormStr = confCompiledFormStr;
	}
	
	public Set<String> getTextFormat()
	{
		return this.textFormat;
	}
	
	public void addTextFormat(String textFormat)
	{
		// Null or empty values are ignored.
		if(textFormat != null && textFormat.length() > 0) {
			this.textFormat.add(textFormat);
		}
	}

	/**
	 * get information on reverse child relationships once object is not connected or linked to object from child relationship
	 * @return
	 */
	public List<ChildRelationship> getReverseChildRelationships()
	{
		return this.reverseChildRelationships;
	}
	
	/**
	 * get object attributes to be included in the output
	 * @return
	 */
	public List<String> getAttributeNames()
	{
		return this.attributeNames;
	}
	
	/**
	 * get link attributes to be included in the output
	 * @return
	 */
	public List<String> getLinkAttributeNames()
	{
		return this.linkAttributeNames;
	}

	public boolean provideRcoFiles() {
		return this.withRcoFiles;
	}

	public List<Effectivity.EffectivityType> effectivityTypes(){
		return this.effectivityTypes;
	}

	/**
	 * Turns a result key back into the requested name; for example attribute[Title] gives Title,
	 * and a key with no mapping is returned unchanged.
	 */
	public String getAttMapping(String name) {
		String mappedName = this.attsMapping.get(name);
		return (null == mappedName) ? name: mappedName;
	}
	
	public String getTreeOrderAttributeName() {
		return this.treeOrderAttributeName;
	}
	
	public String getTreeOrderSelectAttributeName()
	{
		// Builds the select for the tree order attribute name set by the option, or the default
		// TreeOrder.
		return Constants.getSelectAttributeName(getTreeOrderAttributeName());
	}
	
	/**
	 * A live view of the mapping keys, in the insertion order kept by LinkedHashMap.
	 */
	public Set<String> getAttNames(){
		return this.attsMapping.keySet();
	}
	
	public List<String> getRelationAttributeNames()
	{
		return this.relationAttributeNames;
	}
	
	public StringList getRelationSelect() {
		return relationSelect;
	}
	
	public StringList getRelObjectSelect()
	{
		return this.relObjectSelect;
	}
	
	public StringList getObjectsSelect()
	{
		return this.objectsSelect;
	}
	
	public boolean isWithoutReqtifyDataFileInfo() {
		return withoutReqtifyDataFileInfo;
	}
	
	public boolean isAlreadyConverted(String physId) {
		return convertedIds.contains(physId);
	}
	
	/**
	 * Returns false when the id was already present, so one call both tests and records.
	 */
	public boolean addConvertedObjectId(String physId) {
		return convertedIds.add(physId);
	}
	
	public boolean isToExternalCovers() {
		return toExternalCovers;
	}
	
	public boolean isFromExternalCovers() {
		return fromExternalCovers;
	}

	public List<String> getResetCollections() {
		return this.resetCollections;
	}
	
	public boolean isContinueExpandOnReverse() {
		return continueExpandOnReverse;
	}
	
	public boolean effectivityOptionSimplify(){
		return this.effectivityOptionSimplify;
	}
	
	public boolean effectivityOptionWithDescription(){
		return this.effectivityOptionWithDescription;
	}
	
	public boolean effectivityOptionCompactView(){
		return this.effectivityOptionCompactView;
	}
	
	public int getLogLevel() {
		return this.logLevel;
	}
	
	public String getFilterMode() {
		return this.filterMode;
	}
	
	public String getFilterSelectionView() {
		return this.filterSelectionView;
	}
}
