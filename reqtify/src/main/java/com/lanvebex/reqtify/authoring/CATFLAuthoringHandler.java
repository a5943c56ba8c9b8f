/*
 * Overrides the shared authoring operations of CommonAuthoring so that none changes anything: the
 * setter reports false, instance creation and model saving return null, and the reference,
 * instance and connection methods return at once.
 */
package com.lanvebex.reqtify.authoring;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class CATFLAuthoringHandler extends CommonAuthoring
{
   public CATFLAuthoringHandler(final Context context, @javax.ws.rs.core.Context final HttpServletRequest request)
   {
      // Passes both the Context and the request to CommonAuthoring unchanged.
      super(context, request);
   }


   @Override
   public boolean setAttribute(final String reqtifyID, final String objectID, final String value)
   {
      // Returns false for any inputs, so callers see no attribute as set.
      return false;
   }

   @Override
   public void createReference(final String objectID, final String name, final String ctx, final String reqtifyID)
   {
   }

   @Override
   public void deleteReference(final ArrayList<String> reqtifyIDs)
   {
   }

   @Override
   public String createInstance(final String objectID, final String name, final String value, final String reqtifyID, final String context) throws Exception
   {
      return null;
   }

   @Override
   public void deleteInstance(final String objectID, final String ctxObjectID)
   {
   }

   @Override
   public void createConnection(final String objectID, final String reqtifyID)
   {
   }

   @Override
   public void deleteConnection(final String objectID, final String reqtifyID)
   {
   }

   @Override
   public HashMap<String, String> saveModel() throws Exception
   {
      // Returns null rather than an empty map, so callers must check before reading entries.
      return null;
   }

}
