/*
 * Lists, deletes and describes files checked into business objects, through the Context given at
 * construction. Each method logs its call, wraps MatrixException in the connector exception, and
 * closes any object it opened itself in finally. The delete methods remember an existing lock,
 * unlock to delete, and lock again afterwards. getFileVersionWithObjectId writes the object's
 * properties and its files as one XML document inside a read context that is committed in finally.
 */
package com.lanvebex.reqtify.accessor;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.XmlUtils;
import com.matrixone.apps.common.Document;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.db.File;
import matrix.db.FileList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.xml.sax.helpers.AttributesImpl;

public class DocumentFile
{
	private Context context;

	/**
	 * Constructeur
	 * @param context
	 */
	public DocumentFile(Context context)
	{
		this.context = context;
	}
	
	/**
	 * List all document files for a object.
	 * @param id
	 * @return
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public String[] listDocumentFiles(String id) throws ReqtifyReqCentralConnectorException 
	{
		
		Debug.debugMessage(this.context, "listDocumentFiles", id);
		DomainObject domOb = null;
		try
		{
			domOb = new DomainObject(id);
			StringList listFiles = new StringList();
			// getAllFiles returns one map per entry; each map's values are read under the string
			// keys "1" up to one less than its size, and all names go into one list.
			MapList allFiles = domOb.getAllFiles(this.context);
			for(Object valObj : allFiles) {
				Map map = (Map) valObj;
				for(int i=1; i < map.size(); i++) {
					listFiles.add((String)map.get(String.valueOf(i)));
				}
			}
			// Copied into an array; an object with no files gives a zero-length array.
			String[] files = new String[listFiles.size()];
			for(int i = 0; i < listFiles.size(); i++) {
				files[i] = listFiles.get(i);
			}
			return files;
		} catch (FrameworkException e) {
			// Every failure is wrapped with the method name as a message prefix; the finally block
			// closes the object whatever happened.
			throw new ReqtifyReqCentralConnectorException(e, "listDocumentFiles:"+e.getMessage());
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "listDocumentFiles:"+e.getMessage());
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "listDocumentFiles:"+e.getMessage());
		} finally {
			if(domOb != null)
				domOb.closeObject(this.context, domOb.isOpen());
		}

	}
	
	/**
	 * List all document files for a format for a object.
	 * @param object
	 * @param id
	 * @param formats
	 * @return
	 * @throws ReqtifyReqCentralConnectorException
	 */
    public String[] listDocumentFilesForFormats(DomainObject object, String id, String[] formats)
            throws Exception {
		// Logs the object's own id when one is passed, else the given id.
		Debug.debugMessage(this.context, "listDocumentFilesForFormats", object != null ? object.getId(this.context) : id, Arrays.toString(formats));
		// Set when the object is created here rather than passed in by the calling method.
		boolean createdHere = false;

        DomainObject domOb = null;
        try {
            if (object != null) {
                domOb = object;
            }
            else {
                createdHere = true;
                domOb = new DomainObject(id);
            }

            FileList fileList = new FileList();
            // Files are gathered per format, in the order the formats are given.
            for (String format : formats) {
                fileList.addAll(domOb.getFiles(this.context, format));
            }
            String[] files = new String[fileList.size()];
            for (int i = 0; i < fileList.size(); i++) {
                File file = fileList.get(i);
                files[i] = file.getName();
            }
            return files;
        }
        catch (FrameworkException e) {
            throw new ReqtifyReqCentralConnectorException(e, "listDocumentFilesForFormats:" + e.getMessage());
        }
        catch (MatrixException e) {
            throw new ReqtifyReqCentralConnectorException(e, "listDocumentFilesForFormats:" + e.getMessage());
        }
        finally {
            // Close this object only if it was not provided by the calling method.
            if (createdHere && domOb != null) {
                domOb.closeObject(this.context, domOb.isOpen());
            }
        }

	}
	
	/**
	 * Delete document file from CAD Object.
	 * @param fileName
	 * @param id
	 * @throws Exception
	 */
	public void deleteDocumentFile(String id, String fileName) throws Exception 
	{
		Debug.debugMessage(this.context, "deleteDocumentFile", id, fileName);
		Document document = null;
		boolean wasLocked = false;
		try {
			document = new Document(id);
			// The object is opened before its lock state is read.
			document.open(this.context);
			// Check if the object is already locked.
			if(document.isLocked(this.context)){
				wasLocked = true;
				// The earlier lock state is remembered so finally can lock again even when a
				// deletion throws.
				document.unlock(this.context);
			}
			document.deleteVersion(this.context, fileName, true);
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "deleteDocumentFile:"+e.getMessage());
		}
		finally {
			if(wasLocked){
				document.lock(this.context);
			}
			if (document != null)
				document.closeObject(this.context, document.isOpen());
		}
	}
	
	/**
	 * Delete document files for a format from CAD Object.
	 * @param fileNames
	 * @param id
	 * @param format Format name.
	 * @throws Exception
	 */
	public void deleteDocumentFiles(String id, String[] fileNames, String format) throws Exception 
	{
		Debug.debugMessage(this.context, "deleteDocumentFiles", id, Arrays.toString(fileNames), format);
		Document document = null;
		// Check if the object is already locked.
		boolean wasLocked = false;
		try {
			document = new Document(id);
			document.open(this.context);
			if(document.isLocked( this.context)) {
				wasLocked = true;
				document.unlock(this.context);
			}
			// Named files are deleted first; then, if format is neither null nor empty, every file
			// still in that format is deleted as well.
			for(String fileName : fileNames) {
				document.deleteVersion(this.context, fileName, true);
			}
			if(format != null)
				if(!"".equals(format)) {
					FileList fileList = document.getFiles(this.context, format);
					for (int i = 0; i < fileList.size(); i++) {
						File file = fileList.get(i);
						document.deleteVersion(this.context, file.getName(), true);
					}
				}
		} catch (MatrixException e) {
    		throw new ReqtifyReqCentralConnectorException(e, "deleteDocumentFiles:"+e.getMessage());		}
		finally {
			// Locked again before closing, so a lock held before the call is kept.
			if(wasLocked){
				document.lock(this.context);
			}
			if (document != null)
				document.closeObject(this.context, document.isOpen());
		}
	}
	
	public String getFileVersionWithObjectId(String id) throws Exception
	{
		Debug.debugMessage(this.context, "getFileVersionWithObjectId", id);
		// The same encoding is used for the XML writer and to decode the buffered bytes.
		String encoding = "ASCII";
		String resultString = "";
		DomainObject domObj = null;
		
		try {
			// The read context is started before any read; commitContext in finally ends it on
			// both success and failure.
			ConnectorUtils.startReadContext(this.context);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			TransformerHandler xmlWriter = XmlUtils.xmlGeneratorHandler(encoding);
			xmlWriter.setResult(new StreamResult(baos));
			xmlWriter.startDocument();
			// A single root element wraps the output of instancesAndFiles, which gets the object's
			// id, revision, lastrevision, state (from current), locked and locker name as
			// attributes.
			xmlWriter.startElement(null, "root", "root", null);
			AttributesImpl attributesBO = new AttributesImpl();

			domObj = new DomainObject(id);
			domObj.open(this.context);
			attributesBO.addAttribute(null, null, "id", null, id);
			attributesBO.addAttribute(null, null, "revision", null, domObj.getRevision());

			String isLastRevision = Boolean.toString(domObj.isLastRevision(this.context));
			attributesBO.addAttribute(null, null, "lastrevision", null, isLastRevision);

			attributesBO.addAttribute(null, null, "state", null, domObj.getInfo(this.context, "current"));

			String locked = Boolean.toString(domObj.isLocked(this.context));
			attributesBO.addAttribute(null, null, "locked", null, locked);
			attributesBO.addAttribute(null, null, "locker", null, domObj.getLocker(this.context).getName());

			// This function will generate the xml arborecence (instances(s)> file(s))
			new BO(this.context).instancesAndFiles(xmlWriter, domObj, attributesBO);
			xmlWriter.endElement(null, "root", "root");
			xmlWriter.endDocument();
			// Decoding with the writer's encoding keeps the string the same as the bytes written.
			resultString = new String(baos.toByteArray(), encoding);

		} catch (MatrixException e) {
    		// Only MatrixException is wrapped; other exceptions leave the method as they are,
    		// after the finally block runs.
    		throw new ReqtifyReqCentralConnectorException(e, "getFileVersionWithObjectId:"+e.getMessage());		} finally {
			if(domObj != null){
				domObj.closeObject(this.context, domObj.isOpen());
			}
			ConnectorUtils.commitContext(this.context);
		}
		
		return resultString;
	}
}
