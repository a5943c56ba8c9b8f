package com.lanvebex.reqtify.accessor;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.Debug;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Arrays;

import matrix.db.Context;

public class ReviseInfo {
//	 SPECIFIC: reviseAction methods
	/**
	 * Gets force action program of 3 objectTypes : Requirement/chapter/comment 
	 * @param context
	 * @return
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public static String[] getReviseActions(Context context) throws ReqtifyReqCentralConnectorException{
		Debug.debugMessage(context,"getReviseActions");
		// Fixed order: 0 Requirement, 1 Chapter, 2 Comment; callers read the result by these
		// indexes.
		String[] forceActionPrograms = new String[3];
		//Requirement
		try {
		// Each query returns the current state of the trigger program parameter object for that
		// revise action, fields dumped with "|" as separator.
		forceActionPrograms[0] = MqlUtil.mqlCommand(
				context,
				"temp query bus $1 $2 $3 select current dump $4;",
				true,
				new String[] { "eService Trigger Program Parameters",  "TypeRequirementReviseAction", "RevisionSpecStructureChildren","|" } );
		//Chapter
		forceActionPrograms[1] = MqlUtil.mqlCommand(
				context,
				"temp query bus $1 $2 $3 select current dump $4;",
				true,
				new String[] { "eService Trigger Program Parameters",  "TypeChapterReviseAction", "RevisionSpecStructureChildren","|" } );
		//Comment
		forceActionPrograms[2] = MqlUtil.mqlCommand(
				context,
				"temp query bus $1 $2 $3 select current dump $4;",
				true,
				new String[] { "eService Trigger Program Parameters",  "TypeCommentReviseAction", "RevisionSpecStructureChildren","|" } );
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e,"getReviseActions:"+e.getMessage());
		}
		return forceActionPrograms;
	}
	
	/**
	 * Gets values of property _"IPML.IncludeOnRerouteNewVersion"_ for the given relationships.
	 * @param context User context.
	 * @param relIds Identifiers of relationships.
	 * @return Values of expected property, for each relationship in input.
	 * @throws ReqtifyReqCentralConnectorException Wraps the exception thrown by ENOVIA query.
	 */
	public static String[] getPropertyIncludeRerouteNewVersion(Context context, String[ ] relIds) throws ReqtifyReqCentralConnectorException{
		Debug.debugMessage(context,"getPropertyIncludeRerouteNewVersion",Arrays.toString(relIds));
		// Results stay index-aligned with relIds; a null relIds array fails before the try block,
		// unwrapped.
		String IncludeOnRerouteNewVersion[] = new String[relIds.length];
		try {
			int i = 0;
			for(String relId : relIds){
				// Each relationship is queried separately; the first failing one stops the loop
				// and no partial results are returned.
				IncludeOnRerouteNewVersion[i] = MqlUtil.mqlCommand(
						context,
						true,
						false,
						"print rel $1 select $2 dump $3;",
						true,
						new String[] { relId, "property[IPML.IncludeOnRerouteNewVersion]","|" } );
				i++;
			}
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e,"getPropertyIncludeRerouteNewVersion:"+e.getMessage());
		}
		return IncludeOnRerouteNewVersion;
	}
}
