/*
 * Checks gift card balance changes through a shared console host. Each test compares balances with
 * one read at its own start, since other tests in the class may already have changed the card's
 * balance.
 */
package valrorel.eft.solveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valrorel.eft.solveconnect.HostSession.assertSuccessful;
import static valrorel.eft.solveconnect.HostSession.field;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gift card reload, balance and redeem, as the host drives them.
 */
class GiftCardJobsTest {
	private static HostSession host;

	@BeforeAll
	static void start() throws Exception {
		host = new HostSession();
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	/**
	 * Runs a balance enquiry, asserts that it succeeded and parses the RESULT balance. BigDecimal
	 * equality includes scale, so 20.00 and 20.0 would not compare equal.
	 */
	private static BigDecimal balance() throws Exception {
		String printed = host.run("giftbalance");
		assertSuccessful(printed, true);
		return new BigDecimal(field(printed, "balance"));
	}

	@Test
	void reloadAddsToTheBalanceAndRedeemTakesFromIt() throws Exception {
		BigDecimal opening = balance();

		String reload = host.run("giftreload 20.00");
		assertSuccessful(reload, true);
		// Example: an opening balance of 35.00 must read 55.00 both in the reload's RESULT line
		// and in a fresh enquiry.
		assertEquals(opening.add(new BigDecimal("20.00")), new BigDecimal(field(reload, "balance")));
		assertEquals(opening.add(new BigDecimal("20.00")), balance());

		assertSuccessful(host.run("giftredeem 5.00"), true);
		// A 20.00 reload followed by a 5.00 redeem is a net change of +15.00.
		assertEquals(opening.add(new BigDecimal("15.00")), balance());
	}

	@Test
	void redeemWhoseReceiptsCannotPrintIsReversedBackOntoTheCard() throws Exception {
		assertSuccessful(host.run("giftreload 10.00"), true);
		BigDecimal opening = balance();
		// With the printer off the redeem's receipts fail, and the n answer to the prompt that
		// follows is expected to reverse the redeem and leave the balance as it was.
		String printed = host.runWithPrinterOff("giftredeem 5.00", "n");

		assertSuccessful(printed, false);
		assertTrue(printed.contains("MESSAGE: Reversal successful"), printed);
		assertEquals(opening, balance());
	}

	@Test
	void redeemOverTheBalanceIsDeclined() throws Exception {
		BigDecimal opening = balance();

		// The redeem asks for 1.00 more than the balance, and the declined redeem must leave the
		// balance untouched.
		assertSuccessful(host.run("giftredeem " + opening.add(new BigDecimal("1.00"))), false);
		assertEquals(opening, balance());
	}
}
