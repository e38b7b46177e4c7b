package com.ixdaria.wui;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.nas.middleware.LoginPage;
import com.ixdaria.nas.middleware.PageResource;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;

/**
 * The web UI in its servlet host (embedded Tomcat, whose base folder is catalina.base and holds
 * wui/templates): /login goes to LoginPage, /action/Name to the wui action Name (every action but
 * LoginAction only in the session that a successful LoginAction opened; each request
 * parameter is handed to the action's setter of that name, a setter of n arguments taking the
 * parameter's n values; the parameter "initialize" to the action's initialize of that many values,
 * which takes all of a form's fields, as CloudDestinationAction's does; then execute() answers JSON),
 * every other path to PageResource.
 * Start: WuiServer catalina.base port [CB_HOME user-home]; the actions work on the profile of
 * that user home.
 */
public class WuiServer extends HttpServlet
{
	public static Tomcat start(String base, int port) throws Exception
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(base).getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("", new File(base).getAbsolutePath());
		Tomcat.addServlet(ctx, "wui", new WuiServer());
		ctx.addServletMappingDecoded("/*", "wui");
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length >= 4)
		{
			AppContextHolder.set(new AppConfig(new ProjectInfo(new File(args[2]).getCanonicalPath(), args[3], false, true)));
		}
		start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080).getServer().await();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		doPost(req, res);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		req.setCharacterEncoding("UTF-8");
		String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
		if (path.startsWith("/action/"))
		{
			String name = path.substring("/action/".length());
			JSONObject json;
			try
			{
				// Only LoginAction runs without the session its successful login opens.
				HttpSession session = req.getSession(false);
				json = "LoginAction".equals(name) || session != null && session.getAttribute("session") != null
					? runAction(name, req.getParameterMap()) : ActionFactory.errorResponse(-999);
			}
			catch (Exception e)
			{
				json = ActionFactory.errorResponse(-13, name);
			}
			if ("LoginAction".equals(name) && json.has("session"))
			{
				req.getSession(true).setAttribute("session", json.get("session"));
			}
			write(res, 200, "application/json", json.toString());
			return;
		}
		MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
		for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
		{
			for (String v : e.getValue())
			{
				params.add(e.getKey(), v);
			}
		}
		Response r = "/login".equals(path) ? new LoginPage().handleRequest(params) : new PageResource().handleRequest(params);
		write(res, r.getStatus(), String.valueOf(r.getMediaType()), String.valueOf(r.getEntity()));
	}

	/** Builds the action of that name, hands it the parameters through its setters and runs it. */
	static JSONObject runAction(String name, Map<String, String[]> params) throws Exception
	{
		ActionBase action = (ActionBase) Class.forName(ActionBase.class.getPackage().getName() + "." + name)
			.asSubclass(ActionBase.class).getDeclaredConstructor().newInstance();
		for (Map.Entry<String, String[]> e : params.entrySet())
		{
			for (Method m : action.getClass().getMethods())
			{
				if ((m.getName().equalsIgnoreCase("set" + e.getKey()) || m.getName().equals("initialize") && e.getKey().equals("initialize"))
					&& m.getParameterCount() == e.getValue().length)
				{
					Object[] values = new Object[e.getValue().length];
					for (int i = 0; i < values.length; i++)
					{
						values[i] = convert(e.getValue()[i], m.getParameterTypes()[i]);
					}
					m.invoke(action, values);
				}
			}
		}
		return action.execute();
	}

	private static Object convert(String v, Class<?> type)
	{
		if (type == int.class || type == Integer.class)
		{
			return Integer.valueOf(v);
		}
		if (type == long.class || type == Long.class)
		{
			return Long.valueOf(v);
		}
		if (type == boolean.class || type == Boolean.class)
		{
			return Boolean.valueOf(v);
		}
		return v;
	}

	private static void write(HttpServletResponse res, int status, String type, String body) throws IOException
	{
		res.setStatus(status);
		res.setContentType(type + ";charset=UTF-8");
		res.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
	}
}
