/*
 * Builds and sends SharePoint term store client requests that write values from a sync context's
 * original group, term set or term onto the matching server object, then read that object's
 * current state back. Each method numbers its objects and actions with local counters and appends
 * action entries through inherited builder helpers. The sync methods then append the object path
 * chain: taxonomy session, TermStores, GetById with the service ID, then the group, term set or
 * term. The text goes through executeWithRetry, and each result is found by its action ID, wrapped
 * in a holder keyed by the request context's key and stored on the passed model object.
 * getServiceId supplies the service ID the other methods take, and syncTermLabelInfo sends
 * single-label requests through updateLabel before its main request.
 */
package com.ixdaria.alrero;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.ixdaria.afc.cloud.office365.sharepoint.SharePointClient;
import com.renronor.share.ProcessQueryBuilder;
import com.renronor.share.QueryArgument;
import com.renronor.share.QueryOptions;
import com.renronor.share.QueryResponse;
import com.renronor.share.RequestContext;
import com.renronor.share.ResponseItem;
import com.renronor.share.ResponseItemHolder;
import com.renronor.share.RetryPolicy;
import com.renronor.share.StringHolder;

/**
 * Holds only static helpers; the builder calls, findResultIndex, processQuery, createRequest and
 * TRUE_VALUE/FALSE_VALUE are inherited, not defined here.
 */
public class ProcessQueryUtils extends ProcessQueryBuilder
{
	/**
	 * Attribute text for the static-method object path that starts every request's path chain;
	 * sessionId is bound to it, and TermStores is read as a property of that session.
	 */
	private static String taxonomySessionQuery = "TypeId=\"{981cbc68-9edc-4f8d-872f-71146fcbb84f}\" Name=\"GetTaxonomySession\"";

	/**
	 * Execute process query with retry
	 */
	private static QueryResponse executeWithRetry(SharePointClient spClient, String siteURL, String query, RetryPolicy retryPolicy, String requestName) throws Exception
	{
		// The start time is taken once, outside the loop, so the retry policy sees the time since
		// the first attempt, not just since the last one.
		long beginTime = System.currentTimeMillis();
		// Counts retryable failures; getRetryDelay sees 1 on the first retry, 2 on the second, and
		// so on.
		int retryTimes = 0;

		// The loop ends only by returning a response or by a thrown exception; whether retries
		// stop depends on what getRetryDelay does with the elapsed time and count.
		while(true)
		{
			try
			{
				// A new request is built on every attempt from the same query text, options and
				// request name.
				return processQuery(siteURL, createRequest(spClient, siteURL, query, QueryOptions.PROCESS_QUERY, retryPolicy, requestName));
				
			}
			catch(Exception e)
			{
				String errorMessage = e.getMessage();
				// An exception with no message cannot be matched against the retryable texts, so
				// it is rethrown at once.
				if(errorMessage == null)
					throw e;

				// Only these two term store states are retried, matched as substrings of the
				// message; any other failure goes to the caller unchanged.
				if(errorMessage.contains("The operation is not valid because term store is not online.") ||
				   errorMessage.contains("Term update failed because of save conflict."))
				{
					retryTimes++;
					// The policy receives a new Exception carrying only the message, not the
					// original exception or its type.
					long sleepTime = retryPolicy.getRetryDelay(siteURL, requestName, beginTime, retryTimes, new Exception(errorMessage));
					// A delay of zero or less retries at once, with no sleep.
					if (sleepTime > 0)
						Thread.sleep(sleepTime);
					
				}
				else
					throw e;
			}
		}
	}
	
	/**
	 * Retrieve the service ID of the SharePoint Term Store
	 */
	public static ServiceId getServiceId(SharePointClient spClient, String siteURL, RequestContext reqContext) throws Exception
	{
		// rootId is passed to every builder helper, incremented after each open call and
		// decremented before each close call. rootLocalId first gives object and result IDs
		// (session 1, TermStores 2, result 3), then numbers the actions from 4 upward.
		int rootId = 0;
		int rootLocalId = 1;
		int sessionId = rootLocalId++;
		int termStoresId = rootLocalId++;
		int termStoreResultId = rootLocalId++;
				
		StringBuilder query = new StringBuilder();
		query.append(openRequest(rootId++));
		query.append(openActions(rootId++));
		query.append(objectPathAction(sessionId, rootLocalId++, rootId));
		query.append(identityQueryAction(sessionId, rootLocalId++, rootId));
		query.append(objectPathAction(sessionId, rootLocalId++, rootId));
		query.append(identityQueryAction(sessionId, rootLocalId++, rootId));
		query.append(methodAction(sessionId, rootLocalId++, "UpdateCache", null, rootId));
		query.append(objectPathAction(termStoresId, rootLocalId++, rootId));
		// The child items of TermStores are read under termStoreResultId, the ID the response is
		// searched for below.
		query.append(childItemsQueryAction(termStoresId, termStoreResultId, true, null, true, null, rootId));
		query.append(closeActions(--rootId));
		query.append(openObjectPaths(rootId));
		// The path section binds sessionId to the GetTaxonomySession static method and
		// termStoresId to the session's TermStores property; the actions above refer to these IDs.
		query.append(staticMethodPath(taxonomySessionQuery, sessionId, rootId));
		query.append(propertyPath(sessionId, termStoresId, "TermStores", rootId));
		query.append(closeObjectPaths(--rootId));
		query.append(closeRequest(--rootId));
		
		// Sent under the request name getTermStore, using the retry policy from the request
		// context.
		QueryResponse response = executeWithRetry(spClient, siteURL, query.toString(), reqContext.getRetryPolicy(), "getTermStore");
		
		// findResultIndex returns a negative index when no response entry belongs to
		// termStoreResultId; parsing is then skipped and the exception below is thrown.
		int itemIndex = findResultIndex(response, termStoreResultId);		
		if(itemIndex >= 0)
		{
			try
			{
				// Returns the first store entry that ServiceId accepts; entries whose parsing
				// throws are skipped. For example, with two stores where only the second parses,
				// the second one's ID is returned. A failure reading the _Child_Items_ list itself
				// also falls through to the exception.
				QueryResponse childItems = response.getItem(itemIndex).getList("_Child_Items_");				
				for(int i = 0; i < childItems.size(); i++)
				{
					try
					{
						return new ServiceId(childItems.getItem(i));
					}
					catch(Throwable e)
					{
						continue;
					}
				}
				
			} catch (Throwable e) {}
			
		}
		
		// Reached when there is no result, no child list or no parsable entry; the whole response
		// text is put into the message.
		throw new Exception("Fail to parse Service ID from \"" + response.toString() + "\"");
	}
	
	/**
	 * Apply the changes of the sync context's group, if any, and retrieve information of the specified term group
	 */
	public static void syncGroupInfo(SharePointClient spClient, String siteURL, String language, String serviceId, TermGroup group, SyncContext syncContext, RequestContext reqContext) throws Exception
	{
		// IDs: session 1, TermStores 2, store 3, group 4, group result 5. The fixed actions take 6
		// to 14, and each change action appended later takes the next number from 15.
		int rootId = 0;
		int rootLocalId = 1;
		int sessionId = rootLocalId++;
		int termStoresId = rootLocalId++;
		int storeId = rootLocalId++;
		int groupId = rootLocalId++;
		int groupResultId = rootLocalId++;
		
		StringBuilder query = new StringBuilder();
		query.append(openRequest(rootId++));
		query.append(openActions(rootId++));
		query.append(objectPathAction(sessionId, rootLocalId++, rootId));
		query.append(identityQueryAction(sessionId, rootLocalId++, rootId));
		query.append(objectPathAction(termStoresId, rootLocalId++, rootId));
		query.append(objectPathAction(storeId, rootLocalId++, rootId));
		query.append(identityQueryAction(storeId, rootLocalId++, rootId));
		// The store's cache refresh and working language come before the group's actions in the
		// same request; language is sent as the text of an Int32 value.
		query.append(methodAction(storeId, rootLocalId++, "UpdateCache", null, rootId));
		query.append(setPropertyAction(storeId, rootLocalId++, "WorkingLanguage", "Int32", language, rootId));
		query.append(objectPathAction(groupId, rootLocalId++, rootId));
		query.append(identityQueryAction(groupId, rootLocalId++, rootId));
		
		// Without a sync context the group is only read. With one, write actions are appended
		// first, and a request is sent only if at least one was appended.
		if (syncContext != null)
		{
			// A null original also fails this check, since instanceof is false for null.
			if(!(syncContext.original instanceof TermGroup))
				throw new RuntimeException("[ProcessQueryUtils.loadGroupInfo] Group object is required");
			
			TermGroup oldGroup = (TermGroup)syncContext.original;
			// Set whenever a write action is appended; it decides below whether any request is
			// sent.
			boolean queryUpdated = false;
			
			/**
			 * Check if description has changed
			 */
			String oldValue = oldGroup.getDescription();
			String newValue = group.getDescription();
			// A write happens only when both values are non-null and differ, and the value written
			// is the original's. A null on either side never sets or clears the description.
			if (oldValue != null && newValue != null && (!oldValue.equals(newValue)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(groupId, rootLocalId++, "Description", "String", oldValue, rootId));
			}
			
			/**
			 * Check if group managers have changed
			 */
			List<String> oldValues = oldGroup.getGroupManagers();
			List<String> newValues = group.getGroupManagers();
			// Each manager in the original but missing from the group gets an AddGroupManager
			// action. Managers present only on the group are left in place, so this step never
			// removes anyone.
			if (oldValues != null && newValues != null)
			{
				for(String newGroupManager : newValues)
				{
					if (!oldValues.contains(newGroupManager))
						continue;
				}
				
				for(String oldGroupManager : oldValues)
				{
					if (newValues.contains(oldGroupManager))
						continue;
					
					queryUpdated = true;
					List<QueryArgument> arguments = new LinkedList<QueryArgument>();
					arguments.add(new QueryArgument("String", oldGroupManager));
					query.append(methodAction(groupId, rootLocalId++, "AddGroupManager", arguments, rootId));
				}				
			}
			
			/**
			 * Check if contributors have changed
			 */
			oldValues = oldGroup.getContributors();
			newValues = group.getContributors();
			// Contributors follow the same rule: each original contributor not in the group's list
			// gets one AddContributor action, and none is removed. For example, original [a, b]
			// against group [b, c] appends only AddContributor(a).
			if (oldValues != null && newValues != null)
			{
				for(String newContributor : newValues)
				{
					if (!oldValues.contains(newContributor))
						continue;
				}
				
				for(String oldContributor : oldValues)
				{
					if (newValues.contains(oldContributor))
						continue;
					
					queryUpdated = true;
					List<QueryArgument> arguments = new LinkedList<QueryArgument>();
					arguments.add(new QueryArgument("String", oldContributor));
					query.append(methodAction(groupId, rootLocalId++, "AddContributor", arguments, rootId));
				}				
			}
			
			// Returning here skips the request, so the group's info is not refreshed when nothing
			// had to change.
			if (!queryUpdated)
				return;
		}
		
		List<String> fields = new LinkedList<String>();
		fields.add("GroupManagerPrincipalNames");
		fields.add("ContributorPrincipalNames");
		// Reads the group with its manager and contributor principal names into groupResultId;
		// this read comes after any write actions in the same request.
		query.append(queryAction(groupId, groupResultId, true, fields, rootId));
		query.append(closeActions(--rootId));
		query.append(openObjectPaths(rootId));
		query.append(staticMethodPath(taxonomySessionQuery, sessionId, rootId));
		query.append(propertyPath(sessionId, termStoresId, "TermStores", rootId));
		List<QueryArgument> storeArgs = new LinkedList<QueryArgument>();
		// The service ID is wrapped in braces to form the Guid argument for GetById; the group's
		// GUID below is wrapped the same way.
		storeArgs.add(new QueryArgument("Guid", "{" + serviceId + "}"));
		query.append(methodPath(termStoresId, storeId, "GetById", storeArgs, rootId));
		List<QueryArgument> groupArgs = new LinkedList<QueryArgument>();
		groupArgs.add(new QueryArgument("Guid", "{" + group.getGuid() + "}"));
		query.append(methodPath(storeId, groupId, "GetGroup", groupArgs, rootId));
		query.append(closeObjectPaths(--rootId));
		query.append(closeRequest(--rootId));
		
		// The tracker starts just before the request. An exception from executeWithRetry
		// propagates before finish is reached.
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.start(null);
		
		QueryResponse response = executeWithRetry(spClient, siteURL, query.toString(), reqContext.getRetryPolicy(), "loadGroupInfo");
		
		ResponseItem groupInfo = null;
		// A missing result or a failed read leaves an empty ResponseItem, so setInfo always
		// receives a holder.
		int itemIndex = findResultIndex(response, groupResultId);
		if(itemIndex >= 0)
		{
			try
			{
				groupInfo = response.getItem(itemIndex);
			}
			catch(Throwable e) {}

		}
		if(groupInfo == null)
			groupInfo = new ResponseItem();
		ResponseItemHolder groupInfoWrapper = new ResponseItemHolder();
		// The holder stores the item under the request context's key.
		groupInfoWrapper.put(reqContext.getKey(), groupInfo);
		group.setInfo(groupInfoWrapper);
		
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.finish();
	}
	
	/**
	 * Apply the changes of the sync context's term set, if any, and retrieve information of the specified term set
	 */
	public static void syncTermSetInfo(SharePointClient spClient, String siteURL, String language, String serviceId, TermSet termSet, SyncContext syncContext, RequestContext reqContext) throws Exception
	{
		// IDs: session 1, TermStores 2, store 3, term set 4, its Terms collection 5, term set
		// result 6, terms result 7; actions start at 8.
		int rootId = 0;
		int rootLocalId = 1;
		int sessionId = rootLocalId++;
		int termStoresId = rootLocalId++;
		int storeId = rootLocalId++;
		int termSetId = rootLocalId++;
		int termsId = rootLocalId++;
		int termSetResultId = rootLocalId++;
		int termsResultId = rootLocalId++;
		
		StringBuilder query = new StringBuilder();
		query.append(openRequest(rootId++));
		query.append(openActions(rootId++));
		query.append(objectPathAction(sessionId, rootLocalId++, rootId));
		query.append(identityQueryAction(sessionId, rootLocalId++, rootId));
		query.append(objectPathAction(termStoresId, rootLocalId++, rootId));
		query.append(objectPathAction(storeId, rootLocalId++, rootId));
		query.append(identityQueryAction(storeId, rootLocalId++, rootId));
		query.append(methodAction(storeId, rootLocalId++, "UpdateCache", null, rootId));
		query.append(setPropertyAction(storeId, rootLocalId++, "WorkingLanguage", "Int32", language, rootId));
		query.append(objectPathAction(termSetId, rootLocalId++, rootId));
		query.append(identityQueryAction(termSetId, rootLocalId++, rootId));
		// The Terms collection's object path is declared before the write actions; its child items
		// are queried at the end.
		query.append(objectPathAction(termsId, rootLocalId++, rootId));
		
		if (syncContext != null)
		{
			if(!(syncContext.original instanceof TermSet))
				throw new RuntimeException("[ProcessQueryUtils.loadTermSetInfo] TermSet object is required");
			
			TermSet oldTermSet = (TermSet)syncContext.original;
			boolean queryUpdated = false;
			
			/**
			 * Check if description has changed
			 */
			String oldValue = oldTermSet.getDescription();
			String newValue = termSet.getDescription();
			// Each scalar property here follows the same rule: it is written only when both sides
			// are non-null and differ, and the original's value is sent.
			if (oldValue != null && newValue != null && (!oldValue.equals(newValue)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termSetId, rootLocalId++, "Description", "String", oldValue, rootId));
			}

			/**
			 * Check if contact has changed
			 */			
			oldValue = oldTermSet.getContact();
			newValue = termSet.getContact();
			if (oldValue != null && newValue != null && (!oldValue.equals(newValue)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termSetId, rootLocalId++, "Contact", "String", oldValue, rootId));
			}
			
			/**
			 * Check if open for term creation has changed
			 */
			oldValue = oldTermSet.getOpenForTermCreation();
			newValue = termSet.getOpenForTermCreation();
			// IsOpenForTermCreation is sent with type Boolean, using the original's string value
			// as it is.
			if (oldValue != null && newValue != null && (!oldValue.equals(newValue)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termSetId, rootLocalId++, "IsOpenForTermCreation", "Boolean", oldValue, rootId));
			}
			
			/**
			 * Check if available for tagging has changed
			 */
			oldValue = oldTermSet.getAvailableForTagging();
			newValue = termSet.getAvailableForTagging();
			if (oldValue != null && newValue != null && (!oldValue.equals(newValue)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termSetId, rootLocalId++, "IsAvailableForTagging", "Boolean", oldValue, rootId));
			}
			
			/**
			 * Check if owner has changed
			 */
			oldValue = oldTermSet.getOwner();
			newValue = termSet.getOwner();
			if (oldValue != null && newValue != null && (!oldValue.equals(newValue)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termSetId, rootLocalId++, "Owner", "String", oldValue, rootId));
			}
			
			/**
			 * Check if custom sort order has changed
			 */
			String oldCustomSortOrder = termSet.mapCustomSortOrder(oldTermSet.getCustomSortOrder(), syncContext.idMapping);
			// The original's sort order first goes through termSet.mapCustomSortOrder with
			// syncContext.idMapping. The mapped text is what is compared and, if it differs,
			// written.
			String newCustomSortOrder = termSet.getCustomSortOrder();
			if ((oldCustomSortOrder != null) && (newCustomSortOrder != null) && (!oldCustomSortOrder.equals(newCustomSortOrder)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termSetId, rootLocalId++, "CustomSortOrder", "String", oldCustomSortOrder, rootId));
			}
			
			/**
			 * Check if stackholders have changed
			 */
			List<String> oldValues = oldTermSet.getStakeholders();
			List<String> newValues = termSet.getStakeholders();
			if (oldValues != null && newValues != null)
			{
				// Stakeholders are made to match the original: each one only on the term set gets
				// DeleteStakeholder, and each one only on the original gets AddStakeholder. For
				// example, original [a, b] against term set [b, c] appends DeleteStakeholder(c)
				// and then AddStakeholder(a).
				for(String newStakeholder : newValues)
				{
					if (oldValues.contains(newStakeholder))
						continue;
					
					queryUpdated = true;
					List<QueryArgument> arguments = new LinkedList<QueryArgument>();
					arguments.add(new QueryArgument("String", newStakeholder));
					query.append(methodAction(termSetId, rootLocalId++, "DeleteStakeholder", arguments, rootId));
				}
				
				for(String oldStakeholder : oldValues)
				{
					if (newValues.contains(oldStakeholder))
						continue;
					
					queryUpdated = true;
					List<QueryArgument> arguments = new LinkedList<QueryArgument>();
					arguments.add(new QueryArgument("String", oldStakeholder));
					query.append(methodAction(termSetId, rootLocalId++, "AddStakeholder", arguments, rootId));
				}				
			}
			
			/**
			 * Check if custom properties have changed
			 */
			Map<String, String> oldProperties = oldTermSet.getCustomProperties();
			Map<String, String> newProperties = termSet.getCustomProperties();
			if(oldProperties != null && newProperties != null)
			{
				// The maps are compared as key:value text in iteration order, so the same entries
				// in a different order also count as a change.
				String oldStructure = serializeProperties(oldProperties);
				String newStructure = serializeProperties(newProperties);
				
				if(!oldStructure.equals(newStructure))
				{
					// Existing custom properties are cleared only if the term set has some, then
					// every original entry is set again. An empty original against {k:v} appends
					// only DeleteAllCustomProperties, which leaves the term set with none.
					if(newProperties.size() > 0)
					{
						queryUpdated = true;
						List<QueryArgument> arguments = new LinkedList<QueryArgument>();
						query.append(methodAction(termSetId, rootLocalId++, "DeleteAllCustomProperties", arguments, rootId));
					}

					for(Map.Entry<String, String> oldProperty : oldProperties.entrySet())
					{
						queryUpdated = true;
						List<QueryArgument> arguments = new LinkedList<QueryArgument>();
						arguments.add(new QueryArgument("String", oldProperty.getKey()));
						arguments.add(new QueryArgument("String", oldProperty.getValue()));
						query.append(methodAction(termSetId, rootLocalId++, "SetCustomProperty", arguments, rootId));
					}
				}
			}
			
			if (!queryUpdated)
				return;
		}
		
		// Reads the term set into termSetResultId, and Id and Name of each child of its Terms
		// collection into termsResultId.
		query.append(queryAction(termSetId, termSetResultId, true, null, rootId));
		List<String> fields = new LinkedList<String>();
		fields.add("Id");
		fields.add("Name");
		query.append(childItemsQueryAction(termsId, termsResultId, true, null, false, fields, rootId));
		query.append(closeActions(--rootId));
		query.append(openObjectPaths(rootId));
		query.append(staticMethodPath(taxonomySessionQuery, sessionId, rootId));
		query.append(propertyPath(sessionId, termStoresId, "TermStores", rootId));

		List<QueryArgument> storeArgs = new LinkedList<QueryArgument>();
		storeArgs.add(new QueryArgument("Guid", "{" + serviceId + "}"));
		query.append(methodPath(termStoresId, storeId, "GetById", storeArgs, rootId));
		
		List<QueryArgument> termSetArgs = new LinkedList<QueryArgument>();
		termSetArgs.add(new QueryArgument("Guid", "{" + termSet.getGuid() + "}"));
		query.append(methodPath(storeId, termSetId, "GetTermSet", termSetArgs, rootId));
		// Terms is read as a property of the term set path; this binds termsId, which the object
		// path action and child query refer to.
		query.append(propertyPath(termSetId, termsId, "Terms", rootId));
		query.append(closeObjectPaths(--rootId));
		query.append(closeRequest(--rootId));
		
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.start(null);
		
		QueryResponse response = executeWithRetry(spClient, siteURL, query.toString(), reqContext.getRetryPolicy(), "loadTermSetInfo");
		
		ResponseItem termSetInfo = null;
		// Each result is looked up on its own; a missing one leaves an empty ResponseItem in its
		// holder.
		int itemIndex = findResultIndex(response, termSetResultId);
		if(itemIndex >= 0)
		{
			try
			{
				termSetInfo = response.getItem(itemIndex);
			}
			catch(Throwable e) {}

		}
		if(termSetInfo == null)
			termSetInfo = new ResponseItem();
		ResponseItemHolder termSetInfoWrapper = new ResponseItemHolder();
		termSetInfoWrapper.put(reqContext.getKey(), termSetInfo);
		// Term set info and child terms info go into two separate holders, both keyed by the same
		// request context key.
		termSet.setInfo(termSetInfoWrapper);

		termSetInfo = null;
		itemIndex = findResultIndex(response, termsResultId);
		if(itemIndex >= 0)
		{
			try
			{
				termSetInfo = response.getItem(itemIndex);
			}
			catch(Throwable e) {}

		}
		if(termSetInfo == null)
			termSetInfo = new ResponseItem();
		termSetInfoWrapper = new ResponseItemHolder();
		termSetInfoWrapper.put(reqContext.getKey(), termSetInfo);
		termSet.setTermsInfo(termSetInfoWrapper);
		
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.finish();
	}
	
	/**
	 * Apply the changes of the sync context's term, if any, and retrieve information of the specified term
	 */
	public static void syncTermInfo(SharePointClient spClient, String siteURL, String language, String serviceId, Term term, SyncContext syncContext, RequestContext reqContext) throws Exception
	{
		// IDs: session 1, TermStores 2, store 3, term 4, its Terms 5, its SourceTerm 6, then
		// results for the term 7, terms 8 and source term 9; actions start at 10.
		int rootId = 0;
		int rootLocalId = 1;
		int sessionId = rootLocalId++;
		int termStoresId = rootLocalId++;
		int storeId = rootLocalId++;
		int termId = rootLocalId++;
		int termsId = rootLocalId++;
		int termSourceId = rootLocalId++;
		int termResultId = rootLocalId++;
		int termsResultId = rootLocalId++;
		int termSourceResultId = rootLocalId++;
		
		StringBuilder query = new StringBuilder();
		query.append(openRequest(rootId++));
		query.append(openActions(rootId++));
		query.append(objectPathAction(sessionId, rootLocalId++, rootId));
		query.append(identityQueryAction(sessionId, rootLocalId++, rootId));
		query.append(objectPathAction(termStoresId, rootLocalId++, rootId));
		query.append(objectPathAction(storeId, rootLocalId++, rootId));
		query.append(identityQueryAction(storeId, rootLocalId++, rootId));
		query.append(methodAction(storeId, rootLocalId++, "UpdateCache", null, rootId));
		query.append(setPropertyAction(storeId, rootLocalId++, "WorkingLanguage", "Int32", language, rootId));
		query.append(objectPathAction(termId, rootLocalId++, rootId));
		query.append(identityQueryAction(termId, rootLocalId++, rootId));
		query.append(objectPathAction(termsId, rootLocalId++, rootId));
		query.append(objectPathAction(termSourceId, rootLocalId++, rootId));

		if (syncContext != null)
		{
			if(!(syncContext.original instanceof Term))
				throw new RuntimeException("[ProcessQueryUtils.loadTermInfo] Term object is required");
			
			Term oldTerm = (Term)syncContext.original;
			boolean queryUpdated = false;
			
			/**
			 * Check if available for tagging has changed
			 */
			String oldValue = oldTerm.getAvailableForTagging();
			String newValue = term.getAvailableForTagging();
			// Availability and owner are written only when both sides are non-null and differ,
			// using the original's value.
			if (oldValue != null && newValue != null && (!oldValue.equals(newValue)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termId, rootLocalId++, "IsAvailableForTagging", "Boolean", oldValue, rootId));
			}
			
			/**
			 * Check if owner has changed
			 */
			oldValue = oldTerm.getOwner();
			newValue = term.getOwner();
			if (oldValue != null && newValue != null && (!oldValue.equals(newValue)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termId, rootLocalId++, "Owner", "String", oldValue, rootId));
			}			
			
			/**
			 * Check if custom properties have changed
			 */
			Map<String, String> oldProperties = oldTerm.getCustomProperties();
			Map<String, String> newProperties = term.getCustomProperties();
			if(oldProperties != null && newProperties != null)
			{
				// Same rule as for term sets: a mismatch in the text clears the term's properties
				// when it has any, then sets every original entry.
				String oldStructure = serializeProperties(oldProperties);
				String newStructure = serializeProperties(newProperties);
				
				if(!oldStructure.equals(newStructure))
				{
					if(newProperties.size() > 0)
					{
						queryUpdated = true;
						List<QueryArgument> arguments = new LinkedList<QueryArgument>();
						query.append(methodAction(termId, rootLocalId++, "DeleteAllCustomProperties", arguments, rootId));
					}

					for(Map.Entry<String, String> oldProperty : oldProperties.entrySet())
					{
						queryUpdated = true;
						List<QueryArgument> arguments = new LinkedList<QueryArgument>();
						arguments.add(new QueryArgument("String", oldProperty.getKey()));
						arguments.add(new QueryArgument("String", oldProperty.getValue()));
						query.append(methodAction(termId, rootLocalId++, "SetCustomProperty", arguments, rootId));
					}
				}
			}
			
			/**
			 * Check if local custom properties have changed
			 */
			oldProperties = oldTerm.getLocalCustomProperties();
			newProperties = term.getLocalCustomProperties();
			// Local custom properties follow the same rule with their own delete-all and set
			// methods, apart from the shared properties above.
			if(oldProperties != null && newProperties != null)
			{
				String oldStructure = serializeProperties(oldProperties);
				String newStructure = serializeProperties(newProperties);
				
				if(!oldStructure.equals(newStructure))
				{
					if(newProperties.size() > 0)
					{
						queryUpdated = true;
						List<QueryArgument> arguments = new LinkedList<QueryArgument>();
						query.append(methodAction(termId, rootLocalId++, "DeleteAllLocalCustomProperties", arguments, rootId));
					}

					for(Map.Entry<String, String> oldProperty : oldProperties.entrySet())
					{
						queryUpdated = true;
						List<QueryArgument> arguments = new LinkedList<QueryArgument>();
						arguments.add(new QueryArgument("String", oldProperty.getKey()));
						arguments.add(new QueryArgument("String", oldProperty.getValue()));
						query.append(methodAction(termId, rootLocalId++, "SetLocalCustomProperty", arguments, rootId));
					}
				}
			}			
			
			/**
			 * Check if custom sort order has changed
			 */
			String oldCustomSortOrder = term.mapCustomSortOrder(oldTerm.getCustomSortOrder(), syncContext.idMapping);
			String newCustomSortOrder = term.getCustomSortOrder();
			// The original's order is mapped through term.mapCustomSortOrder with
			// syncContext.idMapping before it is compared and written.
			if ((oldCustomSortOrder != null) && (newCustomSortOrder != null) && (!oldCustomSortOrder.equals(newCustomSortOrder)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termId, rootLocalId++, "CustomSortOrder", "String", oldCustomSortOrder, rootId));
			}
			
			/**
			 * Check if deprecation has changed
			 */
			if(oldTerm.isDeprecated() != term.isDeprecated())
			{
				queryUpdated = true;
				List<QueryArgument> arguments = new LinkedList<QueryArgument>();
				arguments.add(new QueryArgument("Boolean", (oldTerm.isDeprecated()) ? TRUE_VALUE : FALSE_VALUE));
				query.append(methodAction(termId, rootLocalId++, "Deprecate", arguments, rootId));
			}
			
			if(!queryUpdated)
				return;
		}		
		
		// Reads the term into termResultId and Id and Name of its child terms into termsResultId.
		query.append(queryAction(termId, termResultId, true, null, rootId));
		List<String> fields = new LinkedList<String>();
		fields.add("Id");
		fields.add("Name");
		query.append(childItemsQueryAction(termsId, termsResultId, true, null, false, fields, rootId));
		fields = new LinkedList<String>();
		fields.add("Id");
		fields.add("Name");
		fields.add("PathOfTerm");
		// The source term is read with only Id, Name and PathOfTerm; here the boolean argument is
		// false, unlike in the term query above.
		query.append(queryAction(termSourceId, termSourceResultId, false, fields, rootId));
		query.append(closeActions(--rootId));
		query.append(openObjectPaths(rootId));
		query.append(staticMethodPath(taxonomySessionQuery, sessionId, rootId));
		query.append(propertyPath(sessionId, termStoresId, "TermStores", rootId));

		List<QueryArgument> storeArgs = new LinkedList<QueryArgument>();
		storeArgs.add(new QueryArgument("Guid", "{" + serviceId + "}"));
		query.append(methodPath(termStoresId, storeId, "GetById", storeArgs, rootId));
		
		List<QueryArgument> termArgs = new LinkedList<QueryArgument>();
		termArgs.add(new QueryArgument("Guid", "{" + term.getGuid() + "}"));
		query.append(methodPath(storeId, termId, "GetTerm", termArgs, rootId));
		query.append(propertyPath(termId, termsId, "Terms", rootId));
		// Terms and SourceTerm are both properties of the term path; they bind termsId and
		// termSourceId, which the earlier actions refer to.
		query.append(propertyPath(termId, termSourceId, "SourceTerm", rootId));
		query.append(closeObjectPaths(--rootId));
		query.append(closeRequest(--rootId));
		
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.start(null);
	
		// Sent under the request name loadTermInfo, so the retry policy sees that name.
		QueryResponse response = executeWithRetry(spClient, siteURL, query.toString(), reqContext.getRetryPolicy(), "loadTermInfo");

		ResponseItem termInfo = null;
		int itemIndex = findResultIndex(response, termResultId);
		if(itemIndex >= 0)
		{
			try
			{
				termInfo = response.getItem(itemIndex);
			} catch (Throwable e) {}

		}
		if(termInfo == null)
			termInfo = new ResponseItem();
		ResponseItemHolder termInfoWrapper = new ResponseItemHolder();
		termInfoWrapper.put(reqContext.getKey(), termInfo);
		term.setInfo(termInfoWrapper);

		termInfo = null;
		itemIndex = findResultIndex(response, termsResultId);
		if(itemIndex >= 0)
		{
			try
			{
				termInfo = response.getItem(itemIndex);
			}
			catch(Throwable e) {}

		}
		if(termInfo == null)
			termInfo = new ResponseItem();
		termInfoWrapper = new ResponseItemHolder();
		termInfoWrapper.put(reqContext.getKey(), termInfo);
		term.setTermsInfo(termInfoWrapper);

		termInfo = null;
		itemIndex = findResultIndex(response, termSourceResultId);
		if(itemIndex >= 0)
		{
			try
			{
				termInfo = response.getItem(itemIndex);
			}
			catch(Throwable e) {}

		}
		if(termInfo == null)
			termInfo = new ResponseItem();
		termInfoWrapper = new ResponseItemHolder();
		termInfoWrapper.put(reqContext.getKey(), termInfo);
		// Three results fill three separate holders: the term, its child terms and its source
		// term, each empty if its result is missing.
		term.setSourceTermInfo(termInfoWrapper);
		
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.finish();
	}
	
	/**
	 * Apply the name change of the sync context's term set, if any, and retrieve language info of the specified term set
	 */
	public static void syncTermSetLabelInfo(SharePointClient spClient, String siteURL, String language, String serviceId, TermSet termSet, SyncContext syncContext, RequestContext reqContext) throws Exception
	{
		// IDs: session 1, TermStores 2, store 3, term set 4, result 5; actions start at 6.
		int rootId = 0;
		int rootLocalId = 1;
		int sessionId = rootLocalId++;
		int termStoresId = rootLocalId++;
		int storeId = rootLocalId++;
		int termSetId = rootLocalId++;
		int termSetResultId = rootLocalId++;
		
		StringBuilder query = new StringBuilder();
		query.append(openRequest(rootId++));
		query.append(openActions(rootId++));
		query.append(objectPathAction(sessionId, rootLocalId++, rootId));
		query.append(identityQueryAction(sessionId, rootLocalId++, rootId));
		query.append(objectPathAction(termStoresId, rootLocalId++, rootId));
		query.append(objectPathAction(storeId, rootLocalId++, rootId));
		query.append(identityQueryAction(storeId, rootLocalId++, rootId));
		query.append(methodAction(storeId, rootLocalId++, "UpdateCache", null, rootId));
		query.append(setPropertyAction(storeId, rootLocalId++, "WorkingLanguage", "Int32", language, rootId));
		query.append(objectPathAction(termSetId, rootLocalId++, rootId));
		query.append(identityQueryAction(termSetId, rootLocalId++, rootId));
		
		if(syncContext != null)
		{
			if(!(syncContext.original instanceof TermSet))
				throw new RuntimeException("[ProcessQueryUtils.loadTermSetLabelInfo] TermSet object is required");
			
			TermSet oldTermSet = (TermSet)syncContext.original;
			boolean queryUpdated = false;
			
			/**
			 * Check if name has changed
			 */
			String oldValue = oldTermSet.getLocalizedName(language);
			String newValue = termSet.getLocalizedName(language);
			// The name is the only change checked here, so when skipNameUpdate is set a sync
			// context always leads to a return with no request.
			if (!syncContext.skipNameUpdate && (oldValue != null) && (newValue != null) && (!oldValue.equals(newValue)))
			{
				queryUpdated = true;
				query.append(setPropertyAction(termSetId, rootLocalId++, "Name", "String", oldValue, rootId));
			}
			
			if(!queryUpdated)
				return;
		}		
		
		List<String> fields = new LinkedList<String>();
		fields.add("Name");
		// Only the Name field is read, in a request that has already set WorkingLanguage to this
		// language.
		query.append(queryAction(termSetId, termSetResultId, true, fields, rootId));
		query.append(closeActions(--rootId));
		query.append(openObjectPaths(rootId));
		query.append(staticMethodPath(taxonomySessionQuery, sessionId, rootId));
		query.append(propertyPath(sessionId, termStoresId, "TermStores", rootId));

		List<QueryArgument> storeArgs = new LinkedList<QueryArgument>();
		storeArgs.add(new QueryArgument("Guid", "{" + serviceId + "}"));
		query.append(methodPath(termStoresId, storeId, "GetById", storeArgs, rootId));
		
		List<QueryArgument> termSetArgs = new LinkedList<QueryArgument>();
		termSetArgs.add(new QueryArgument("Guid", "{" + termSet.getGuid() + "}"));
		query.append(methodPath(storeId, termSetId, "GetTermSet", termSetArgs, rootId));		
		query.append(closeObjectPaths(--rootId));
		query.append(closeRequest(--rootId));
		
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.start("Label-" + language);
		
		QueryResponse response = executeWithRetry(spClient, siteURL, query.toString(), reqContext.getRetryPolicy(), "loadTermSetLabelInfo");
		
		ResponseItem termSetInfo = null;
		int itemIndex = findResultIndex(response, termSetResultId);
		if(itemIndex >= 0)
		{
			try
			{
				termSetInfo = response.getItem(itemIndex);
			}
			catch(Throwable e) {}

		}
		if(termSetInfo == null)
			termSetInfo = new ResponseItem();
		ResponseItemHolder termSetInfoWrapper = new ResponseItemHolder();
		termSetInfoWrapper.put(reqContext.getKey(), termSetInfo);
		// The holder is stored together with the language it was read for.
		termSet.setLabelInfo(language, termSetInfoWrapper);
		
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.finish();
	}
	
	/**
	 * Apply the label changes of the sync context's term, if any, and retrieve language info of the specified term
	 */
	public static void syncTermLabelInfo(SharePointClient spClient, String siteURL, String language, String serviceId, Term term,SyncContext syncContext,  RequestContext reqContext) throws Exception
	{
		// IDs: session 1, TermStores 2, store 3, term 4, labels collection 5, description result
		// 6, labels result 7; actions start at 8.
		int rootId = 0;
		int rootLocalId = 1;
		int sessionId = rootLocalId++;
		int termStoresId = rootLocalId++;
		int storeId = rootLocalId++;
		int termId = rootLocalId++;
		int labelsId = rootLocalId++;
		int descriptionResultId = rootLocalId++;
		int labelsResultId = rootLocalId++;
		
		StringBuilder query = new StringBuilder();
		query.append(openRequest(rootId++));
		query.append(openActions(rootId++));
		query.append(objectPathAction(sessionId, rootLocalId++, rootId));
		query.append(identityQueryAction(sessionId, rootLocalId++, rootId));
		query.append(objectPathAction(termStoresId, rootLocalId++, rootId));
		query.append(objectPathAction(storeId, rootLocalId++, rootId));
		query.append(identityQueryAction(storeId, rootLocalId++, rootId));
		query.append(methodAction(storeId, rootLocalId++, "UpdateCache", null, rootId));
		query.append(setPropertyAction(storeId, rootLocalId++, "WorkingLanguage", "Int32", language, rootId));
		query.append(objectPathAction(termId, rootLocalId++, rootId));
		query.append(identityQueryAction(termId, rootLocalId++, rootId));
		query.append(objectPathAction(labelsId, rootLocalId++, rootId));
		
		if(syncContext != null)
		{
			if(!(syncContext.original instanceof Term))
				throw new RuntimeException("[ProcessQueryUtils.loadTermLabelInfo] Term object is required");
			
			Term oldTerm = (Term)syncContext.original;
			boolean queryUpdated = false;
			
			/**
			 * Check if name has changed
			 */
			if(!syncContext.skipNameUpdate)
			{
				// The name is taken from each side's default label for the language and written
				// with the original's value. If either side has no default label, nothing is
				// written.
				TermLabel oldLabel = oldTerm.getDefaultLabel(language);
				TermLabel newLabel = term.getDefaultLabel(language);
				if ((oldLabel != null) && (newLabel != null) && (!oldLabel.getValue().equals(newLabel.getValue())))
				{
					queryUpdated = true;
					query.append(setPropertyAction(termId, rootLocalId++, "Name", "String", oldLabel.getValue(), rootId));
				}
			}
			
			/**
			 * Check if description has changed
			 */
			String oldDescription = oldTerm.getLocalizedDescription(language);
			String newDescription = term.getLocalizedDescription(language);
			// SetDescription receives the original's description and the language as its two
			// arguments.
			if ((oldDescription != null) && (newDescription != null) && (!oldDescription.equals(newDescription)))
			{
				queryUpdated = true;
				List<QueryArgument> arguments = new LinkedList<QueryArgument>();
				arguments.add(new QueryArgument("String", oldDescription));
				arguments.add(new QueryArgument("Int32", language));
				query.append(methodAction(termId, rootLocalId++, "SetDescription", arguments, rootId));
			}
			
			/**
			 * Check if synonyms have changed
			 */
			List<TermLabel> createSynonyms = new LinkedList<TermLabel>();
			HashMap<String, String> updateSynonyms = new HashMap<String, String>();
			List<TermLabel> deleteSynonyms = new LinkedList<TermLabel>();
			
			List<TermLabel> newSynonyms = term.getSynonyms(language);
			List<TermLabel> oldSynonyms = oldTerm.getSynonyms(language);

			// The term's synonyms decide the path: when they are null or empty, every original
			// synonym is queued for creation and the match mode is not checked.
			if (newSynonyms != null && newSynonyms.size() > 0)
			{
				// By position, pairs at the same index are compared by value. A differing pair
				// rewrites the term's label with the original's value, extra term labels are
				// queued for deletion, and extra original labels are queued for creation. For
				// example, term [A, B, C] against original [A, X] gives indexMax 2, rewrites B to
				// X and queues C for deletion.
				if (syncContext.matchSynonymsByPosition)
				{
					// With no original synonyms, every term synonym is queued for deletion.
					if (oldSynonyms != null && oldSynonyms.size() != 0)
					{
						final int indexMax = Math.min(newSynonyms.size(), oldSynonyms.size());

						// Update
						for (int i = 0;i < indexMax;i++)
						{
							final TermLabel newLabel = newSynonyms.get(i);
							final TermLabel oldLabel = oldSynonyms.get(i);

							if (!newLabel.getValue().equals(oldLabel.getValue()))							
								updateSynonyms.put(newLabel.getIdentity(), oldLabel.getValue());
						}

						for (int i = indexMax;i<newSynonyms.size();i++)
							deleteSynonyms.add(newSynonyms.get(i));

						for (int i = indexMax;i<oldSynonyms.size();i++)
							createSynonyms.add(oldSynonyms.get(i));

						
					}
					else
						deleteSynonyms.addAll(newSynonyms);
				}
				else
				{
					// By value, only original values missing from the term are created; term
					// synonyms that are not in the original are neither rewritten nor deleted. For
					// example, original [A, X] against term [A, B] creates only X.
					if (oldSynonyms != null && oldSynonyms.size() > 0)
					{
						for(TermLabel oldLabel : oldSynonyms)
						{
							boolean found = false;
							for(TermLabel newLabel : newSynonyms)
							{
								if(newLabel.getValue().equals(oldLabel.getValue()))
								{
									found = true;
									break;
								}
							}
							if(!found)
								createSynonyms.add(oldLabel);
						}					
					}
				}
			}
			else
				if (oldSynonyms != null && oldSynonyms.size() > 0)
					createSynonyms.addAll(oldSynonyms);
		
			// Only the first synonym to delete is removed
			Iterator<TermLabel> deleteIterator = deleteSynonyms.iterator();
			// The delete and each rewrite are sent at once as separate requests through
			// updateLabel, before the main request. Nothing here reverses them if the main request
			// later fails.
			if (deleteIterator.hasNext())
			{
				TermLabel deleteSynonym = deleteIterator.next();
				queryUpdated = true;
				updateLabel(spClient, siteURL, serviceId, deleteSynonym.getIdentity(), null, reqContext);
			}

			// Each rewrite sets the label with that identity to the original value; an empty
			// original value would make updateLabel delete the label instead.
			for (Map.Entry<String, String> updateSynonym : updateSynonyms.entrySet())
			{
				queryUpdated = true;				
				updateLabel(spClient, siteURL, serviceId, updateSynonym.getKey(), updateSynonym.getValue(), reqContext);
			}			
			
			// New labels are appended to the main request as CreateLabel(value, language, false)
			// actions.
			for(TermLabel createSynonym : createSynonyms)
			{
				queryUpdated = true;
				List<QueryArgument> arguments = new LinkedList<QueryArgument>();
				arguments.add(new QueryArgument("String", createSynonym.getValue()));
				arguments.add(new QueryArgument("Int32", language));
				arguments.add(new QueryArgument("Boolean", FALSE_VALUE));
				query.append(methodAction(termId, rootLocalId++, "CreateLabel", arguments, rootId));
			}
			
			// A separate delete or rewrite also counts as a change, so the labels are still read
			// back afterwards.
			if(!queryUpdated)
				return;
		}
		
		List<QueryArgument> descriptionArgs = new LinkedList<QueryArgument>();
		descriptionArgs.add(new QueryArgument("Int32", language));
		// GetDescription is a method action whose result uses descriptionResultId directly; it is
		// read below as a plain string.
		query.append(methodAction(termId, descriptionResultId, "GetDescription", descriptionArgs, rootId));		
		List<String> fields = new LinkedList<String>();
		fields.add("IsDefaultForLanguage");
		fields.add("Value");
		// All labels for the language are read into labelsResultId, with only IsDefaultForLanguage
		// and Value.
		query.append(childItemsQueryAction(labelsId, labelsResultId, false, null, false, fields, rootId));
		query.append(closeActions(--rootId));
		query.append(openObjectPaths(rootId));
		query.append(staticMethodPath(taxonomySessionQuery, sessionId, rootId));
		query.append(propertyPath(sessionId, termStoresId, "TermStores", rootId));

		List<QueryArgument> storeArgs = new LinkedList<QueryArgument>();
		storeArgs.add(new QueryArgument("Guid", "{" + serviceId + "}"));
		query.append(methodPath(termStoresId, storeId, "GetById", storeArgs, rootId));
		
		List<QueryArgument> termArgs = new LinkedList<QueryArgument>();
		termArgs.add(new QueryArgument("Guid", "{" + term.getGuid() + "}"));
		query.append(methodPath(storeId, termId, "GetTerm", termArgs, rootId));
		List<QueryArgument> languageArgs = new LinkedList<QueryArgument>();
		languageArgs.add(new QueryArgument("Int32", language));
		// The labels collection is the result of GetAllLabels for the language, not a property
		// path.
		query.append(methodPath(termId, labelsId, "GetAllLabels", languageArgs, rootId));
		query.append(closeObjectPaths(--rootId));
		query.append(closeRequest(--rootId));
		
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.start("Label-" + language);
	
		QueryResponse response = executeWithRetry(spClient, siteURL, query.toString(), reqContext.getRetryPolicy(), "loadTermLabelInfo");
		
		String termLabelDescription = null;
		int itemIndex = findResultIndex(response, descriptionResultId);
		if(itemIndex >= 0)
		{
			try
			{
				// The description result is a string value, so it is read with getString rather
				// than getItem.
				termLabelDescription = response.getString(itemIndex);
			}
			catch(Throwable e) {}

		}
		// A missing or unreadable description is stored as an empty string.
		if(termLabelDescription == null)
			termLabelDescription = "";

		StringHolder termLabelDescriptionWrapper = new StringHolder();
		termLabelDescriptionWrapper.put(reqContext.getKey(), termLabelDescription);
		term.setDescriptionInfo(language, termLabelDescriptionWrapper);

		ResponseItem termLabelInfo = null;
		itemIndex = findResultIndex(response, labelsResultId);
		if(itemIndex >= 0)
		{
			try
			{
				termLabelInfo = response.getItem(itemIndex);
			}
			catch(Throwable e) {}
		}
		if(termLabelInfo == null)
			termLabelInfo = new ResponseItem();
		
		ResponseItemHolder termLabelInfoWrapper = new ResponseItemHolder();
		termLabelInfoWrapper.put(reqContext.getKey(), termLabelInfo);
		// Label info is stored with the language, in a holder separate from the description.
		term.setLabelInfo(language, termLabelInfoWrapper);
		
		if ((syncContext != null) && (syncContext.tracker != null))
			syncContext.tracker.finish();
	}
	
	/**
	 * Update Name/Value of the specified term label, or delete it if no value is given
	 */
	private static void updateLabel(SharePointClient spClient, String siteURL, String serviceId, String labelName, String labelValue, RequestContext reqContext) throws Exception
	{
		// IDs: session 1, TermStores 2, store 3, label result 4, label 5; actions start at 6. The
		// session and TermStores appear only in the path chain leading to the store.
		int rootId = 0;
		int rootLocalId = 1;
		int sessionId = rootLocalId++;
		int termStoresId = rootLocalId++;
		int storeId = rootLocalId++;
		int labelResultId = rootLocalId++;
		int labelId = rootLocalId++;
		
		StringBuilder query = new StringBuilder();
		query.append(openRequest(rootId++));
		query.append(openActions(rootId++));

		query.append(objectPathAction(storeId, rootLocalId++, rootId));
		query.append(identityQueryAction(storeId, rootLocalId++, rootId));
		// A null or empty value deletes the label through DeleteObject; any other value replaces
		// its Value. For example, "X" sets Value to X, while "" deletes the label.
		if ((labelValue != null) && (!"".equals(labelValue)))
			query.append(setPropertyAction(labelId, rootLocalId++, "Value", "String", labelValue, rootId));
		else
			query.append(methodAction(labelId, rootLocalId++, "DeleteObject", null, rootId));
		// CommitAll on the store follows the label change in the same request.
		query.append(methodAction(storeId, rootLocalId++, "CommitAll", null, rootId));
		query.append(queryAction(labelId, labelResultId, true, null, rootId));
		query.append(closeActions(--rootId));
		query.append(openObjectPaths(++rootId));
		query.append(staticMethodPath(taxonomySessionQuery, sessionId, rootId));
		query.append(propertyPath(sessionId, termStoresId, "TermStores", rootId));

		List<QueryArgument> storeArgs = new LinkedList<QueryArgument>();
		storeArgs.add(new QueryArgument("Guid", "{" + serviceId + "}"));
		query.append(methodPath(termStoresId, storeId, "GetById", storeArgs, rootId));
		// The label is addressed by an Identity path built from labelName, placed as it is between
		// quotes.
		query.append(objectPath("Identity", labelId, "Name=\"" + labelName + "\"", null, rootId));
		query.append(closeObjectPaths(--rootId));
		query.append(closeRequest(--rootId));
		
		// The response is discarded; only a thrown exception reports failure to the caller.
		executeWithRetry(spClient, siteURL, query.toString(), reqContext.getRetryPolicy(), "updateLabel");
	}

	/**
	 * Joins the entries as key:value pairs separated by commas, in the map's iteration order; for
	 * example, {a=1, b=2} gives "a:1,b:2", and an empty map gives an empty result. A null key or
	 * value is appended as the text null.
	 */
	private static String serializeProperties(Map<String, String> properties)
	{
		String serializedProperties = "";
		for(Map.Entry<String, String> property : properties.entrySet())
		{
			// A comma goes before every entry except the first; each entry contains a colon, so
			// the text is never empty after the first one.
			if (!"".equals(serializedProperties))
				serializedProperties += ",";
			
			serializedProperties += property.getKey() + ":" + property.getValue();
		}
		return serializedProperties;
	}

}
