/*
 * Picks each maintenance menu option through a host using the session's default serial PED
 * connection and checks the message that is shown. Each pick leaves the menu with 0 and checks the
 * menu heading. A failed pick therefore reports the whole output in its assertion message.
 */
package valrorel.eft.solveconnect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each option of the maintenance menu with a serial PED, as the operator picks it.
 */
class MaintenanceJobsTest {
	private static HostSession host;

	@BeforeAll
	static void start() throws Exception {
		host = new HostSession();
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	/** Picks the option, then leaves the menu with 0. */
	private static String option(int option) throws Exception {
		String printed = host.run("maintenance", Integer.toString(option), "0");
		assertTrue(printed.contains("MENU: SolveConnect maintenance"), printed);
		return printed;
	}

	private static void assertShown(String printed, String text) {
		// Matches the text after the MESSAGE: prefix, so a longer message with the same start
		// still passes.
		assertTrue(printed.contains("MESSAGE: " + text), printed);
	}

	@Test
	void storeClosure() throws Exception {
		assertShown(option(1), "Store closure successful");
	}

	@Test
	void terminalDetailsArePrinted() throws Exception {
		String printed = option(2);

		assertTrue(printed.contains("RECEIPT merchant copy"), printed);
		// The serial number expected on the printed terminal details comes from the service's
		// settings.
		assertTrue(printed.contains(HostSession.service.get("terminal.serial")), printed);
		assertShown(printed, "Terminal details printed");
	}

	@Test
	void activatePed() throws Exception {
		assertShown(option(3), "PED activated");
	}

	@Test
	void testCardReadShowsTheCard() throws Exception {
		assertShown(option(4), "Card: " + HostSession.service.get("card.pan"));
	}

	@Test
	void testAuthHostShowsItOnline() throws Exception {
		assertShown(option(5), "Authorisation host online");
	}

	@Test
	void receiptReprintPrintsTheLastReceipts() throws Exception {
		// A sale runs first so the reprint option has receipts to print; the sale's own result is
		// not checked here.
		host.run("sale 4.56");
		String printed = option(6);

		assertTrue(printed.contains("RECEIPT merchant copy") && printed.contains("RECEIPT customer copy"), printed);
		assertShown(printed, "Receipts reprinted");
	}
}
