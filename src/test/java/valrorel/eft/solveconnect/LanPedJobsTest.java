/*
 * Runs PED logon and logoff through a host configured for a LAN PED at the local address. Whether
 * the PED is logged on is read directly from the service rather than from the host's output. Every
 * test first logs the PED off through maintenance option 8, so each one starts from the same state
 * whatever order they run in.
 */
package valrorel.eft.solveconnect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.solveconnect.HostSession.assertSuccessful;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logon, logoff and the PED options of the maintenance menu with a LAN PED.
 */
class LanPedJobsTest {
	private static HostSession host;

	@BeforeAll
	static void start() throws Exception {
		// The logoff delay is short enough for the delayed logoff to be seen within the logoff
		// test's polling window. The pairing message setting lets the slow logon test see the
		// pairing prompt.
		host = new HostSession("PEDConnection=lan", "PEDIP=127.0.0.1", "PEDLogoffDelayTime=1", "ShowPairingMessage=true");
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	private static boolean pedLoggedOn() {
		// Asks the service, keyed by the PED address the session defines.
		return HostSession.service.isPedLoggedOn(HostSession.PED);
	}

	private static void maintenance(int option) throws Exception {
		// Picks the option and then 0 to leave the menu; the check that option 8 is listed
		// confirms the PED options were shown.
		String printed = host.run("maintenance", Integer.toString(option), "0");
		assertTrue(printed.contains("8. PED logoff"), printed);
	}

	@Test
	void maintenanceLogsThePedOnAndOff() throws Exception {
		maintenance(8);
		assertFalse(pedLoggedOn());
		maintenance(7);
		assertTrue(pedLoggedOn());
		maintenance(8);
		assertFalse(pedLoggedOn());
	}

	@Test
	void posLogonLogsThePedOnBeforeTheNextRequest() throws Exception {
		maintenance(8);

		// A POS logon on its own does not log the PED on; the test expects that to happen only
		// when the next request, a card read, runs.
		assertSuccessful(host.run("logon"), true);
		assertFalse(pedLoggedOn());
		assertSuccessful(host.run("cardread"), true);
		assertTrue(pedLoggedOn());
	}

	@Test
	void logonPedLogsItOnAndLogoffLogsItOffAfterTheDelay() throws Exception {
		maintenance(8);

		String printed = host.run("logon ped");
		assertSuccessful(printed, true);
		assertTrue(printed.contains("MESSAGE: PED Logon successful"), printed);
		assertFalse(printed.contains("Start PED pairing"), printed);
		assertTrue(pedLoggedOn());

		assertSuccessful(host.run("logoff"), true);
		// Straight after logoff the PED is still logged on because logoff waits for the configured
		// delay; the loop then polls for up to 15 seconds.
		assertTrue(pedLoggedOn());
		long end = System.currentTimeMillis() + 15000;
		while (pedLoggedOn() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertFalse(pedLoggedOn());
	}

	@Test
	void aSlowPedLogonShowsThePairingPrompt() throws Exception {
		maintenance(8);
		// The slowed PED logon is expected to make the host show the pairing prompt, which a quick
		// logon must not show.
		try (AutoCloseable slowPed = HostSession.serviceSetting("pedLogOnDelayMs", "3000")) {
			String printed = host.run("logon ped");

			assertSuccessful(printed, true);
			assertTrue(printed.contains("DISPLAY: Start PED pairing"), printed);
		}
	}
}
