/*
 * Drives card sales whose course depends on service settings and on the answers typed at the
 * host's prompts, using a host with PromptForCashbackCharge enabled. Each decision is switched on
 * for a single test through serviceSetting in try-with-resources, so it is restored even when an
 * assertion fails. The answers are typed straight after the command, in the order the prompts are
 * expected, so adding or removing a prompt shifts every answer after it.
 */
package valrorel.eft.solveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.solveconnect.HostSession.assertSuccessful;
import static valrorel.eft.solveconnect.HostSession.field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the PED and the service ask during a card payment, and how it ends: declines, cashback and
 * gratuity keyed at the POS, signature and referral decisions, customer not present, DCC, and the
 * reversal of a payment whose receipts can't print.
 */
class PaymentDecisionJobsTest {
	private static HostSession host;

	@BeforeAll
	static void start() throws Exception {
		host = new HostSession("PromptForCashbackCharge=true");
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	@Test
	void overTheCardLimitIsDeclinedAndAHotCardIsDeclinedWithItsMessage() throws Exception {
		// The service is expected to decline this amount, printing an empty auth code, a Declined
		// message and a declined receipt.
		String declined = host.run("sale 500.01");

		assertSuccessful(declined, false);
		assertEquals("", field(declined, "authCode"));
		assertTrue(declined.contains("MESSAGE: Declined"), declined);
		assertTrue(declined.contains("RECEIPT| DECLINED"), declined);

		// With the card status set to hot, an ordinary amount is declined with the retain message.
		try (AutoCloseable hot = HostSession.serviceSetting("card.status", "hot")) {
			String printed = host.run("sale 10.00");

			assertSuccessful(printed, false);
			assertTrue(printed.contains("MESSAGE: Hot card: retain the card"), printed);
		}
	}

	@Test
	void cashbackOfferedAtThePedIsPaidWithItsCharge() throws Exception {
		try (AutoCloseable cashback = HostSession.serviceSetting("card.cashback", "true")) {
			// The answers are 5.00 for the cashback prompt and 0.50 for the cashback charge
			// prompt. Tender 25.50 = 20.00 sale + 5.00 cashback + 0.50 charge.
			String printed = host.run("sale 20.00", "5.00", "0.50");

			assertSuccessful(printed, true);
			assertTrue(printed.contains("ENTER AMOUNT: Cashback required?"), printed);
			assertEquals("5.00", field(printed, "cashback"));
			assertEquals("0.50", field(printed, "surcharge"));
			assertEquals("25.50", field(printed, "tender"));
		}
	}

	@Test
	void gratuityKeyedAtThePosIsAddedToTheTender() throws Exception {
		try (AutoCloseable gratuity = HostSession.serviceSetting("gratuity", "true")) {
			// Tender 11.50 = 10.00 sale + 1.50 gratuity keyed at the prompt.
			String printed = host.run("sale 10.00", "1.50");

			assertSuccessful(printed, true);
			assertEquals("1.50", field(printed, "gratuity"));
			assertEquals("11.50", field(printed, "tender"));
		}
	}

	@Test
	void signatureAcceptedAuthorisesAndSignatureDeclinedCancels() throws Exception {
		try (AutoCloseable signature = HostSession.serviceSetting("card.cvm", "signature")) {
			String accepted = host.run("sale 10.00", "y");

			assertSuccessful(accepted, true);
			// The signature voucher must be printed before the signature check is asked, so its
			// index must be found and must be lower than the question's index.
			int voucher = accepted.indexOf("RECEIPT| CARDHOLDER SIGNATURE");
			assertTrue(voucher >= 0 && voucher < accepted.indexOf("QUESTION: Check the customer's signature"), accepted);

			String declined = host.run("sale 10.00", "n");

			assertSuccessful(declined, false);
			// Answering n to the signature check fails the sale with error code 6, the same code
			// the card payment tests expect for an aborted sale.
			assertEquals("6", field(declined, "errorCode"));
		}
	}

	@Test
	void referralIsAuthorisedWithTheAuthCodeKeyedAtThePos() throws Exception {
		// The service is expected to refer this amount; the code typed at the prompt becomes the
		// result's auth code.
		String printed = host.run("sale 300.00", "998877");

		assertSuccessful(printed, true);
		assertTrue(printed.contains("ENTER TEXT: Call auth centre"), printed);
		assertEquals("998877", field(printed, "authCode"));
	}

	@Test
	void customerNotPresentSaleReportsWhetherTheSecurityCodeMatched() throws Exception {
		// cnp with a security code skips card insertion; the test expects code 123 to match and
		// code 999 not to match.
		String matched = host.run("sale 10.00 cnp 123");

		assertSuccessful(matched, true);
		assertFalse(matched.contains("INSERT CARD"), matched);
		assertEquals("matched", field(matched, "securityCodeResponse"));
		assertEquals("not_matched", field(host.run("sale 10.00 cnp 999"), "securityCodeResponse"));
	}

	@Test
	void dccAcceptedIsReportedWithTheConvertedAmountAndDeclinedWithNone() throws Exception {
		// The card currency setting makes the PED offer the converted amount, which the y and n
		// answers accept or decline.
		try (AutoCloseable euroCard = HostSession.serviceSetting("card.currency", "978")) {
			String accepted = host.run("sale 10.00", "y");

			assertSuccessful(accepted, true);
			assertTrue(accepted.contains("QUESTION: Pay in EUR 11.70?"), accepted);
			// When conversion is accepted, the tender stays at 10.00 in the sale's currency, and
			// the converted amount is reported in a separate tender: 10.00 × 1.1700 = 11.70.
			assertTrue(accepted.contains("dccTender=EPSTender[id=DCC Accepted, value=11.70 (1), currency=EUR, exchangeRate=1.1700]"), accepted);
			assertEquals("10.00", field(accepted, "tender"));

			String declined = host.run("sale 10.00", "n");

			assertSuccessful(declined, true);
			// When conversion is declined the sale still succeeds, reporting a zero-value
			// conversion tender.
			assertTrue(declined.contains("dccTender=EPSTender[id=DCC Declined, value=0 "), declined);
		}
	}

	@Test
	void saleWhoseReceiptsCannotPrintIsReversedWhenTheReprintIsCancelled() throws Exception {
		// With the printer off the receipts fail, and the n answer to the print failure question
		// is expected to reverse the sale and leave the auth code empty.
		String printed = host.runWithPrinterOff("sale 5.00", "n");

		assertSuccessful(printed, false);
		assertEquals("", field(printed, "authCode"));
		assertTrue(printed.contains("QUESTION: Receipt print failed"), printed);
		assertTrue(printed.contains("MESSAGE: Reversal successful"), printed);
	}
}
