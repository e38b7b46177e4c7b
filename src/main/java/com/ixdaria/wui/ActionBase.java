/*
 * WuiServer.runAction builds a subclass by its simple name in this package, calls its setters with
 * the request's parameters, then calls execute.
 */
package com.ixdaria.wui;

import org.json.JSONObject;

/**
 * A web-UI request: its parameters are set on the action, then execute() answers with a JSON
 * object ("code" 0 on success, plus the action's data).
 */
public abstract class ActionBase
{
	protected abstract JSONObject execute();
}
