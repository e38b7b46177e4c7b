/*
 * Test code seeds the term store and catalog through the add methods, which put each object in its
 * parent's list and index it by identity and by GUID so later requests can find it. Each request
 * is parsed, then run under the instance lock, so seeding and requests never interleave. A Run
 * resolves each object path once and appends results to the reply in action order. Unlike
 * SharePoint, every action takes effect as soon as it runs.
 */
package stubs;

// Stand-in for the SharePoint Online client service (POST <site>/_vti_bin/client.svc/ProcessQuery,
// the client-side object model), for tests on 127.0.0.1. It holds in memory one term store (groups,
// term sets, terms below sets and terms, labels per language, descriptions, custom properties) and a
// business data catalog (LOB systems and their external content types), runs the actions of a
// request on the objects its paths name, and answers with the JSON array the service writes (the
// header, then each result id and its value). Requests need a bearer token it issued. While offline
// is above 0, a request is answered with the "term store is not online" error (and offline counts
// down).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharePointStub
{
	public static final int DEFAULT_LCID = 1033;

	/** An object of the service: its properties, its child lists by name, the list it is in. */
	static final class Obj
	{
		final String type, identity = "stub:" + UUID.randomUUID();
		final Map<String, Object> props = new LinkedHashMap<String, Object>();
		final Map<String, List<Obj>> lists = new HashMap<String, List<Obj>>();
		List<Obj> owner;
		Obj parent;
		List<Obj> items; // set for a collection

		Obj(String type)
		{
			this.type = type;
		}

		List<Obj> list(String name)
		{
			return lists.computeIfAbsent(name, k -> new ArrayList<Obj>());
		}
	}

	static final class Fault extends Exception
	{
		Fault(String message)
		{
			super(message);
		}
	}

	private final Obj store = new Obj("SP.Taxonomy.TermStore");
	private final Obj catalog = new Obj("Microsoft.BusinessData.MetadataModel.AppBdcCatalog");
	private final Map<String, Obj> byIdentity = new ConcurrentHashMap<String, Obj>();
	private final Map<String, Obj> byId = new ConcurrentHashMap<String, Obj>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private HttpServer server;
	public volatile int offline;

	public SharePointStub(int... languages)
	{
		String id = UUID.randomUUID().toString();
		store.props.put("Id", "/Guid(" + id + ")/");
		store.props.put("Name", "Taxonomy_" + id.substring(0, 8));
		store.props.put("DefaultLanguage", DEFAULT_LCID);
		JSONArray lcids = new JSONArray().put(DEFAULT_LCID);
		for (int lcid : languages) {
			lcids.put(lcid);
		}
		store.props.put("Languages", lcids);
		register(store, null);
	}

	public int start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The URL of a site (path like "/sites/hr"). */
	public String getSiteUrl(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public String issueToken()
	{
		String t = "sp_" + UUID.randomUUID();
		tokens.add(t);
		return t;
	}

	private Obj register(Obj o, List<Obj> owner)
	{
		o.owner = owner;
		if (owner != null) {
			owner.add(o);
		}
		byIdentity.put(o.identity, o);
		Object id = o.props.get("Id");
		if (id != null) {
			byId.put(guid(String.valueOf(id)), o);
		}
		return o;
	}

	private static String guid(String id)
	{
		return id.replace("/Guid(", "").replace(")/", "").replace("{", "").replace("}", "");
	}

	private Obj add(String type, Obj parent, String list, String name)
	{
		Obj o = new Obj(type);
		o.parent = parent;
		o.props.put("Id", "/Guid(" + UUID.randomUUID() + ")/");
		o.props.put("Name", name);
		return register(o, parent.list(list));
	}

	/** A term group; it is the site collection group of the site with that path (or of none if null). */
	public synchronized String addGroup(String name, String description, String sitePath)
	{
		Obj g = add("SP.Taxonomy.TermGroup", store, "Groups", name);
		g.props.put("Description", description);
		g.props.put("IsSystemGroup", false);
		g.props.put("GroupManagerPrincipalNames", new JSONArray());
		g.props.put("ContributorPrincipalNames", new JSONArray());
		g.props.put("_site", sitePath);
		return id(g);
	}

	public synchronized String addTermSet(String groupId, String name)
	{
		Obj s = add("SP.Taxonomy.TermSet", byId.get(groupId), "TermSets", null);
		s.props.remove("Name");
		for (String p : new String[] { "Description", "Contact", "Owner", "CustomSortOrder" }) {
			s.props.put(p, "");
		}
		s.props.put("IsOpenForTermCreation", false);
		s.props.put("IsAvailableForTagging", true);
		s.props.put("Stakeholders", new JSONArray());
		s.props.put("CustomProperties", new JSONObject());
		names(s).put(String.valueOf(DEFAULT_LCID), name);
		return id(s);
	}

	/** A term below a term set or a term, named by its default label in the default language. */
	public synchronized String addTerm(String parentId, String name)
	{
		Obj t = add("SP.Taxonomy.Term", byId.get(parentId), "Terms", null);
		t.props.remove("Name");
		t.props.put("Owner", "");
		t.props.put("CustomSortOrder", "");
		t.props.put("IsAvailableForTagging", true);
		t.props.put("IsDeprecated", false);
		t.props.put("CustomProperties", new JSONObject());
		t.props.put("LocalCustomProperties", new JSONObject());
		t.props.put("_descriptions", new JSONObject());
		addLabel(id(t), DEFAULT_LCID, name, true);
		return id(t);
	}

	public synchronized void addLabel(String termId, int lcid, String value, boolean isDefault)
	{
		Obj l = register(new Obj("SP.Taxonomy.Label"), byId.get(termId).list("Labels"));
		l.props.put("Value", value);
		l.props.put("Language", lcid);
		l.props.put("IsDefaultForLanguage", isDefault);
	}

	/** The label values of a term in a language, the default one first. */
	public synchronized List<String> labels(String termId, int lcid)
	{
		List<String> ret = new ArrayList<String>();
		for (Obj l : byId.get(termId).list("Labels")) {
			if (((Integer) l.props.get("Language")) == lcid) {
				ret.add(Boolean.TRUE.equals(l.props.get("IsDefaultForLanguage")) ? 0 : ret.size(), (String) l.props.get("Value"));
			}
		}
		return ret;
	}

	/** The live properties of a group, term set, term, LOB system or content type. */
	public Map<String, Object> props(String id)
	{
		return byId.get(id).props;
	}

	public synchronized String addLobSystem(String name, int lobSystemType)
	{
		Obj l = add("Microsoft.BusinessData.MetadataModel.LobSystem", catalog, "LobSystems", name);
		l.props.put("Id", id(l));
		l.props.put("LobSystemType", lobSystemType);
		return id(l);
	}

	public synchronized String addContentType(String lobSystemId, String name, String displayName, boolean enabled)
	{
		Obj e = add("Microsoft.BusinessData.MetadataModel.Entity", byId.get(lobSystemId), "Entities", name);
		e.props.put("Id", id(e));
		e.props.put("DefaultDisplayName", displayName);
		e.props.put("Description", "");
		e.props.put("IsEnabled", enabled);
		e.props.put("Version", 0);
		e.props.put("Properties", new JSONObject().put("lobSystemId", lobSystemId));
		return id(e);
	}

	/** The names of the content types of a LOB system. */
	public synchronized List<String> contentTypes(String lobSystemId)
	{
		List<String> ret = new ArrayList<String>();
		for (Obj e : byId.get(lobSystemId).list("Entities")) {
			ret.add((String) e.props.get("Name"));
		}
		return ret;
	}

	private static String id(Obj o)
	{
		return guid(String.valueOf(o.props.get("Id")));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> names(Obj termSet)
	{
		return (Map<String, Object>) termSet.props.computeIfAbsent("_names", k -> new LinkedHashMap<String, Object>());
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			StubHttp.send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String path = ex.getRequestURI().getPath();
		if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("/_vti_bin/client.svc/ProcessQuery")) {
			StubHttp.send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Any site path is accepted, even one that no site has; SharePoint answers a request to a
		// site that does not exist with 404 instead.
		String site = path.substring(0, path.length() - "/_vti_bin/client.svc/ProcessQuery".length());
		JSONArray reply = new JSONArray();
		// The header always carries these fixed versions, whatever server it imitates, while the
		// real service reports the versions it actually runs.
		JSONObject header = new JSONObject().put("SchemaVersion", "15.0.0.0").put("LibraryVersion", "16.0.0.0").put("ErrorInfo", JSONObject.NULL)
			.put("TraceCorrelationId", UUID.randomUUID().toString());
		reply.put(header);
		try {
			if (offline > 0) {
				offline--;
				throw new Fault("The operation is not valid because term store is not online.");
			}
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			synchronized (this) {
				new Run(request, site, reply).actions();
			}
		} catch (Fault e) {
			// Every fault is reported as System.InvalidOperationException with the same error
			// code, while the real service names the type of the error it met, such as an argument
			// or access error.
			header.put("ErrorInfo", new JSONObject().put("ErrorMessage", e.getMessage()).put("ErrorValue", JSONObject.NULL).put("ErrorCode", -2146233088)
				.put("ErrorTypeName", "System.InvalidOperationException"));
		} catch (Exception e) {
			StubHttp.send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		StubHttp.send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static List<Element> children(Element e, String tag)
	{
		List<Element> ret = new ArrayList<Element>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				ret.add((Element) n);
			}
		}
		return ret;
	}

	private static Element child(Element e, String tag)
	{
		List<Element> l = children(e, tag);
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<String> parameters(Element e)
	{
		List<String> ret = new ArrayList<String>();
		for (Element p : children(child(e, "Parameters"), "Parameter")) {
			ret.add(p.getTextContent());
		}
		return ret;
	}

	/** One request: its object paths (each resolved once) and the working language. */
	private final class Run
	{
		final Map<String, Element> paths = new HashMap<String, Element>();
		final Map<String, Obj> resolved = new HashMap<String, Obj>();
		final Element request;
		final String site;
		final JSONArray reply;
		int lcid = DEFAULT_LCID;

		Run(Element request, String site, JSONArray reply)
		{
			this.request = request;
			this.site = site;
			this.reply = reply;
			for (Element p : children(child(request, "ObjectPaths"), null)) {
				paths.put(p.getAttribute("Id"), p);
			}
		}

		void actions() throws Fault
		{
			for (Element a : children(child(request, "Actions"), null)) {
				int id = Integer.parseInt(a.getAttribute("Id"));
				Obj o = resolve(a.getAttribute("ObjectPathId"));
				switch (a.getTagName()) {
					case "ObjectPath":
						reply.put(id).put(new JSONObject().put("IsNull", o == null));
						break;
					case "ObjectIdentityQuery":
						reply.put(id).put(new JSONObject().put("_ObjectType_", need(o).type).put("_ObjectIdentity_", o.identity));
						break;
					case "SetProperty":
						set(need(o), a.getAttribute("Name"), child(a, "Parameter").getTextContent());
						break;
					case "Method":
						Object value = call(need(o), a.getAttribute("Name"), parameters(a));
						if (value != null) {
							reply.put(id).put(value);
						}
						break;
					case "Query":
						reply.put(id).put(o == null ? new JSONObject().put("IsNull", true) : query(o, a));
						break;
					default:
						throw new Fault("Unknown action " + a.getTagName());
				}
			}
		}

		Obj need(Obj o) throws Fault
		{
			if (o == null) {
				throw new Fault("The object does not exist or has been deleted.");
			}
			return o;
		}

		Obj collection(String name, List<Obj> items)
		{
			Obj c = new Obj("Collection." + name);
			c.items = items;
			return c;
		}

		Obj find(List<Obj> items, String id)
		{
			for (Obj o : items) {
				if (id.equals(guid(String.valueOf(o.props.get("Id"))))) {
					return o;
				}
			}
			return null;
		}

		/** The term or term set of that id at or below the objects given. */
		Obj below(List<Obj> items, String id)
		{
			for (Obj o : items) {
				Obj f = id.equals(id(o)) ? o : below(o.list(o.type.endsWith("TermGroup") ? "TermSets" : "Terms"), id);
				if (f != null) {
					return f;
				}
			}
			return null;
		}

		Obj resolve(String pathId) throws Fault
		{
			if (pathId == null || pathId.isEmpty()) {
				return null;
			}
			if (resolved.containsKey(pathId)) {
				return resolved.get(pathId);
			}
			Element p = paths.get(pathId);
			if (p == null) {
				throw new Fault("Object path " + pathId + " is not defined.");
			}
			String name = p.getAttribute("Name");
			List<String> args = parameters(p);
			Obj parent = p.hasAttribute("ParentId") ? need(resolve(p.getAttribute("ParentId"))) : null;
			Obj o;
			switch (p.getTagName() + "." + name) {
				case "StaticMethod.GetTaxonomySession":
					o = new Obj("SP.Taxonomy.TaxonomySession");
					break;
				case "StaticProperty.Current":
					o = new Obj("SP.RequestContext");
					break;
				default:
					o = path(p, parent, name, args);
			}
			resolved.put(pathId, o);
			return o;
		}

		Obj path(Element p, Obj parent, String name, List<String> args) throws Fault
		{
			switch (p.getTagName()) {
				case "Identity":
					return byIdentity.get(name);
				case "Property":
					if (name.equals("TermStores")) {
						return collection("TermStores", List.of(store));
					}
					if (name.equals("Web")) {
						return new Obj("SP.Web");
					}
					if (name.equals("SourceTerm")) {
						return parent;
					}
					if (List.of("Groups", "TermSets", "Terms", "Entities").contains(name)) {
						return collection(name, parent.list(name));
					}
					break;
				case "Method":
					String id = args.isEmpty() ? null : guid(args.get(0));
					switch (name) {
						case "GetById":
							return find(need(parent).items, id);
						case "GetGroup":
							return find(store.list("Groups"), id);
						case "GetTermSet":
						case "GetTerm":
							return parent.type.endsWith("TermSet") ? below(parent.list("Terms"), id) : below(store.list("Groups"), id);
						case "GetAllLabels":
							List<Obj> labels = new ArrayList<Obj>();
							for (Obj l : parent.list("Labels")) {
								if (String.valueOf(l.props.get("Language")).equals(args.get(0))) {
									labels.add(l);
								}
							}
							return collection("Labels", labels);
						case "GetAppBdcCatalog":
							return catalog;
						case "GetLobSystems":
							List<Obj> systems = new ArrayList<Obj>();
							for (Obj l : catalog.list("LobSystems")) {
								if (String.valueOf(l.props.get("LobSystemType")).equals(args.get(0))) {
									systems.add(l);
								}
							}
							return collection("LobSystems", systems);
						case "GetLobSystem":
							return find(catalog.list("LobSystems"), id);
						case "GetEntity":
							Obj lob = find(catalog.list("LobSystems"), id);
							return lob == null ? null : find(lob.list("Entities"), guid(args.get(1)));
						case "CreateEntity":
							for (Obj e : parent.list("Entities")) {
								if (e.props.get("Name").equals(args.get(0))) {
									throw new Fault("An entity named \"" + args.get(0) + "\" already exists.");
								}
							}
							Obj e = byId.get(addContentType(id(parent), args.get(0), args.get(1), true));
							e.props.put("Description", args.get(2));
							e.props.put("Version", Integer.parseInt(args.get(3)));
							return e;
						default:
					}
					break;
				default:
			}
			throw new Fault("The path " + p.getTagName() + " \"" + name + "\" is not valid on " + (parent == null ? "nothing" : parent.type) + ".");
		}

		/** A property as the request reads it: term set and term names and term descriptions in the working language. */
		Object get(Obj o, String name)
		{
			if (o.type.endsWith("TermGroup") && name.equals("IsSiteCollectionGroup")) {
				return site.equals(o.props.get("_site"));
			}
			if (o.type.endsWith("TermSet") && name.equals("Name")) {
				Object n = names(o).get(String.valueOf(lcid));
				return n != null ? n : names(o).get(String.valueOf(DEFAULT_LCID));
			}
			if (o.type.endsWith("Term") && name.equals("Name")) {
				List<String> l = labels(id(o), lcid);
				return l.isEmpty() ? labels(id(o), DEFAULT_LCID).get(0) : l.get(0);
			}
			if (o.type.endsWith("Term") && name.equals("Description")) {
				return ((JSONObject) o.props.get("_descriptions")).optString(String.valueOf(lcid), "");
			}
			if (o.type.endsWith("Term") && name.equals("PathOfTerm")) {
				String path = (String) get(o, "Name");
				for (Obj up = o.parent; up.type.endsWith("Term"); up = up.parent) {
					path = get(up, "Name") + ";" + path;
				}
				return path;
			}
			return o.props.get(name);
		}

		JSONObject item(Obj o, Element select)
		{
			JSONObject j = new JSONObject().put("_ObjectType_", o.type).put("_ObjectIdentity_", o.identity);
			List<String> names = new ArrayList<String>();
			if ("true".equals(select.getAttribute("SelectAllProperties"))) {
				names.addAll(o.props.keySet());
				if (o.type.endsWith("TermSet") || o.type.endsWith("Term")) {
					names.add("Name");
				}
				if (o.type.endsWith("Term")) {
					names.add("Description");
				}
				if (o.type.endsWith("TermGroup")) {
					names.add("IsSiteCollectionGroup");
				}
			}
			for (Element p : children(child(select, "Properties"), "Property")) {
				names.add(p.getAttribute("Name"));
			}
			for (String n : names) {
				if (!n.startsWith("_") && get(o, n) != null) {
					j.put(n, get(o, n) instanceof Map ? new JSONObject((Map<?, ?>) get(o, n)) : get(o, n));
				}
			}
			return j;
		}

		JSONObject query(Obj o, Element action)
		{
			Element select = child(action, "Query");
			JSONObject j = select == null ? new JSONObject() : item(o, select);
			Element childQuery = child(action, "ChildItemQuery");
			if (childQuery != null && o.items != null) {
				JSONArray items = new JSONArray();
				for (Obj i : o.items) {
					items.put(item(i, childQuery));
				}
				j.put("_Child_Items_", items);
			}
			return j;
		}

		void set(Obj o, String name, String value) throws Fault
		{
			if (o == store && name.equals("WorkingLanguage")) {
				lcid = Integer.parseInt(value);
			} else if (o.type.endsWith("TermSet") && name.equals("Name")) {
				names(o).put(String.valueOf(lcid), value);
			} else if (o.type.endsWith("Term") && name.equals("Name")) {
				for (Obj l : o.list("Labels")) {
					if (((Integer) l.props.get("Language")) == lcid && Boolean.TRUE.equals(l.props.get("IsDefaultForLanguage"))) {
						l.props.put("Value", value);
					}
				}
			} else if (o.props.containsKey(name) && !name.startsWith("_")) {
				o.props.put(name, o.props.get(name) instanceof Boolean ? (Object) Boolean.valueOf(value) : value);
			} else {
				throw new Fault("Property " + name + " is not writable on " + o.type + ".");
			}
		}

		Object call(Obj o, String name, List<String> args) throws Fault
		{
			switch (name) {
				// Changes here take effect as each action runs, so both calls do nothing; in
				// SharePoint, taxonomy changes are kept only after TermStore.CommitAll, and
				// UpdateCache refreshes the store's cached data.
				case "UpdateCache":
				case "CommitAll":
					return null;
				case "AddGroupManager":
				case "AddContributor":
				case "AddStakeholder":
					String list = name.equals("AddStakeholder") ? "Stakeholders" : name.substring(3) + "PrincipalNames";
					((JSONArray) o.props.get(list)).put(args.get(0));
					return null;
				case "DeleteStakeholder":
					JSONArray s = (JSONArray) o.props.get("Stakeholders");
					for (int i = s.length() - 1; i >= 0; i--) {
						if (s.getString(i).equals(args.get(0))) {
							s.remove(i);
						}
					}
					return null;
				case "DeleteAllCustomProperties":
				case "DeleteAllLocalCustomProperties":
					o.props.put(name.substring(9), new JSONObject());
					return null;
				case "SetCustomProperty":
				case "SetLocalCustomProperty":
					((JSONObject) o.props.get(name.substring(3))).put(args.get(0), args.get(1));
					return null;
				case "SetDescription":
					((JSONObject) o.props.get("_descriptions")).put(args.get(1), args.get(0));
					return null;
				case "GetDescription":
					return ((JSONObject) o.props.get("_descriptions")).optString(args.get(0), "");
				case "CreateLabel":
					addLabel(id(o), Integer.parseInt(args.get(1)), args.get(0), Boolean.parseBoolean(args.get(2)));
					return null;
				case "Deprecate":
					o.props.put("IsDeprecated", Boolean.parseBoolean(args.get(0)));
					return null;
				case "SetProperty":
					((JSONObject) o.props.get("Properties")).put(args.get(0), args.get(1));
					return null;
				case "DeleteObject":
					if (Boolean.TRUE.equals(o.props.get("IsDefaultForLanguage"))) {
						throw new Fault("The default label of a term cannot be deleted.");
					}
					o.owner.remove(o);
					byIdentity.remove(o.identity);
					byId.values().remove(o);
					return null;
				default:
					throw new Fault("Method " + name + " is not found on " + o.type + ".");
			}
		}
	}
}
