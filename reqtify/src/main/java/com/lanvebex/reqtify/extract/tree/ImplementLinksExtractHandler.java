/*
 * Builds an XML document of implement links and saves it as a document file. For each link id it
 * reads the kinds and physical ids of the SemanticRelation path elements, chooses a source and a
 * target element, and then runs two MQL print commands: the first fetches the source id, the
 * second fetches the target's ids and the requested attributes. Each link yields one Implemented
 * element holding the connection, source and target ids, with one Attribute child per requested
 * name. createFile runs this generation, writes the XML to a file, creates a document from it and
 * deletes the context workspace in every case.
 */
package com.lanvebex.reqtify.extract.tree;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.XmlUtils;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ImplementLinksExtractHandler {
	private Context context;
	
	public ImplementLinksExtractHandler(Context context) {
		this.context = context;
	}
		
	/*
	 * A chaque appel on construit le document XML.
	 * 
	 * @param busIds : les identifiants ( SDS) des liens à extraire
	 * 
	 * @param attributeNames les attributs des liens à extraire.
	 * 
	 * @res documet XML.
	 */
	private String getImplementLinksWithMql( String[] busIds, String[] attributeNames ) 
			throws ReqtifyReqCentralConnectorException,TransformerConfigurationException,SAXException,UnsupportedEncodingException
	{
			        	
    	Debug.debugMessage( context,this.getClass(),"getImplementLinksWithMql",Arrays.toString(busIds),Arrays.toString(attributeNames));
    	    	        	
		TransformerHandler xmlGenerator = XmlUtils.xmlGeneratorHandler("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream(); //OutputStream instance must be valid until the end of the transformation
		xmlGenerator.setResult(new StreamResult(out));
		xmlGenerator.startDocument();						
		// Placeholder of the first select item; $1 is the object id and $2 the dump separator.
		String connector = "$3";
		
		AttributesImpl attrs = null;
						
		xmlGenerator.startElement(null, "ImplementLinks", "ImplementLinks", null);
										
	    // Always starts with "id"; each remaining entry follows attributeNames in order, so result
	    // column n later maps to attributeNames[n - 2].
	    List selectables = new ArrayList(); 
	    selectables.add("id");
        for ( String name : attributeNames ) 
        {
        	if ( "name".equalsIgnoreCase(name))
    		{
        		selectables.add("name");           		
    		}
    		else
    		{   		    		
        	selectables.add("attribute[" + name  + "]");
    		}
        }

        /*
         * On construit le MQL.
         */
        StringBuilder selectBuild = new StringBuilder(connector);

        // Placeholders follow "$3" from $4 on, e.g. three selectables give "$3 $4 $5".
        for (int j = 1; j < selectables.size(); j++)
        {
            selectBuild.append(" $").append(j + 3);
        }
                
        for ( String busId : busIds ) 
        {
        	List params = null;
        	String command = null;
        	
        	try
			{
        	String pathRellsSelect = "paths[SemanticRelation].path.element.kind";
        	// Dumped with "%" so splitting gives one kind per path element, indexed like the path
        	// numbers read below.
        	String [] relationKind =  MqlUtil.mqlCommand(context,"print bus $1 select $2 dump $3;",false,busId,pathRellsSelect,"%").split("%");
        	
        	pathRellsSelect = "paths[SemanticRelation].path.element.physicalid";        	       	        	        	        	       	
        	// Printed without dump, one line per element, each holding "=" followed by one
        	// character before the value.
        	String [] pathRells = MqlUtil.mqlCommand(context,"print bus $1 select $2;",false,busId,pathRellsSelect).split("\n");
        	
			attrs = new AttributesImpl();
			
        	attrs.addAttribute(null,"connectionId","connectionId",null,busId);
        	        	        	        	
        	String sourceNodeId = null;
        	int sourcePathNumber = -1;
        	int index = -1;
        	// Keeps the value of each line while the path number strictly rises and stops at the
        	// first that does not, e.g. numbers 0, 1, 1 pick the second line's value as source.
        	for (String str  : pathRells)
        	{
        		index = str.indexOf('=');
        		if ( index != -1 )
        		{
        			// The path number is the single character 14 positions before the "=".
        			int pathNumber = Integer.valueOf(str.substring((index - 14),(index - 13)));
        			String relationPhysicalID = str.substring(index + 2 );
        			if ( sourcePathNumber <  pathNumber ) 
        			{
        				sourcePathNumber = pathNumber;
        				sourceNodeId = relationPhysicalID;
        				
        				
        			}
        			else break;
        		}
        	}
        	
        	/*
        	 * On garde que l'id de la cible.
        	 */
        	
        	String targetNodeId = pathRells[pathRells.length - 1].substring(index + 2);
        	
        	            	            	   
	        // Kind index of the source element first; after the first pass it moves to the last
	        // kind, the target.
	        int i = sourcePathNumber;
	        int j = relationKind.length - 1;

	        int limit = 1;
	        /*
	         * On boucle une fois pour recuperer les infos de la source.
	         * On boucle une fois pour recuperer les infos de la target.
	         */
	        String mqlRes = null;
	        // Pass 0 reads the source, pass 1 reads the target.
	        for(int k = 0; k <= limit ; ++k )
	        {
	        	params = new ArrayList();
	        	
	        	params.add( k == 0 ? sourceNodeId : targetNodeId );
	        	params.add("%");
	        	
	        	// The first pass's result becomes the source id on the target pass.
	        	if ( k != 0 ) attrs.addAttribute(null,"sourceId","sourceId",null,mqlRes);
	        	
	        	switch(relationKind[i]) 
	        	{
	        	// For a connection target the params become $3 "id", then "to.<selectable>" from
	        	// $4 on; three selectables give "$3 $4 $5 $6", whose output is connection id, to
	        	// id, then attribute values.
	        	case "connection":
	        		if ( k != 0 )
	        		{
			        	params.add("id");
			        	Iterator<String> it = selectables.iterator();
			        	while( it.hasNext() )
			        	{
			        		params.add("to." + it.next());
			        	}
	        		}
	        		else
	        		{
	        			params.add("to.id");   			
	        		}
		        	
		        	// The target pass needs one placeholder past selectBuild because "id" precedes
		        	// the to-side selectables.
		        	StringBuilder connectionCommand = new StringBuilder("print connection $1 select ").append( ( k != 0 ) ? (selectBuild.toString() + " $" + (selectables.size() + 3 )) : "$3" ); 
		        	connectionCommand.append(" dump $2;");
		        	
		        	command = connectionCommand.toString();
		        	
		        	mqlRes = MqlUtil.mqlCommand( context,command,false,params );
		        	
		        	break;
	        	// A business object is queried with the selectables as they are, giving its id
	        	// then attribute values.
	        	case "businessobject":
	        		if ( k != 0 )
	        		{
	        			params.addAll(selectables);
	        		}
	        		else
	        		{
	        			params.add("id");   			
	        		}
	        		
	        		
		        	StringBuilder busCommand = new StringBuilder("print bus $1 select ").append((k != 0) ? selectBuild.toString() : "$3" ); 
		        	busCommand.append(" dump $2;");
		        	
		        	command = busCommand.toString();
		        		
		        	mqlRes = MqlUtil.mqlCommand( context,command,false,params );
		        	
		        	break;
	        	}
	        	
	        	i = j;
	        	
	        	// Output is only written after the target pass and only when it returned
	        	// something.
	        	if ( k == limit && !mqlRes.isEmpty() )
	        	{
	        		// A business object target has no relation id: an empty field takes its place.
	        		List<String> fields = new ArrayList<>(Arrays.asList(mqlRes.split("%", -1)));
	        		if ("businessobject".equals(relationKind[j]))
	        			fields.add(1, "");
	        		String[] result = fields.toArray(new String[0]);
	        		
	        		for ( int n = 0; n < result.length ; ++n )
	                {
	                	// An empty second field marks a business object target, so field 0 is its
	                	// targetId; otherwise field 0 is the connection's id, sent as
	                	// targetRelationId.
	                	if ( n == 0 )
	                	{
	                		if ( result[1].isEmpty() )
	                		{
	                			attrs.addAttribute(null,"targetId","targetId",null,result[n]);
	                		}
	                		else
	                		{
	                			attrs.addAttribute(null,"targetRelationId","targetRelationId",null,result[n]);
	                		}
	                	}
	                	else
	                	{
	                		if ( n == 1 )
	                		{
	                			if ( !result[n].isEmpty() )
	                				attrs.addAttribute(null,"targetId","targetId",null,result[n]);	
	                			
	                			// Implemented opens only once connectionId, sourceId and any
	                			// target ids are in attrs.
	                			xmlGenerator.startElement(null,"Implemented","Implemented",attrs);
	                		}
	                		else
	                		{
	                			
	                			// Each Attribute child gets a new attribute set, leaving the
	                			// Implemented element's set untouched.
	                			attrs = new AttributesImpl();
	                        	attrs.addAttribute(null,"name","name",null,attributeNames[n - 2 ]);
	                        	attrs.addAttribute(null,"value","value",null,result[n]);
	                        	xmlGenerator.startElement(null,"Attribute","Attribute",attrs);
	                        	xmlGenerator.endElement(null,"Attribute","Attribute");                		
	                		}
	                	}
	                }
	        		xmlGenerator.endElement(null,"Implemented","Implemented");
	        	}	        	
	        	

	        }
			}
			catch (FrameworkException e)
			{
				e.printStackTrace();
			}
        }
        
        xmlGenerator.endElement(null, "ImplementLinks", "ImplementLinks");
		xmlGenerator.endDocument();
		
		// Decoded with UTF-8, the same encoding the generator was given.
		return new String(out.toByteArray(),"UTF-8");				
    }
		
	/*
	 * Construit un document XML et le sauvegarde.
	 * 
	 * @param busIds : les identifiants ( SDS) des liens à extraire
	 * @param attributeNames les attributs des liens à extraire.
	 * @param genericDocumentType : type of the document that stores the file.
	 * 
	 * @res invariant de la CAD créée lors de la creation du document.
	 */
	public String createFile( String[] busIds, String[] attributeNames, String genericDocumentType )
			throws ReqtifyReqCentralConnectorException, MatrixException
	{
	 		    	
    	// Returns what createDocument returns for the stored "ImplementLinks.xml".
    	Debug.debugMessage( context,this.getClass(),"createFile",Arrays.toString(busIds),Arrays.toString(attributeNames),genericDocumentType);
    	
		try
        {
	        String xmlContent = getImplementLinksWithMql(busIds,attributeNames);
	        
	        String fileName = "ImplementLinks.xml";
	        
	        java.io.File file = ConnectorUtils.saveInFile(this.context,fileName,xmlContent);
	             
	    	return ConnectorUtils.createDocument(this.context,fileName,file,genericDocumentType);
	    	
        } catch (Exception e)
        {
            // Every failure, including XML and MQL errors, leaves as this one exception type with
            // the method name in its message.
            throw new ReqtifyReqCentralConnectorException(e,"ImplementLinks.createFile:"+e.getMessage());
        } finally
        {
            // Runs on both success and failure, after the document is created.
            context.deleteWorkspace();
        }
		    				
	}
		
}
