/*
 * Turns Graph operations into relative URLs and maps the JSON answers onto resource classes with
 * one shared ObjectMapper, or onto org.json objects. Every text request funnels through send;
 * read, get, json and listAll build on it. Methods that declare no checked exception rewrap into
 * CloudRuntimeException. Paged calls add a $skiptoken through page, and the pager classes call
 * back into these methods, optionally through the cache runner. Hosted-content bytes take a
 * separate streaming path, content, that leaves the body open for the caller.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.alrero.cbs.CloudClient;
import com.alrero.cbs.ServiceRequestException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudRuntimeException;
import com.ixdaria.afc.cloud.microsoft.graph.resource.*;
import com.ixdaria.afc.cloud.office365.TenantInfo;
import com.ixdaria.afc.cloud.restclient.Constant.RestRequest;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.RestResponse;
import com.ixdaria.afc.cloud.restclient.entity.graphapi.SiteCollectionEntity;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft Graph calls for Microsoft 365 backup (tenant, users, groups, teams, channels, chats,
 * messages, hosted contents, sites, drives, app registration, Teams migration). The HTTP side and the
 * token are those of com.alrero.cbs.CloudClient, so the Graph URL is the destination's service URL
 * setting. A non-2xx answer becomes a RestClientException whose cause is the ServiceRequestException
 * with the status; calls made through cache (a GraphTaskRunner) are retried when Graph throttles.
 */
public class GraphService
{
	/**
	 * Shared by all requests. Unknown JSON fields are ignored when reading, and null fields are
	 * left out of request bodies.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	/**
	 * Sends every request. Relative paths such as /users are handed to it as built, and its
	 * service URL is also written into odata.bind links.
	 */
	final CloudClient client;
	/** Runs the iterators' page requests with throttling retries; null = direct calls. */
	GraphTaskRunner cache;

	public GraphService(CloudClient client)
	{
		// One try means no task runner, so the pagers call the service directly.
		this(client, 1);
	}

	public GraphService(CloudClient client, int maxTries)
	{
		this.client = client;
		// Only maxTries above 1 creates a runner; 0, 1 or a negative value leaves cache null.
		this.cache = maxTries > 1 ? new GraphTaskRunner(maxTries) : null;
	}

	// ------------------------------------------------------------------ HTTP

	static String enc(String s)
	{
		// URLEncoder does form encoding and turns spaces into '+'. Replacing '+' with %20 makes
		// the result fit path segments and query values. A literal '+' in the input was already
		// encoded as %2B, so it is untouched. Example: "a b" becomes "a%20b".
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String page(String url, String sSkipToken)
	{
		// A null or empty token leaves url unchanged, which means the first page.
		if (sSkipToken == null || sSkipToken.isEmpty()) {
			return url;
		}
		// Uses '&' when url already has a query. Example: page("/groups?$filter=x", "t") gives
		// "/groups?$filter=x&$skiptoken=t".
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "$skiptoken=" + enc(sSkipToken);
	}

	HttpResponse<String> send(String method, String url, Object body) throws RestClientException
	{
		String sBody;
		try {
			// A null body sends no body and a String goes as is. A JSONObject goes through
			// toString, and anything else is written as JSON by MAPPER.
			sBody = body == null ? null : body instanceof String ? (String) body : body instanceof JSONObject ? body.toString() : MAPPER.writeValueAsString(body);
		} catch (IOException e) {
			throw new RestClientException("[GraphService] Cannot write the request body. " + e.getMessage(), e);
		}
		HttpResponse<String> r;
		try {
			r = client.request(method, url, sBody);
		} catch (ServiceRequestException e) {
			// Transport failures keep the method and URL in the message and the original exception
			// as the cause.
			throw new RestClientException("[GraphService] " + method + " " + url + " failed. " + e.getMessage(), e);
		} catch (IOException e) {
			throw new RestClientException("[GraphService] " + method + " " + url + " failed. " + e.getMessage(), e);
		}
		// Any status outside 200 to 299 fails; integer division maps 204 to 2 and 404 to 4.
		if (r.statusCode() / 100 != 2) {
			String code = null, msg = r.body();
			// A JSON error body with an error object supplies the code and message. Any other body
			// is used whole as the message.
			if (msg != null && msg.startsWith("{")) {
				JSONObject err = new JSONObject(msg).optJSONObject("error");
				if (err != null) {
					code = err.optString("code", null);
					msg = err.optString("message", "");
				}
			}
			// Example: status 429 with code c and message m gives "HTTP 429 c: m". The status
			// travels in the cause, so callers can read it from there.
			ServiceRequestException se = new ServiceRequestException(r.statusCode(), code, "HTTP " + r.statusCode() + (code != null ? " " + code : "") + ": " + msg);
			throw new RestClientException("[GraphService] " + method + " " + url + " failed. " + se.getMessage(), se);
		}
		return r;
	}

	<T> T read(String method, String url, Object body, Class<T> type) throws RestClientException
	{
		// An empty answer, such as one with status 204, gives null instead of a parse error.
		String s = send(method, url, body).body();
		if (s == null || s.isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(s, type);
		} catch (IOException e) {
			throw new RestClientException("[GraphService] Unexpected answer from " + url + ". " + e.getMessage(), e);
		}
	}

	<T> T get(String url, Class<T> type) throws RestClientException
	{
		return read("GET", url, null, type);
	}

	/** For the calls that declare no checked exception. */
	<T> T getUnchecked(String url, Class<T> type)
	{
		try {
			return get(url, type);
		} catch (RestClientException e) {
			// The message, with method and URL, is kept, and the checked exception stays the
			// cause.
			throw new CloudRuntimeException(e.getMessage(), e);
		}
	}

	JSONObject json(String method, String url, Object body) throws RestClientException
	{
		String s = send(method, url, body).body();
		// An empty answer becomes an empty JSONObject, so opt lookups return their defaults.
		return s == null || s.isEmpty() ? new JSONObject() : new JSONObject(s);
	}

	/** Every item of a Graph collection, page by page from url until a page without nextLink. */
	<T> List<T> listAll(String url, Class<T> type) throws IOException
	{
		List<T> all = new ArrayList<T>();
		while (url != null) {
			// Reads each page as ListResourceResponse of type. The parametric type is built
			// because the generic argument is not available at runtime.
			ListResourceResponse<T> p = MAPPER.readValue(send("GET", url, null).body(),
				MAPPER.getTypeFactory().constructParametricType(ListResourceResponse.class, type));
			// A page without a value list adds nothing, but its nextLink is still followed.
			if (p.getValue() != null) {
				all.addAll(p.getValue());
			}
			// The nextLink is sent as given, and a null link ends the loop. Every item of every
			// page is held in memory at once.
			url = p.getNextLink();
		}
		return all;
	}

	// ------------------------------------------------------------------ tenant, users

	public String fetchTenantIdFromOrganization() throws RestClientException
	{
		// Only the first organization is used. A missing or empty value array gives null, as does
		// an entry without an id.
		JSONArray orgs = json("GET", "/organization?$select=id", null).optJSONArray("value");
		return orgs == null || orgs.isEmpty() ? null : orgs.getJSONObject(0).optString("id", null);
	}

	/** The tenant (directory) id of the signed-in account. */
	public String getTenantId() throws RestClientException
	{
		return fetchTenantIdFromOrganization();
	}

	/** The organization's id (in Graph the organization is the tenant). */
	public String getOrganizationId() throws RestClientException
	{
		return fetchTenantIdFromOrganization();
	}

	/** The site collections of the tenant (every page). */
	public List<Site> listSiteCollections() throws RestClientException
	{
		try {
			// listAll follows nextLink to the last page, so the whole site list comes back in one
			// List.
			return listAll("/sites?search=" + enc("*"), Site.class);
		} catch (IOException e) {
			throw new RestClientException("[GraphService.listSiteCollections] " + e.getMessage(), e);
		}
	}

	public User fetchMe()
	{
		return getUnchecked("/me", User.class);
	}

	public TenantInfo fetchTenantInfoFromSharePoint()
	{
		try {
			// Only webUrl and siteCollection are selected.
			JSONObject root = json("GET", "/sites/root?$select=webUrl,siteCollection", null);
			JSONObject sc = root.optJSONObject("siteCollection");
			String host = sc != null ? sc.optString("hostname", null) : null;
			String url = root.optString("webUrl", null);
			// Falls back to the host part of webUrl when siteCollection has no hostname.
			if (host == null && url != null) {
				host = URI.create(url).getHost();
			}
			// A second request reads the tenant id, and its failure is rewrapped the same way.
			return new TenantInfo(fetchTenantIdFromOrganization(), host, url);
		} catch (RestClientException e) {
			throw new CloudRuntimeException(e.getMessage(), e);
		}
	}

	public ListUsersResponse fetchNextPageOfUsers(String sSkipToken) throws RestClientException
	{
		// A null or empty token reads the first page of /users.
		return get(page("/users", sSkipToken), ListUsersResponse.class);
	}

	public ListUsersResponse listNextPageOfUsers(String sNextLink) throws RestClientException
	{
		// sNextLink is used unchanged as the request URL.
		return get(sNextLink, ListUsersResponse.class);
	}

	public ListUsersResponse listGroupOwnersPage(String sGroupId) throws RestClientException
	{
		// Only the first page of owners is returned; no skip token or nextLink is followed. The
		// two methods below work the same way.
		return get("/groups/" + enc(sGroupId) + "/owners", ListUsersResponse.class);
	}

	public ListUsersResponse listGroupMembersPage(String sGroupId) throws RestClientException
	{
		return get("/groups/" + enc(sGroupId) + "/members", ListUsersResponse.class);
	}

	public ListUsersResponse listGroupTransitiveMembersPage(String sGroupId) throws RestClientException
	{
		return get("/groups/" + enc(sGroupId) + "/transitiveMembers", ListUsersResponse.class);
	}

	/**
	 * Null items gives an empty string. Elements are joined by toString, so a null element appears
	 * as "null". Example: [a, b] with " and " gives "a and b".
	 */
	public String join(List items, String delimiter)
	{
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (Object o : items) {
				if (sb.length() > 0) {
					sb.append(delimiter);
				}
				sb.append(o);
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ groups, teams, channels

	public ListGroupsResponse listUnifiedGroups(String sSkipToken)
	{
		// The OData filter is encoded as one query value, and page then appends the skip token
		// with '&'.
		return getUnchecked(page("/groups?$filter=" + enc("groupTypes/any(c:c eq 'Unified')"), sSkipToken), ListGroupsResponse.class);
	}

	/** The tenant's Microsoft 365 groups, page by page as they are read. */
	public Iterator<Group> iterateUnifiedGroups()
	{
		// The constructor only stores this service; requests are made as the iterator asks for
		// pages.
		return new GraphService$UnifiedGroupPager(this);
	}

	public ListGroupsResponse listGroupsWithTransitiveMembers(String sSkipToken)
	{
		// $expand=transitiveMembers embeds each group's nested membership in the page itself.
		return getUnchecked(page("/groups?$expand=transitiveMembers", sSkipToken), ListGroupsResponse.class);
	}

	public ListGroupsResponse listTeams(String sSkipToken)
	{
		return getUnchecked(page("/groups?$filter=" + enc("resourceProvisioningOptions/Any(x:x eq 'Team')"), sSkipToken), ListGroupsResponse.class);
	}

	public ListChannelsResponse listChannels(String sGroupId, String sSkipToken) throws RestClientException
	{
		return get(page("/teams/" + enc(sGroupId) + "/channels", sSkipToken), ListChannelsResponse.class);
	}

	public ListChannelsResponse listPrivateChannels(String sGroupId, String sSkipToken) throws RestClientException
	{
		// Both the filter and the skip token go in the query, so page joins them with '&'.
		return get(page("/teams/" + enc(sGroupId) + "/channels?$filter=" + enc("membershipType eq 'private'"), sSkipToken), ListChannelsResponse.class);
	}

	/** The files folder (a drive item) of a team channel. */
	public DriveItem fetchChannelFilesFolder(String sTeamId, String sChannelId)
	{
		return getUnchecked("/teams/" + enc(sTeamId) + "/channels/" + enc(sChannelId) + "/filesFolder", DriveItem.class);
	}

	/** Id of the document library list behind a group's site collection (or a user's personal site when no group is given). */
	public String fetchSiteCollectionListId(String sGroupId, String sUserId)
	{
		// A non-empty group id selects the group's drive, otherwise the user's. sUserId must then
		// be non-null, since URLEncoder.encode rejects null.
		String owner = sGroupId != null && !sGroupId.isEmpty() ? "/groups/" + enc(sGroupId) : "/users/" + enc(sUserId);
		try {
			// Only the list id is selected; an answer without one gives null.
			return json("GET", owner + "/drive/list?$select=id", null).optString("id", null);
		} catch (RestClientException e) {
			throw new CloudRuntimeException(e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------ chats and messages

	public ListChatsResponse fetchNextPageOfChats(String sUserId) throws RestClientException
	{
		// Reads the first page of up to 50 chats; the empty token adds no $skiptoken.
		return listChats(sUserId, 50, "");
	}

	ListChatsResponse listChats(String sUserId, int iTop, String sSkipToken) throws RestClientException
	{
		// $expand=members returns each chat with its members, and $top caps the page size at iTop.
		return get(page("/users/" + enc(sUserId) + "/chats?$expand=members&$top=" + iTop, sSkipToken), ListChatsResponse.class);
	}

	public ListChatsResponse listNextPageOfChats(String sNextLink) throws RestClientException
	{
		return get(sNextLink, ListChatsResponse.class);
	}

	public ListAadUserConversationMembersResponse listChatMembers(String sChatId, String sSkipToken) throws RestClientException
	{
		return get(page("/chats/" + enc(sChatId) + "/members", sSkipToken), ListAadUserConversationMembersResponse.class);
	}

	public ListChatMessagesResponse listChatMessages(String sChatId, String sSkipToken) throws RestClientException
	{
		return get(page("/chats/" + enc(sChatId) + "/messages", sSkipToken), ListChatMessagesResponse.class);
	}

	/** Channel messages through the delta query: a delta token continues the last round, a skip token the current one. */
	public ListChatMessagesResponse listChannelMessages(String sGroupId, String sChannelId, String sDeltaToken, String sSkipToken) throws RestClientException
	{
		String url = "/teams/" + enc(sGroupId) + "/channels/" + enc(sChannelId) + "/messages/delta";
		// The skip token takes precedence: when it is set, the delta token is ignored. With
		// neither token, the delta query starts from scratch.
		if (sSkipToken == null || sSkipToken.isEmpty()) {
			if (sDeltaToken != null && !sDeltaToken.isEmpty()) {
				url += "?$deltatoken=" + enc(sDeltaToken);
			}
			return get(url, ListChatMessagesResponse.class);
		}
		return get(page(url, sSkipToken), ListChatMessagesResponse.class);
	}

	public ListChatMessageHostedContentsResponse listChatMessageHostedContents(String sChatId, String sMessageId) throws RestClientException
	{
		return get("/chats/" + enc(sChatId) + "/messages/" + enc(sMessageId) + "/hostedContents", ListChatMessageHostedContentsResponse.class);
	}

	ListChatMessageHostedContentsResponse listReplyContents(String sGroupId, String sChannelId, String sMessageId, String sReplyId) throws RestClientException
	{
		return get("/teams/" + enc(sGroupId) + "/channels/" + enc(sChannelId) + "/messages/" + enc(sMessageId) + "/replies/" + enc(sReplyId) + "/hostedContents",
			ListChatMessageHostedContentsResponse.class);
	}

	/** Hosted contents of several messages of a chat, by message id. */
	Map<String, ListChatMessageHostedContentsResponse> batchListChatMessagesHostedContent(String sChatId, List messageIds) throws RestClientException
	{
		Map<String, ListChatMessageHostedContentsResponse> map = new LinkedHashMap<String, ListChatMessageHostedContentsResponse>();
		// Makes one request per id, in list order, and the LinkedHashMap keeps that order. A
		// duplicate id is fetched again and replaces its entry. A non-String element throws
		// ClassCastException.
		for (Object id : messageIds) {
			map.put((String) id, listChatMessageHostedContents(sChatId, (String) id));
		}
		return map;
	}

	/** The named hosted contents of a chat message, each as a one-item list, by content id (ids not found are left out). */
	public Map<String, ListChatMessageHostedContentsResponse> fetchHostedContents(String sChatId, String sMessageId, List resourceIds) throws RestClientException
	{
		return pick(listChatMessageHostedContents(sChatId, sMessageId), resourceIds);
	}

	/** As fetchHostedContents, for a reply in a chat thread. */
	public Map<String, ListChatMessageHostedContentsResponse> fetchReplyContents(String sChatId, String sMessageId, String sReplyId, List resourceIds) throws RestClientException
	{
		return pick(get("/chats/" + enc(sChatId) + "/messages/" + enc(sMessageId) + "/replies/" + enc(sReplyId) + "/hostedContents",
			ListChatMessageHostedContentsResponse.class), resourceIds);
	}

	static Map<String, ListChatMessageHostedContentsResponse> pick(ListChatMessageHostedContentsResponse all, List resourceIds)
	{
		Map<String, ListChatMessageHostedContentsResponse> map = new LinkedHashMap<String, ListChatMessageHostedContentsResponse>();
		// No answer, or no value list, gives an empty map.
		if (all == null || all.getValue() == null) {
			return map;
		}
		for (ChatMessageHostedContent c : all.getValue()) {
			// A null resourceIds keeps every content; otherwise contains compares the ids with
			// equals.
			if (resourceIds == null || resourceIds.contains(c.getId())) {
				ListChatMessageHostedContentsResponse one = new ListChatMessageHostedContentsResponse();
				// Each kept content gets its own response holding only that content, keyed by its
				// id.
				one.setValue(new ArrayList<ChatMessageHostedContent>(Collections.singletonList(c)));
				map.put(c.getId(), one);
			}
		}
		return map;
	}

	/** Creates a chat (group chat with topic when bGroup, else one-on-one) with the given user ids as owners. */
	Chat createChat(String sTopic, boolean bGroup, List memberIds) throws RestClientException
	{
		// bGroup selects "group", otherwise "oneOnOne"; the topic is sent only for group chats.
		JSONObject body = new JSONObject().put("chatType", bGroup ? "group" : "oneOnOne");
		if (bGroup && sTopic != null) {
			body.put("topic", sTopic);
		}
		JSONArray members = new JSONArray();
		for (Object id : memberIds) {
			// Every member is added with the owner role.
			members.put(member((String) id, "owner"));
		}
		body.put("members", members);
		return read("POST", "/chats", body, Chat.class);
	}

	JSONObject member(String sUserId, String sRole)
	{
		return new JSONObject().put("@odata.type", "#microsoft.graph.aadUserConversationMember").put("roles", new JSONArray().put(sRole))
			.put("user@odata.bind", client.getServiceUrl() + "/users('" + sUserId + "')");
	}

	static String attachmentTags(List attachments)
	{
		StringBuilder sb = new StringBuilder();
		if (attachments != null) {
			for (Object a : attachments) {
				// Each attachment becomes an attachment tag carrying its id, which links the body
				// to the attachment.
				sb.append("<attachment id=\"").append(((ChatMessageAttachment) a).getId()).append("\"></attachment>");
			}
		}
		return sb.toString();
	}

	ChatMessage withAttachments(ChatMessage message, List attachments)
	{
		// Null or empty attachments return the message unchanged.
		if (attachments != null && !attachments.isEmpty()) {
			ItemBody body = message.getBody() != null ? message.getBody() : new ItemBody();
			// The body is switched to html so the tags read as markup; any existing content stays
			// ahead of the tags.
			body.setContentType("html");
			body.setContent((body.getContent() != null ? body.getContent() : "") + attachmentTags(attachments));
			message.setBody(body);
			message.setAttachments(attachments);
		}
		return message;
	}

	/** Replies to a channel message with the attachments only. */
	ChatMessage postAttachmentsReply(String sTeamId, String sChannelId, String sMessageId, List attachments) throws RestClientException
	{
		// A new ChatMessage has no body, so the reply's content is only the attachment tags.
		return postChannelReply(sTeamId, sChannelId, sMessageId, new ChatMessage(), attachments);
	}

	ChatMessage postChannelMessage(String sTeamId, String sChannelId, ChatMessage message, List attachments) throws RestClientException
	{
		return read("POST", "/teams/" + enc(sTeamId) + "/channels/" + enc(sChannelId) + "/messages", withAttachments(message, attachments), ChatMessage.class);
	}

	ChatMessage postChannelReply(String sTeamId, String sChannelId, String sMessageId, ChatMessage message, List attachments) throws RestClientException
	{
		return read("POST", "/teams/" + enc(sTeamId) + "/channels/" + enc(sChannelId) + "/messages/" + enc(sMessageId) + "/replies",
			withAttachments(message, attachments), ChatMessage.class);
	}

	// ------------------------------------------------------------------ Teams migration

	/** Creates a team in migration mode; returns its id (from the Location of the accepted request). */
	public String doMigrateTeamsGroup(String sDisplayName, String sDescription, String sCreatedDateTime) throws RestClientException
	{
		// putOpt skips a null description or createdDateTime, so absent values are left out of the
		// body.
		JSONObject body = new JSONObject().put("@microsoft.graph.teamCreationMode", "migration")
			.put("template@odata.bind", client.getServiceUrl() + "/teamsTemplates('standard')").put("displayName", sDisplayName)
			.putOpt("description", sDescription).putOpt("createdDateTime", sCreatedDateTime);
		HttpResponse<String> r = send("POST", "/teams", body);
		// Looks for the new team in the Location header, then in Content-Location, and otherwise
		// uses an empty string, which fails the check below.
		String loc = r.headers().firstValue("Location").orElse(r.headers().firstValue("Content-Location").orElse(""));
		int i = loc.indexOf("teams('");
		if (i < 0) {
			throw new RestClientException("[GraphService.doMigrateTeamsGroup] No team id in the answer: " + loc);
		}
		// Takes the text between "teams('" and the next quote; 7 is the length of "teams('".
		// Example: a location ending in teams('abc') gives abc.
		return loc.substring(i + 7, loc.indexOf('\'', i + 7));
	}

	/** Creates a channel in migration mode in a team that is being migrated. */
	public Channel doMigrateTeamsChannel(String sTeamId, String sCreatedDateTime, String sDisplayName, String sDescription) throws RestClientException
	{
		JSONObject body = new JSONObject().put("@microsoft.graph.channelCreationMode", "migration").put("displayName", sDisplayName)
			.putOpt("description", sDescription).putOpt("createdDateTime", sCreatedDateTime).put("membershipType", "standard");
		return read("POST", "/teams/" + enc(sTeamId) + "/channels", body, Channel.class);
	}

	public Boolean doEndMigrateTeamsChannel(String sTeamId, String sChannelId) throws RestClientException
	{
		// send throws on any non-2xx status, so TRUE is returned only after success.
		send("POST", "/teams/" + enc(sTeamId) + "/channels/" + enc(sChannelId) + "/completeMigration", null);
		return Boolean.TRUE;
	}

	public Boolean doEndMigrateTeamsGroup(String sTeamId) throws RestClientException
	{
		send("POST", "/teams/" + enc(sTeamId) + "/completeMigration", null);
		return Boolean.TRUE;
	}

	public Boolean doAddMemberToTeamsGroup(String sTeamId, String sUserId) throws RestClientException
	{
		// The user joins the team as an owner.
		send("POST", "/teams/" + enc(sTeamId) + "/members", member(sUserId, "owner"));
		return Boolean.TRUE;
	}

	// ------------------------------------------------------------------ sites and drives

	/** The site at a SharePoint URL (https://host/sites/name). */
	public Site fetchGroupSite(String sSiteUrl) throws RestClientException
	{
		URI u = URI.create(sSiteUrl);
		// A real path uses host:/path addressing, while an empty or "/" path addresses the host's
		// root site. Example: host h and path /sites/x give /sites/h:/sites/x.
		String path = u.getPath() == null || u.getPath().isEmpty() || "/".equals(u.getPath()) ? "" : ":" + u.getPath();
		return get("/sites/" + u.getHost() + path, Site.class);
	}

	/** The drive item a sharing URL points to. */
	public DriveItem fetchShareDriveItem(String sShareUrl)
	{
		// Builds the share id as "u!" followed by unpadded URL-safe Base64 of the URL's UTF-8
		// bytes.
		String id = "u!" + Base64.getUrlEncoder().withoutPadding().encodeToString(sShareUrl.getBytes(StandardCharsets.UTF_8));
		return getUnchecked("/shares/" + id + "/driveItem", DriveItem.class);
	}

	/** The root of a user's OneDrive. */
	public DriveItem fetchUserDrive(String sUserId)
	{
		return getUnchecked("/users/" + enc(sUserId) + "/drive/root", DriveItem.class);
	}

	/** URL of a user's personal (OneDrive) site: the drive's web URL without its library part. */
	public String fetchPersonalSiteUrl(String sUserId)
	{
		try {
			String url = json("GET", "/users/" + enc(sUserId) + "/drive?$select=webUrl", null).optString("webUrl", null);
			if (url == null) {
				return null;
			}
			// Cuts off the last path segment. The comparison with the position after "//" keeps a
			// bare scheme-and-host URL whole. Example: a webUrl ending in /personal/u/Documents
			// gives the same URL ending in /personal/u.
			int i = url.lastIndexOf('/');
			return i > url.indexOf("//") + 1 ? url.substring(0, i) : url;
		} catch (RestClientException e) {
			throw new CloudRuntimeException(e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------ hosted content bytes

	/** GET of binary content (a hosted content's $value); the body stream is the caller's to close. */
	RestResponse content(String url) throws RestClientException
	{
		HttpResponse<InputStream> r;
		try {
			// Streams the body instead of buffering it as a String, since the content is binary.
			r = client.requestStream("GET", url);
		} catch (ServiceRequestException e) {
			throw new RestClientException("[GraphService] GET " + url + " failed. " + e.getMessage(), e);
		} catch (IOException e) {
			throw new RestClientException("[GraphService] GET " + url + " failed. " + e.getMessage(), e);
		}
		if (r.statusCode() / 100 != 2) {
			String msg;
			// On failure, the stream is read fully and closed here so its text becomes the
			// message; a read error supplies its own message instead.
			try (InputStream in = r.body()) {
				msg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				msg = e.getMessage();
			}
			// Unlike send, this path parses no Graph error code, so the code is null.
			ServiceRequestException se = new ServiceRequestException(r.statusCode(), null, "HTTP " + r.statusCode() + ": " + msg);
			throw new RestClientException("[GraphService] GET " + url + " failed. " + se.getMessage(), se);
		}
		// The open stream goes into the RestResponse with the status and headers.
		return new RestResponse(r.statusCode(), r.headers().map(), r.body());
	}

	public RestResponse fetchChatMessageHostedContent(String sChatId, String sMessageId, String sContentId) throws RestClientException
	{
		// The $value segment selects the raw bytes rather than the content's metadata.
		return content("/chats/" + enc(sChatId) + "/messages/" + enc(sMessageId) + "/hostedContents/" + enc(sContentId) + "/$value");
	}

	public RestResponse fetchChannelMessageHostedContent(String sTeamId, String sChannelId, String sMessageId, String sContentId) throws RestClientException
	{
		return content("/teams/" + enc(sTeamId) + "/channels/" + enc(sChannelId) + "/messages/" + enc(sMessageId) + "/hostedContents/" + enc(sContentId) + "/$value");
	}

	/** The bytes of a hosted content of a channel reply. */
	public RestResponse fetchContents(String sTeamId, String sChannelId, String sMessageId, String sReplyId, String sContentId) throws RestClientException
	{
		return content("/teams/" + enc(sTeamId) + "/channels/" + enc(sChannelId) + "/messages/" + enc(sMessageId) + "/replies/" + enc(sReplyId)
			+ "/hostedContents/" + enc(sContentId) + "/$value");
	}

	/**
	 * The root site of a group's site collection; with a site name, the site of that name on the
	 * same SharePoint host (e.g. a private channel's site).
	 */
	public SiteCollectionEntity fetchFirstSiteCollectionPage(String sGroupId, String sSiteName) throws RestClientException
	{
		// Reads the group's root site first; with no site name, that root site is the result.
		SiteCollectionEntity root = get("/groups/" + enc(sGroupId) + "/sites/root", SiteCollectionEntity.class);
		if (sSiteName == null || sSiteName.isEmpty() || root == null) {
			return root;
		}
		// Takes the host from siteCollection.hostname, or else from the host of webUrl.
		Object host = root.getSiteCollection() != null ? root.getSiteCollection().get("hostname") : null;
		if (host == null && root.getWebUrl() != null) {
			host = URI.create(root.getWebUrl()).getHost();
		}
		// Addresses the named site under /sites on the root site's host.
		return get("/sites/" + host + ":/sites/" + enc(sSiteName), SiteCollectionEntity.class);
	}

	/**
	 * A request on a SharePoint site (by site id), optionally on a path below it and with query
	 * parameters; the JSON answer is read as type (null body when type is null).
	 */
	public Object executeRequest(RestRequest verb, Class type, Object body, String sSiteId, String sSubPath, Map<String, String> query)
	{
		// The site id is encoded as one path segment. sSubPath is appended unencoded, with a '/'
		// added when it has none; for example, "lists" gives /sites/{id}/lists.
		StringBuilder url = new StringBuilder("/sites/").append(enc(sSiteId));
		if (sSubPath != null && !sSubPath.isEmpty()) {
			url.append(sSubPath.startsWith("/") ? "" : "/").append(sSubPath);
		}
		if (query != null && !query.isEmpty()) {
			// The first parameter gets '?' and later ones '&', in the map's iteration order. Keys
			// and values are encoded separately.
			char sep = '?';
			for (Map.Entry<String, String> e : query.entrySet()) {
				url.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
				sep = '&';
			}
		}
		try {
			// A null type sends the request and ignores any answer body.
			if (type == null) {
				send(verb.name(), url.toString(), body);
				return null;
			}
			return read(verb.name(), url.toString(), body, type);
		} catch (RestClientException e) {
			throw new CloudRuntimeException(e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------ app registration

	/** Application registrations, filtered by display name and/or app (client) id where given. */
	public List<Application> fetchApplications(String sDisplayName, String sAppId) throws CloudException
	{
		List<String> f = new ArrayList<String>();
		if (sDisplayName != null && !sDisplayName.isEmpty()) {
			// Single quotes are doubled for the OData string literal, so a'b becomes a''b.
			f.add("displayName eq '" + sDisplayName.replace("'", "''") + "'");
		}
		if (sAppId != null && !sAppId.isEmpty()) {
			f.add("appId eq '" + sAppId.replace("'", "''") + "'");
		}
		// The conditions are joined with " and " and encoded as one filter value. With no
		// conditions, every registration is listed across all pages.
		String url = "/applications" + (f.isEmpty() ? "" : "?$filter=" + enc(join(f, " and ")));
		try {
			return listAll(url, Application.class);
		} catch (IOException e) {
			throw new CloudException("[GraphService.fetchApplications] " + e.getMessage(), e);
		}
	}

	public Application fetchCreateApplication(String sDisplayName, String sSignInAudience)
	{
		// A null or empty audience falls back to AzureADMyOrg.
		JSONObject body = new JSONObject().put("displayName", sDisplayName).put("signInAudience",
			sSignInAudience != null && !sSignInAudience.isEmpty() ? sSignInAudience : "AzureADMyOrg");
		try {
			return read("POST", "/applications", body, Application.class);
		} catch (RestClientException e) {
			throw new CloudRuntimeException(e.getMessage(), e);
		}
	}

	/** Sets the web redirect URI of an application registration (by object id). */
	public void patchApplication(String sObjectId, String sRedirectUri)
	{
		// Sends a web object whose redirectUris array holds only sRedirectUri.
		JSONObject body = new JSONObject().put("web", new JSONObject().put("redirectUris", new JSONArray().put(sRedirectUri)));
		try {
			send("PATCH", "/applications/" + enc(sObjectId), body);
		} catch (RestClientException e) {
			throw new CloudRuntimeException(e.getMessage(), e);
		}
	}

	/** Adds a client secret to an application registration; the answer holds the secret text. */
	public PasswordCredential fetchCreateSecret(String sObjectId, String sDisplayName)
	{
		JSONObject body = new JSONObject().put("passwordCredential", new JSONObject().put("displayName", sDisplayName));
		try {
			return read("POST", "/applications/" + enc(sObjectId) + "/addPassword", body, PasswordCredential.class);
		} catch (RestClientException e) {
			throw new CloudRuntimeException(e.getMessage(), e);
		}
	}
}
