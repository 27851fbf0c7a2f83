/*
 * Runs the SNMP plug-in's get action through the Cordova host against a local snmpd on port 16161.
 * One agent is started before all tests and stopped after them. Each test builds its own host,
 * sends one call and waits for its single result.
 */
package com.samsung.srph.plugin;

import static com.samsung.srph.plugin.CordovaHost.assertError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.samsung.srph.plugin.CordovaHost.Host;

/** The get job against Debian's snmpd, started with src/test/resources/snmpd.conf. */
@RunWith(RobolectricTestRunner.class)
public class SNMPTest {
	private static Process agent;

	@BeforeClass
	public static void startAgent() throws Exception {
		// -f keeps snmpd in the foreground so destroying the process stops the agent, -C with -c
		// makes it read only the test config, and stderr is merged so its version banner can be
		// seen.
		agent = new ProcessBuilder("snmpd", "-f", "-C", "-c", "src/test/resources/snmpd.conf").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
		// Blocks until the agent prints its version banner, taken as the sign that it is ready, so
		// no test queries it too early.
		for (String line = out.readLine(); !line.startsWith("NET-SNMP version"); line = out.readLine())
			;
	}

	@AfterClass
	public static void stopAgent() {
		agent.destroy();
	}

	private static PluginResult get(String args) throws Exception {
		Host host = new Host(new android.content.Intent());
		host.exec("SNMP", "get", args);
		return host.result();
	}

	@Test
	public void getReadsTheAgentsValues() throws Exception {
		String[][] expected = { { "1,3,6,1,2,1,1,1,0", "SRPH test printer agent" }, { "1,3,6,1,2,1,1,6,0", "Test bench 7" } };
		for (String[] oid : expected) {
			// The arguments are host, port, the OID with commas between its parts, and the
			// community.
			PluginResult result = get("['127.0.0.1','16161','" + oid[0] + "','public']");
			assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
			assertTrue(result.getMessage(), new JSONObject(result.getMessage()).getString("value").contains(oid[1]));
		}
	}

	@Test
	public void getOfAnOidTheAgentLacksIsAnError() throws Exception {
		assertError("[get] Error: Response PDU", get("['127.0.0.1','16161','1,3,6,1,2,1,1,99,0','public']"));
	}

	@Test
	public void getWithAWrongCommunityTimesOut() throws Exception {
		// The agent gives no answer to an unknown community, so the plug-in reports its own
		// timeout.
		assertError("[get] Error: Agent Timeout", get("['127.0.0.1','16161','1,3,6,1,2,1,1,1,0','private']"));
	}

	@Test
	public void getWithoutArgumentsIsAnException() throws Exception {
		assertError("[get] Exception", get("[]"));
	}
}
