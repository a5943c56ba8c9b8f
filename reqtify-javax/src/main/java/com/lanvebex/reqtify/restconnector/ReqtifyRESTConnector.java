/*
 * Defines a REST service class whose nested helpers parse request options into conversion
 * settings, find which relationship types apply to a business type, build object-search conditions
 * and select lists, and write per-user debug traces. ConvertionOptions reads a flat key/value
 * option array once at construction. It then fills three per-type relationship caches through its
 * database context the first time each type is looked up. FindObjectsParameters turns a name
 * pattern, an optional condition and an attribute list into a where clause that excludes the
 * Version policy, plus a select list. Debug files live in a static map keyed by user name that
 * every instance shares, and messages are written only while a file is registered for that user.
 */
package com.lanvebex.reqtify.restconnector;

import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.PropertyUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.RelationshipTypeList;
import matrix.util.MatrixException;
import matrix.util.StringList;

@ClassBased
public class ReqtifyRESTConnector extends RestService {

	public static final String JSON_UTF8 = "application/json; charset=utf-8";
	private static final String SECURITY_CONTEXT_SEPARATOR = "@SC@";
	public static final String ATTRIBUTE_V_NAME = "PLMEntity.V_Name";

	/**
	 * Holds a relationship spec split on the literal "||" into name, from and to parts. For
	 * example "Rel||A" gives name "Rel", from "A" and to null, since a missing part returns null
	 * instead of throwing.
	 */
	private class ChildRelationship {
		private String[] nameFromTo;

		public ChildRelationship(String arg) {
			nameFromTo = arg.split("\\|\\|");
		}

		public String getName() {
			return nameFromTo[0];
		}

		public String getFrom() {
			return ((nameFromTo.length) >= 2) ? nameFromTo[1] : null;
		}

		public String getTo() {
			return ((nameFromTo.length) >= 3) ? nameFromTo[2] : null;
		}
	}


	/**
     * Simple class describing the configuration options for the REST conversion.
     */
    public class ConvertionOptions {

        private boolean base64 = false;
        private boolean withImages = false;
        private String[] flTypes = null;
		private boolean isFunctional = false;
		private String[] relationShipTargetAttributeNames = null;
		private boolean toExternalCovers = false;
		private boolean fromExternalCovers = false;
        private boolean withoutReqtifyDataFileInfo = false;
        private String confCompiledFormStr = null;
        private Set<String> textFormat = new HashSet<String>();

        Set<String> convertedIds = new HashSet<String>();

		private ArrayList<ChildRelationship> reverseChildRelationships = new ArrayList<ChildRelationship>();

        private ArrayList<String> childRelationshipNames = new ArrayList<String>();
        private ArrayList<String> attributeNames = new ArrayList<String>();
        private ArrayList<String> toRelationshipNames = new ArrayList<String>();
        private ArrayList<String> fromRelationshipNames = new ArrayList<String>();

        private ArrayList<String> linkAttributeNames = new ArrayList<String>();
        /**
         * Caches keyed by business type name. A present key means initRelationShipMaps stored a
         * result for that type. If the lookup throws before the puts, the key stays absent, so the
         * getter returns null and the next call tries again.
         */
        private Map<String, TreeSet<String>> childRelationshipMap = new HashMap<String, TreeSet<String>>();
        private Map<String, TreeSet<String>> toRelationshipMap = new HashMap<String, TreeSet<String>>();
        private Map<String, TreeSet<String>> fromRelationshipMap = new HashMap<String, TreeSet<String>>();

        /**
         * Set only by the eight-argument constructor. The shorter constructors leave it null, but
         * they also leave every name list empty, so initRelationShipMaps never reaches the
         * database for them.
         */
        private Context context;
        private String plmParameterTypeName = null;
        private boolean withRcoFiles = false;

        public ConvertionOptions(String[] options) {
        	this.initOptions(options);
        }

        public ConvertionOptions(String[] options, String[] reverseChildRelationships) {
        	super();
        	this.initOptions(options);
        	this.initReverseChildRelationshipNames(reverseChildRelationships);
        }

		/**
		 * Options are parsed first, then each name array is copied into its list in order. A null
		 * array leaves its list empty, and duplicates are kept.
		 */
		public ConvertionOptions(Context context, String[] options, String[] reverseChildRelationships,
				String[] childRelationshipNames, String[] attributeNames, String[] toRelationshipNames,
				String[] fromRelationshipNames, String[] linkAttributeNames) {
			super();
			this.context = context;
			this.initOptions(options);
			this.initReverseChildRelationshipNames(reverseChildRelationships);
			this.initColl(childRelationshipNames, this.childRelationshipNames);
			this.initColl(attributeNames, this.attributeNames);
			this.initColl(toRelationshipNames, this.toRelationshipNames);
			this.initColl(fromRelationshipNames, this.fromRelationshipNames);
			this.initColl(linkAttributeNames, this.linkAttributeNames);
		}

        /**
         * Maps the type name and each name returned by getParents to a BusinessType opened in the
         * context's vault. The containsKey check keeps one entry per name even if a parent repeats
         * or equals the type itself.
         */
        private HashMap<String, BusinessType> loadBusinessTypeAndParents(String typeName) throws MatrixException {
        	BusinessType mainBt = new BusinessType(typeName, this.context.getVault());
        	HashMap<String, BusinessType> btLst = new HashMap<String, BusinessType>();
        	btLst.put(typeName, mainBt);

        	StringList parentLst = mainBt.getParents(context);
        	for(Object parentObj : parentLst) {
        		String parent = (String) parentObj;
        		if(!btLst.containsKey(parent)) {
        			btLst.put(parent, new BusinessType(parent, this.context.getVault()));
        		}
        	}
        	return btLst;
        }

		/**
		 * Works out, for one type, which configured child, from and to relationship names are
		 * defined on the type or any of its parents. Each result is stored as a TreeSet, so it is
		 * sorted and free of duplicates. For example, child names [R1,R2] with R1 on the type and
		 * R2 on a parent give {R1,R2}. A MatrixException is printed and swallowed, leaving the
		 * remaining maps unset for that type.
		 */
		public void initRelationShipMaps(String typeName) {
    		try {
	    		TreeSet<String> rels = new TreeSet<String>();
	    		TreeSet<String> relsTo = new TreeSet<String>();
	    		TreeSet<String> relsFrom = new TreeSet<String>();

	    		HashMap<String, BusinessType> btLst = null;
	    		// Child and from names are checked against one getRelationshipTypes query per
	    		// type, and to names against a second query with different flags.
	    		if((!childRelationshipNames.isEmpty()) || (!fromRelationshipNames.isEmpty())) {
	    			btLst = loadBusinessTypeAndParents(typeName);
		    		for(BusinessType bt : btLst.values()) {
		    			RelationshipTypeList rtL = bt.getRelationshipTypes(context, false, true, true);
		        	    List<String> relNames = Arrays.asList(rtL.getNames());

		        		for(String relName : childRelationshipNames) {
		        			if(relNames.contains(relName)) {
			    	    		rels.add(relName);
							}
		        		}
		        		for(String relName : fromRelationshipNames) {
		        			if(relNames.contains(relName)) {
			    	    		relsFrom.add(relName);
							}
		        		}
		    		}
	    		}
	    		// Child and from entries are stored even when both lists are empty, so an empty
	    		// set marks the type as already computed.
	    		childRelationshipMap.put(typeName, rels);
	    		fromRelationshipMap.put(typeName, relsFrom);

	    		if(!toRelationshipNames.isEmpty()) {
		    		// Reuses the hierarchy loaded above so the database is read at most once per
		    		// call.
		    		if(btLst == null) btLst = loadBusinessTypeAndParents(typeName);
					for(BusinessType bt : btLst.values()) {
			    		RelationshipTypeList rtLF = bt.getRelationshipTypes(context, true, false, true);
			    		for(String relName : rtLF.getNames()) {
		        			if(toRelationshipNames.contains(relName)) {
			    	    		relsTo.add(relName);
		        			}
			    		}
					}
	    		}
	    		toRelationshipMap.put(typeName, relsTo);
    		} catch (MatrixException e) {
				e.printStackTrace();
			}
    	}

		/**
		 * A miss in any one cache recomputes all three maps for the type, so the three getters
		 * stay consistent with each other.
		 */
		private TreeSet<String> getParentRelationShipNames(String typeName) {
    		if(!childRelationshipMap.containsKey(typeName)) {
    			this.initRelationShipMaps(typeName);
    		}
			return childRelationshipMap.get(typeName);
		}

		private TreeSet<String> getToRelationShipNames(String typeName) {
    		if(!toRelationshipMap.containsKey(typeName)) {
    			this.initRelationShipMaps(typeName);
    		}
			return toRelationshipMap.get(typeName);
		}

		private TreeSet<String> getFromRelationShipNames(String typeName) {
    		if(!fromRelationshipMap.containsKey(typeName)) {
    			this.initRelationShipMaps(typeName);
    		}
			return fromRelationshipMap.get(typeName);
		}

		private String getPlmParameterTypeName() {
			// The schema lookup runs once and is cached. If it returns null, it runs again on the
			// next call.
			if(plmParameterTypeName == null) {
				plmParameterTypeName = PropertyUtil.getSchemaProperty("type_PlmParameter");
			}
			return plmParameterTypeName;
		}

		private void initColl(String[] array, ArrayList<String> lst) {
			if(array != null) {
				for(String val : array)
					lst.add(val);
			}
		}
		private void initReverseChildRelationshipNames(String[] reverseChildRelationships) {
			if(reverseChildRelationships != null) {
		        for(String rela : reverseChildRelationships) {
		            this.reverseChildRelationships.add(new ChildRelationship(rela));
		        }
	        }
	    }

        /**
         * Reads a flat array in which Base64, WithImages, FLTypes and
         * RelationShipTargetAttributeNames take the next element as their value, and the other
         * keys are standalone flags. For example {"Base64","1","withRcoFiles"} sets base64 and
         * withRcoFiles. Any value other than "1" leaves the flag false. Unknown entries are
         * skipped one at a time. A value key given as the last element makes options[i] run past
         * the end and throw ArrayIndexOutOfBoundsException.
         */
        private void initOptions(String[] options) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals("Base64")) {
                    i++;
                    String bopt = options[i];
                    if (bopt.equals("1")) {
                        this.base64 = true;
                    }
                } else if (options[i].equals("WithImages")) {
                    i++;
                    String bimage = options[i];
                    if (bimage.equals("1")) {
                        this.withImages = true;
                    }
                } else if (options[i].equals("FLTypes")) {
                    i++;
                    // The FLTypes value is split on "|", and isFunctional is set if any entry
                    // exactly equals RFLPLMFunctional. For example "A|RFLPLMFunctional" gives
                    // true.
                    this.flTypes = options[i].split("\\|");
                    for (String flType : flTypes) {
                        if (flType.equals("RFLPLMFunctional")) {
                            this.isFunctional = true;
                            break;
                        }
                    }
				} else if (options[i].equals("RelationShipTargetAttributeNames")) {
					i++;
					// Split on "|" the same way. The field stays null if the key never appears.
					this.relationShipTargetAttributeNames =options[i].split("\\|");
                } else if (options[i].equals("fromExternalCovers")) {
					this.toExternalCovers = true;
                } else if (options[i].equals("toExternalCovers")) {
					this.fromExternalCovers = true;
				} else if (options[i].equals("withoutReqtifyDataFileInfo")) {
					this.withoutReqtifyDataFileInfo = true;
				} else if (options[i].equals("withRcoFiles")) {
					this.withRcoFiles = true;
				}
            }
        }

		public String[] getRelationShipTargetAttributeNames() {
			return relationShipTargetAttributeNames;
		}

        public boolean base64() {
            return base64;
        }

        public boolean withImages() {
            return withImages;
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

		public Set<String> getTextFormat() {
			return textFormat;
		}

		public void addTextFormat(String textFormat) {
			// Null and empty formats are ignored, and the set drops repeats.
			if(textFormat!=null && textFormat.length()>0) {
				this.textFormat.add(textFormat);
			}
		}

		/**
		 * Returns the internal list itself, so changes made by a caller affect these options.
		 */
		public ArrayList<ChildRelationship> getReverseChildRelationships() {
			return reverseChildRelationships;
		}

		public ArrayList<String> getAttributeNames() {
			return (attributeNames);
		}

		public ArrayList<String> getLinkAttributeNames() {
			return (linkAttributeNames);
		}

		public boolean provideRcoFiles() {
			return withRcoFiles;
		}
    }


    /**
     * Pairs an object with a rank for sorting. compareTo returns o.rank - this.rank, so higher
     * ranks sort first. For example, comparing rank 5 with rank 2 gives 2-5 = -3, which puts the
     * rank-5 item first.
     */
    class Item<T> implements Comparable<Item<T>>{
        public T object;
        public int rank;

        public Item(T object, int rank) {
            this.object = object;
            this.rank = rank;
        }

        @Override
        public int compareTo(Item<T> o) {
            return o.rank - this.rank;

        }
    }
    public class EnoviaObject {
        String name;
        String id;
        String type;
        String title;
        String revision;
        String owner;
        String locker;
        String description;
        String state;
        String modified;
        String locked;
        String icon;
        public EnoviaObject() {
        }

        /**
         * Fills the fields from a select-result map. Some keys differ from the field names: title
         * comes from "Title", state from "current" and icon from "Icon". Keys absent from the map
         * leave the field null.
         */
        public EnoviaObject(Map<String, String> attributes) {
            id = attributes.get("id");
            name = attributes.get("name");
            type = attributes.get("type");
            title = attributes.get("Title");
            revision = attributes.get("revision");
            owner = attributes.get("owner");
            locker = attributes.get("locker");
            description = attributes.get("description");
            state = attributes.get("current");
            modified = attributes.get("modified");
            locked = attributes.get("locked");
            icon = attributes.get("Icon");
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getRevision() {
            return revision;
        }

        public String getOwner() {
            return owner;
        }

        public String getLocker() {
            return locker;
        }

        public String getDescription() {
            return description;
        }


        public String getState() {
            return state;
        }

        public String getModified() {
            return modified;
        }

        public String getLocked() {
            return locked;
        }

        public String getIcon() {
            return icon;
        }
    }

    /**
     * Select expressions built by wrapping an attribute name in attribute[...], the form used in
     * the select lists and where clauses below.
     */
    public static final String SELECT_TITLE = "attribute["+ DomainConstants.ATTRIBUTE_TITLE+"]";
	public static final String SELECT_V_NAME = "attribute[" + ATTRIBUTE_V_NAME + "]";
	private static final String PRODUCT_CONF_TITLE = "attribute[Marketing Name]";
    public static final String SELECT_PLM_EXTERNAL_ID = "attribute[PLMEntity.PLM_ExternalID]";
	public static final String ATTRIBUTE_TREE_ORDER = "TreeOrder";
	public static final String SELECT_ATTRIBUTE_TREE_ORDER = "attribute["+ ATTRIBUTE_TREE_ORDER +"]";
    public static final String REQTIFY_DATA_FILE = "ReqtifyData.xml";

    /**
     * The same policy filter appears inline in FindObjectsParameters.init.
     */
    public static final String WHERE_CLAUSE = "(policy != \"Version\")";
    public static final StringList ID_OBJECT_SELECTS = new StringList("id");

    @SuppressWarnings("security")
	public static final String[] BASIC_OBJECT_INFOS = {"id","name","description","type","revision","current","owner",SELECT_TITLE };
    /**
     * Same as BASIC_OBJECT_INFOS plus the V_Name select, used when a search targets VPM-style
     * types.
     */
    public static final String[] BASIC_VPM_OBJECT_INFOS = {"id","name","description","type","revision","current","owner",SELECT_V_NAME, SELECT_TITLE };

    public static final String[] OBJECT_INFOS_FOR_PLM = {"id","name","description","type","revision","current","owner","locked","locker"};

    public static final String[] BASIC_TC_INFOS = {"id", "name", "description", "type", "revision", DomainConstants.SELECT_ORIGINATOR,"originated", "owner", "modified", "policy", "current"};
	public static final String[] BASIC_UC_INFOS = {"id", "name", "description", "type", "revision", DomainConstants.SELECT_ORIGINATOR,"originated", "owner", "modified", "policy", "current"};

    public static final StringList BASIC_OBJECT_SELECTS = new StringList(BASIC_OBJECT_INFOS);
    public static final StringList BASIC_VPM_OBJECT_SELECTS = new StringList(BASIC_VPM_OBJECT_INFOS);

    public static final String[] BASIC_RELATION_INFOS = {"id[connection]","type"};
    public static final StringList BASIC_RELATION_SELECTS = new StringList(BASIC_RELATION_INFOS);
	/**
	 * Relationship selects that also fetch the two ordering attributes, for callers that need to
	 * sort children.
	 */
	public static final StringList RELATION_SELECTS_WITH_ORDER = new StringList(new String[] {"id[connection]","type",SELECT_ATTRIBUTE_TREE_ORDER, DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER});
    public static final StringList RELATION_SELECTS_WITH_FROM = new StringList(new String[] {"id[connection]","type","from.id","from.name","from.type","from.revision"});
    public static final StringList RELATION_SELECTS_WITH_TO = new StringList(new String[] {"id[connection]","type","to.id","to.name","to.type","to.revision"});


	/**
	 * Splits a Reqtify list string on the Reqtify separator.
	 * @param arrayAsString
	 * @return the string split in an array, empty for a null or empty string
	 */
	public String[] reqtifyStringAsArray(String arrayAsString) {
		// The separator contains no regex metacharacters, so split matches it literally. Trailing
		// empty pieces are dropped, so "a/##/b/##/" gives ["a","b"].
		return (((arrayAsString == null) || (arrayAsString.isEmpty())) ? new String [] {} : arrayAsString.split(reqtifyStringSeparator));
	}

	// An M1 id is made of four dot-separated numbers
	protected Boolean isM1Id(String anId) {
		return (Pattern.matches("(\\d+\\.){3}\\d+", anId));
	}

    public static final StringList OBJECT_INFOS_FOR_PLM_SELECTS = new StringList(OBJECT_INFOS_FOR_PLM);

    /**
     * Packages search arguments. The name is always the wildcard "*", and the real name filter is
     * carried in the condition.
     */
    private class FindObjectsParameters {
    	String name;
    	String condition;
    	StringList objectSelect;
    	Boolean isVpmType = null;

		private FindObjectsParameters(String btName, String name, String condition, String attributes, Boolean isVPMType) {
			this.isVpmType = isVPMType;
			this.init(btName, name, condition, attributes);
		}
		private FindObjectsParameters(String btName, String name, String condition, String attributes) {
			this.init(btName, name, condition, attributes);
		}
		private void init(String btName, String name, String condition, String attributes) {
			// When no flag is given, the type is treated as VPM if the attribute list mentions
			// PLMEntity, or if the type name starts with VPLMtyp, RFLVPM or RFLPLM followed by at
			// least one more character.
			if(this.isVpmType == null) {
				this.isVpmType = (attributes != null && attributes.matches(".*PLMEntity.*")) || btName.matches("VPLMtyp.+|RFL(?:VPM|PLM).+");
			}

			this.name = "*";

			// For VPM types, the name is matched against V_Name or PLM_ExternalID, and otherwise
			// against the title or the object name. For example, the name "R*" gives
			// (attribute[PLMEntity.V_Name]~~ "R*" || attribute[PLMEntity.PLM_ExternalID] ~~ "R*")
			// && (policy != "Version"). The caller's condition is ANDed on when it is non-null.
			// The name is inserted between quotes exactly as given.
			if(this.isVpmType && (!name.equals("*"))) {
				this.condition = "(" + SELECT_V_NAME + "~~ \"" + name + "\" || " + SELECT_PLM_EXTERNAL_ID + " ~~ \"" + name + "\") && " +
					"(policy != \"Version\")" + (condition == null ? "" : (" && " + condition));
			} else if(!name.equals("*")) {
				this.condition = "(" + SELECT_TITLE + "~~ \"" + name + "\" || " + "name" + " ~~ \"" + name + "\") && " +
					"(policy != \"Version\")" + (condition == null ? "" : (" && " + condition));
			} else {
				if(condition != null) {
					this.condition = "(policy != \"Version\") && " + condition;
				} else {
					this.condition = "(policy != \"Version\")";
				}
			}
			// Starts from the VPM or basic select list and adds each "|"-separated attribute as
			// attribute[name], skipping any already present. For example "A|A" adds attribute[A]
			// once.
			this.objectSelect = new StringList((isVpmType) ? BASIC_VPM_OBJECT_SELECTS : BASIC_OBJECT_SELECTS);
			if(attributes != null){
				for(String attName : attributes.split("\\|")) {
					if(!this.objectSelect.contains("attribute["+attName+"]")){
						this.objectSelect.add("attribute["+attName+"]");
					}
				}
			}
		}
    }
    /**
     * Static and shared by every instance and request, keyed by user name. A null value, or no
     * entry, means debugging is off for that user.
     */
    public static final HashMap<String, File> debugFiles = new HashMap<String, File>();
    private static File getDebugFile(String user) {
        return debugFiles.get(user);
    }

    /**
     * Deletes any previous file for the user before replacing it, so at most one debug file per
     * user is tracked.
     */
    private static void setDebugFile(String user, File file) {
        File oldF = getDebugFile(user);
        if(oldF != null && oldF.exists()) oldF.delete();
        debugFiles.put(user, file);
    }

    // Turns the per-user debug trace on (fresh empty temp file) or off
    private void setDebug(Context context, boolean b) throws ReqtifyReqCentralConnectorException {
        // A new temp file is created on every call. When turning on, opening a FileOutputStream
        // leaves it empty. When turning off, it is deleted and null is stored, and setDebugFile
        // also deletes the earlier file. IOException is wrapped in the connector exception.
        try {
            File debugFile = File.createTempFile("debug", ".txt");
            if (b) {
                new FileOutputStream(debugFile).close();
            } else {
                if (debugFile.exists()) {
                    debugFile.delete();
                }
                debugFile = null;
            }
            setDebugFile(context.getUser(), debugFile);
        } catch (IOException e) {
            throw new ReqtifyReqCentralConnectorException(e, "setDebug:" + e.getMessage());
        }
    }

    /**
     * Appends one line per call in the form func(arg1,arg2) and does nothing when no file is
     * registered for the user. A null argument is written as "null", so func "find" with args "a",
     * null gives find(a,null). The file is opened and closed on each call.
     */
    public void debugMessageSpecificUser(String user, String func, String... args)
            throws ReqtifyReqCentralConnectorException {
        File debugFile = getDebugFile(user);
        if (debugFile != null) {
            try {
                Writer ws = new FileWriter(debugFile, true);
                ws.write(func);
                ws.write("(");
                boolean first = true;
                for (String msg : args) {
                    if (first) {
                        first = false;
                    } else {
                        ws.append(",");
                    }
                    // Long arguments are shortened to their first and last 512 characters
                    if (msg != null && msg.length() > 1024) {
                        ws.append(msg.substring(0, 512));
                        ws.append("...");
                        ws.append(msg.substring(msg.length() - 512, msg.length()));
                    } else {
                        ws.append(msg);
                    }
                }
                ws.append(")\n");
                ws.close();
            } catch (IOException e) {
                throw new ReqtifyReqCentralConnectorException(e, "debugMessage:" + e.getMessage());
            }
        }
    }


    /**
     * Filled with nine names by the static block when the class loads.
     */
    public static final List<String> systemAttributeTypes = new ArrayList<>();
    static {
    	systemAttributeTypes.add("description");
    	systemAttributeTypes.add("owner");
    	systemAttributeTypes.add("modified");
    	systemAttributeTypes.add("revision");
    	systemAttributeTypes.add("state");
    	systemAttributeTypes.add("islocked");
    	systemAttributeTypes.add("locker");
    	systemAttributeTypes.add("icon");
    	systemAttributeTypes.add("type");
    }


    /**
     * Checked exception for connector failures. toString prefixes the message with "ERROR: ".
     */
    public final class ReqtifyReqCentralConnectorException extends Exception {

        private static final long serialVersionUID = 1L;

        public ReqtifyReqCentralConnectorException(String message) {
            super(message);
        }

        /**
         * Only the message is passed to super, so the cause is not attached. Its stack trace is
         * printed here unless it is already this exception type, so a wrapped chain prints the
         * trace once.
         */
        public ReqtifyReqCentralConnectorException(Exception e, String message) {
            super(message);
            if (!(e instanceof ReqtifyReqCentralConnectorException)) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "ERROR: " + super.getMessage();
        }
    }

	public static HashMap<String,String> policySequence = new HashMap<String,String>();

	public static HashMap<String,String> defaultPolicyForType = new HashMap<String,String>();

	/**
	 * Used by reqtifyStringAsArray as the argument to split.
	 */
	public static final String reqtifyStringSeparator = "/##/";

	public static HashMap<String,String> genericDocumentType = new HashMap<String,String>();

	private static StringList unifiedAutonamingTypesKo = new StringList();

}
