/*
 * Runs end-to-end card jobs through one console host that every test in the class shares; the host
 * starts once before the tests and quits after them. Each test types commands, waits for the DONE
 * line, and then checks the RESULT fields and the display, event and receipt lines that the host
 * printed. Because the host and the service are shared, a test depends on state its own earlier
 * commands left behind, such as a sale's reference before voiding it or the last receipts before a
 * reprint.
 */
package valrorel.eft.solveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.solveconnect.HostSession.assertSuccessful;
import static valrorel.eft.solveconnect.HostSession.field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sale, refund, cashback, void, card read, reprint and abort, as the host drives them.
 */
class CardPaymentJobsTest {
	private static HostSession host;

	@BeforeAll
	static void start() throws Exception {
		host = new HostSession();
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	/** The lines of the merchant or customer receipt that was printed. */
	private static String receipt(String printed, String copy) {
		// A receipt starts at its header line and continues while lines start with the body
		// prefix. Example: header, RECEIPT| AUTH 1234, DONE sale yields the first two lines only.
		int start = printed.indexOf("RECEIPT " + copy + " copy\n");
		assertTrue(start >= 0, "no " + copy + " receipt in:\n" + printed);
		StringBuilder lines = new StringBuilder();
		for (String line : printed.substring(start).split("\n")) {
			// The header does not start with the body prefix, so the check is skipped while
			// nothing has been collected yet.
			if (lines.length() > 0 && !line.startsWith("RECEIPT| ")) {
				break;
			}
			lines.append(line).append('\n');
		}
		return lines.toString();
	}

	@Test
	void saleIsAuthorisedAndItsReceiptsPrinted() throws Exception {
		String printed = host.run("sale 12.34");

		assertSuccessful(printed, true);
		assertEquals("12.34", field(printed, "tender"));
		assertEquals("GBP", field(printed, "currency"));
		String authCode = field(printed, "authCode");
		// Both an empty auth code and the word null are rejected.
		assertTrue(authCode.length() > 0 && !authCode.equals("null"), printed);
		assertTrue(printed.contains("DISPLAY: INSERT CARD"), printed);
		assertTrue(printed.contains("EVENT CardInserted"), printed);
		assertTrue(receipt(printed, "merchant").contains(authCode), printed);
		assertTrue(receipt(printed, "customer").contains("12.34"), printed);
	}

	@Test
	void saleIsAuthorisedWhenTheReferenceFormatHasNoStorePart() throws Exception {
		// The reference format setting applies to a separate host used only by this test, and
		// try-with-resources quits that host afterwards.
		try (HostSession noStore = new HostSession("TransactionReferenceFormat=PPTTTTTT")) {
			assertSuccessful(noStore.run("sale 4.56"), true);
		}
	}

	@Test
	void refundIsAuthorised() throws Exception {
		String printed = host.run("refund 5.00");

		assertSuccessful(printed, true);
		assertEquals("5.00", field(printed, "tender"));
		assertTrue(receipt(printed, "customer").toUpperCase().contains("REFUND"), printed);
	}

	@Test
	void purchaseWithCashbackReturnsTheCashback() throws Exception {
		String printed = host.run("sale 20.00 5.00");

		assertSuccessful(printed, true);
		assertEquals("5.00", field(printed, "cashback"));
	}

	@Test
	void aSaleIsVoidedOnceAndAnUnknownReferenceIsDeclined() throws Exception {
		String reference = field(host.run("sale 7.00"), "acquirerReference");

		// The first void cancels the payment, so a second void of the same reference is expected
		// to fail, as is a void of a reference that was never issued.
		assertSuccessful(host.run("void " + reference), true);
		assertSuccessful(host.run("void " + reference), false);
		assertSuccessful(host.run("void NO-SUCH-REFERENCE"), false);
	}

	@Test
	void cardReadGivesTheCardOnTheReader() throws Exception {
		String printed = host.run("cardread");

		assertSuccessful(printed, true);
		// The expected PAN is read from the service's own settings instead of being written into
		// the test.
		assertEquals(HostSession.service.get("card.pan"), field(printed, "pan"));
	}

	@Test
	void reprintPrintsTheLastReceiptsAgain() throws Exception {
		String sale = host.run("sale 3.21");
		String printed = host.run("reprint");

		assertSuccessful(printed, true);
		assertEquals(receipt(sale, "merchant"), receipt(printed, "merchant"));
		assertEquals(receipt(sale, "customer"), receipt(printed, "customer"));
	}

	@Test
	void saleAbortedWhileTheServiceWaitsForTheCardIsCancelled() throws Exception {
		// The long card wait keeps the sale pending so the abort arrives while the service still
		// waits for the card; closing the setting restores the old value.
		try (AutoCloseable slowCard = HostSession.serviceSetting("cardWaitMs", "20000")) {
			// type returns without waiting, so the abort can be typed while the sale runs, and
			// mark later locates the sale's output.
			int mark = host.type("sale 9.99");
			// The pause gives the sale time to reach the card wait before the abort is typed.
			Thread.sleep(1500);
			host.type("abort");
			String printed = host.awaitDone(mark, "sale");

			assertSuccessful(printed, false);
			assertEquals("6", field(printed, "errorCode"));
			assertTrue(printed.contains("Transaction cancelled"), printed);
		}
	}
}
