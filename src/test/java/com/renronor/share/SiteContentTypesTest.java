/*
 * Runs SiteContentTypes against a SharePointStub that is started fresh for each test, listing the
 * external content types of a site, creating one from a template and deleting it. Of the three
 * types added, only Customer is listed: Legacy is added with false, and Doc belongs to a LOB
 * system added with 1 rather than 0. After the delete, the listing is empty.
 */
package com.renronor.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaria.afc.cloud.office365.sharepoint.SharePointClient;
import com.ixdaria.alrero.ExternalContentType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.SharePointStub;

class SiteContentTypesTest
{
	private SharePointStub sp;
	private SharePointClient client;
	private String url;
	private final RequestContext req = new RequestContext("target", new RetryPolicy(0, 1, 1000));

	@BeforeEach
	void start() throws Exception
	{
		sp = new SharePointStub();
		sp.start();
		client = new SharePointClient(sp.issueToken());
		url = sp.getSiteUrl("/sites/crm");
	}

	@AfterEach
	void stop()
	{
		sp.stop();
	}

	/**
	 * The names of the listed types, in the order that listContentTypes gives them.
	 */
	private List<String> names() throws Exception
	{
		List<String> ret = new ArrayList<String>();
		for (ExternalContentType t : SiteContentTypes.listContentTypes(client, url, req)) {
			ret.add(t.getName());
		}
		return ret;
	}

	@Test
	void listsEnabledTypesCreatesOneFromATemplateAndDeletesItWithItsLobSystem() throws Exception
	{
		String crm = sp.addLobSystem("CRM", 0);
		String customer = sp.addContentType(crm, "Customer", "Customers", true);
		((org.json.JSONObject) sp.props(customer).get("Properties")).put("region", "emea");
		sp.addContentType(crm, "Legacy", "Old", false);
		sp.addContentType(sp.addLobSystem("Files", 1), "Doc", "Documents", true);
		assertEquals(List.of("Customer"), names());

		ExternalContentType template = SiteContentTypes.getContentType(client, url, crm, customer, req);
		// Order is created in the template's LOB system, which getLobSystem finds, so its
		// lobSystemId is crm.
		ExternalContentType order = SiteContentTypes.createContentType(client, url, SiteContentTypes.getLobSystem(client, url, template, req), template,
			"Order", "Orders", "Orders of a customer", req);
		assertEquals(List.of("Customer", "Legacy", "Order"), sp.contentTypes(crm));
		assertEquals("emea", order.getProperty("region").getValue());
		assertEquals(crm, order.getProperty("lobSystemId").getValue());

		// Deleting Order removes its LOB system too, so Customer, listed before, is gone and the
		// listing is empty.
		SiteContentTypes.deleteContentType(client, url, order, req);
		assertEquals(List.of(), names());
	}
}
