/*
 * Runs ManagedMetadataUtils against a SharePointStub that is started fresh for each test. The
 * setup adds a group for another site and then the /sites/hr group with one manager and a
 * Departments term set. The tests add terms and labels through the stub and read them back through
 * the chain getServiceId, findActiveTermSet, findTermByName, then findLabelByName or listLabels.
 * They then check what the utils return, or what a sync wrote, against the stub's own records. One
 * test checks how often a call is retried while the term store is offline.
 */
package com.renronor.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaria.afc.cloud.office365.sharepoint.SharePointClient;
import com.ixdaria.alrero.ServiceId;
import com.ixdaria.alrero.SyncContext;
import com.ixdaria.alrero.Term;
import com.ixdaria.alrero.TermGroup;
import com.ixdaria.alrero.TermLabel;
import com.ixdaria.alrero.TermParent;
import com.ixdaria.alrero.TermSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.SharePointStub;

class ManagedMetadataUtilsTest
{
	private SharePointStub sp;
	private SharePointClient client;
	private String url;
	/**
	 * All calls share this context. The last test relies on the first RetryPolicy value, 3, which
	 * its expected message reports as the number of retries.
	 */
	private final RequestContext req = new RequestContext("target", new RetryPolicy(3, 1, 10000));
	private String setId;

	@BeforeEach
	void start() throws Exception
	{
		// The 1031 passed here shows up as the second language of the store, so the tests expect
		// the lcids 1033 and 1031.
		sp = new SharePointStub(1031);
		sp.start();
		client = new SharePointClient(sp.issueToken());
		url = sp.getSiteUrl("/sites/hr");
		// A group of another site is added first, so findActiveTermSet must choose the /sites/hr
		// group rather than the first group it meets.
		sp.addGroup("Other", "", "/sites/sales");
		String group = sp.addGroup("Corporate", "Company terms", "/sites/hr");
		((org.json.JSONArray) sp.props(group).get("GroupManagerPrincipalNames")).put("i:0#.f|membership|ann@example.com");
		setId = sp.addTermSet(group, "Departments");
	}

	@AfterEach
	void stop()
	{
		sp.stop();
	}

	/**
	 * Turns labels into their values in the same order, so that they compare with List.of.
	 */
	private static List<String> values(List<TermLabel> labels)
	{
		List<String> ret = new ArrayList<String>();
		labels.forEach(l -> ret.add(l.getValue()));
		return ret;
	}

	@Test
	void readsTheSiteGroupItsTermSetsAndTermsWithTheirLabels() throws Exception
	{
		// HR gets a 1033 label added with false, which the test later reads as a synonym, and a
		// 1031 label added with true, which it reads as the 1031 default label. Payroll is added
		// as a child of HR.
		String hr = sp.addTerm(setId, "HR");
		sp.addLabel(hr, 1033, "Human Resources", false);
		sp.addLabel(hr, 1031, "Personal", true);
		sp.addTerm(hr, "Payroll");

		ServiceId pid = ManagedMetadataUtils.getServiceId(client, url, req);
		assertEquals(List.of("1033", "1031"), pid.getLcids());
		TermGroup group = ManagedMetadataUtils.findActiveTermSet(client, url, pid, req);
		assertEquals("Corporate", group.getName());
		assertEquals(List.of("i:0#.f|membership|ann@example.com"), group.getGroupManagers());
		// The names asked for here and below are lower case, so the lookup must ignore case to
		// find Departments and HR.
		TermSet set = ManagedMetadataUtils.findTermByName(client, url, pid, new TermParent(group), "departments", req);
		assertEquals("Departments", set.getLocalizedName("1033"));
		Term term = ManagedMetadataUtils.findLabelByName(client, url, pid, new TermParent(set), "hr", req);
		assertEquals("HR", term.getDefaultLabel("1033").getValue());
		assertEquals(List.of("Human Resources"), values(term.getSynonyms("1033")));
		assertEquals("Personal", term.getDefaultLabel("1031").getValue());
		// listLabels on the HR term lists its child terms, so its first entry is Payroll.
		assertEquals("Payroll", ManagedMetadataUtils.listLabels(client, url, pid, new TermParent(term), ManagedMetadataUtils$Mode.NONE, req).get(0).getName());
	}

	@Test
	void syncByPositionRenamesAndDeletesTheTargetsSynonymsAndTakesTheOriginalsName() throws Exception
	{
		// The original Sales has the synonyms A and X, and the target Sale has A, B and C. The
		// FULL listing is expected in creation order, so get(0) is Sales and get(1) is Sale.
		String original = sp.addTerm(setId, "Sales");
		sp.addLabel(original, 1033, "A", false);
		sp.addLabel(original, 1033, "X", false);
		String target = sp.addTerm(setId, "Sale");
		for (String s : new String[] { "A", "B", "C" }) {
			sp.addLabel(target, 1033, s, false);
		}
		ServiceId pid = ManagedMetadataUtils.getServiceId(client, url, req);
		List<Term> terms = ManagedMetadataUtils.listLabels(client, url, pid, new TermParent(ManagedMetadataUtils.findTermByName(client, url, pid,
			new TermParent(ManagedMetadataUtils.findActiveTermSet(client, url, pid, req)), "Departments", req)), ManagedMetadataUtils$Mode.FULL, req);
		SyncContext context = new SyncContext(terms.get(0), new HashMap<String, String>());
		// Pairing by position keeps A, turns B into X and deletes C, which has no counterpart,
		// while the default name Sale becomes Sales. The original must come out unchanged.
		context.matchSynonymsByPosition = true;

		ManagedMetadataUtils.applyLabelFull(client, url, pid, terms.get(1), context, req);

		assertEquals(List.of("Sales", "A", "X"), sp.labels(target, 1033));
		assertEquals(List.of("Sales", "A", "X"), sp.labels(original, 1033));
	}

	@Test
	void retriesWhileTheTermStoreIsOfflineAndGivesUpAfterThePolicysRetries() throws Exception
	{
		// The stub answers as offline three times, and with three retries the fourth try succeeds.
		sp.offline = 3;
		assertEquals(List.of("1033", "1031"), ManagedMetadataUtils.getServiceId(client, url, req).getLcids());
		// Four offline answers outlast the retries, and the error must name the call, the site
		// URL, the retry count and the store's message.
		sp.offline = 4;
		Exception e = assertThrows(Exception.class, () -> ManagedMetadataUtils.getServiceId(client, url, req));
		assertEquals("getTermStore on " + url + " failed after 3 retries: The operation is not valid because term store is not online.", e.getMessage());
	}
}
