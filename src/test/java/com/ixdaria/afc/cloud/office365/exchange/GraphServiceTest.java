/*
 * Starts a GraphDriveStub with five groups, g1 to g5, of which the odd-numbered ones are also
 * teams. It builds a GraphService over a CloudClient whose access points at the stub. The pagers
 * are iterators that fetch pages as they are consumed. The stub's throttle field makes it refuse
 * that many requests, and GraphService retries up to its maxTries.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alrero.cbs.CloudClient;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.microsoft.graph.resource.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GraphDriveStub;

/**
 * Microsoft 365 directory listing through GraphService against the Graph stand-in: groups and
 * teams paged by skip token, a throttled page retried by the task runner, and throttling that
 * outlasts the tries reported.
 */
class GraphServiceTest
{
	@TempDir
	File dir;

	private GraphDriveStub graph;

	@BeforeEach
	void start() throws IOException
	{
		graph = new GraphDriveStub(new File(dir, "graph"));
		graph.start();
		for (int i = 1; i <= 5; i++) {
			// i % 2 == 1 marks g1, g3 and g5 as teams, which the team pager must return in that
			// order.
			graph.addGroup("g" + i, "Group " + i, i % 2 == 1);
		}
	}

	@AfterEach
	void stop()
	{
		graph.stop();
	}

	private GraphService service(int maxTries)
	{
		// The client's access is set to a fresh refresh token and the stub's URLs, so each service
		// authenticates against this test's stub.
		CloudClient client = new CloudClient(CloudType.OneDrive4Biz, new CloudSettings(), "", "", "admin@example.com");
		client.setAccess(graph.issueRefreshToken(), graph.getServiceUrl(), graph.getTokenUrl());
		return new GraphService(client, maxTries);
	}

	private static List<String> ids(java.util.Iterator<Group> it)
	{
		List<String> ids = new ArrayList<String>();
		while (it.hasNext()) {
			ids.add(it.next().getId());
		}
		return ids;
	}

	@Test
	void listsGroupsAndTeamsOverPages()
	{
		assertEquals(List.of("g1", "g2", "g3", "g4", "g5"), ids(new GraphService$UnifiedGroupPager(service(1))));
		assertEquals(List.of("g1", "g3", "g5"), ids(new GraphService$TeamPager(service(1))));
	}

	@Test
	void throttledPageIsRetried()
	{
		// One refused request with three tries allowed: a later try succeeds and the pager still
		// returns all three teams.
		graph.throttle = 1;
		assertEquals(List.of("g1", "g3", "g5"), ids(new GraphService$TeamPager(service(3))));
		graph.throttle = 2;
		// Two refusals use up both tries, and the failure surfaces from iteration as an
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> ids(new GraphService$TeamPager(service(2))));
	}
}
