/*
 * Checks how SolveMessageFactory.newInstance turns raw RLSOLVE_MSG bytes into message objects. The
 * element and name attribute inside POI_MSG pick the response class, RESULT and ERRORS become the
 * error code and text, and nested payment and eGift data come back through getters. A name it does
 * not know, or XML it cannot parse, gives null.
 */
package valrorel.eft.solveconnect.solvemessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SolveMessageFactoryTest {

	/**
	 * Wraps a POI_MSG fragment in the envelope with a fixed MESSAGE header and encodes it as
	 * UTF-8, so each test supplies only the body.
	 */
	private static ISolveMessage parse(String poiMessage) {
		return SolveMessageFactory.newInstance(("<RLSOLVE_MSG version=\"5.0\"><MESSAGE><TRANS_NUM>05</TRANS_NUM>"
				+ "<SOURCE_ID>POS1</SOURCE_ID></MESSAGE>" + poiMessage + "</RLSOLVE_MSG>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void replyBecomesItsResponseClassWithoutError() {
		ISolveMessage message = parse("<POI_MSG type=\"administrative\"><ADMIN name=\"voidTransactionResponse\">"
				+ "<RESULT>success</RESULT><RESPONSE>cancelled</RESPONSE></ADMIN></POI_MSG>");

		assertTrue(message instanceof VoidTransactionResponse);
		// 20 is the type number expected for a void response. The successful reply carries no
		// ERRORS, so error code 0 and an empty error text are expected rather than null.
		assertEquals(20, message.getMessageType());
		assertTrue(((IVoidTransactionResponse) message).getCancelledResponse());
		assertEquals(0, ((ISolveResponse) message).getErrorCode());
		assertEquals("", ((ISolveResponse) message).getErrorText());
	}

	@Test
	void errorsAreAttachedToAKnownResponse() {
		ISolveMessage message = parse("<POI_MSG type=\"administrative\"><ADMIN name=\"probeAuthHostResponse\">"
				+ "<RESULT>failure</RESULT><ERRORS><ERROR code=\"200001\">PED not logged on</ERROR></ERRORS>"
				+ "</ADMIN></POI_MSG>");

		assertTrue(message instanceof ProbeAuthHostResponse);
		assertEquals("PED not logged on", ((ISolveResponse) message).getErrorText());
		assertEquals(200001, ((ISolveResponse) message).getErrorCode());
	}

	@Test
	void errorsAloneBecomeAnErrorResponse() {
		ISolveMessage message = parse("<POI_MSG type=\"error\"><ERRORS><ERROR code=\"404\">Unknown transaction</ERROR>"
				+ "</ERRORS></POI_MSG>");

		assertTrue(message instanceof ErrorResponse);
		// A POI_MSG holding only ERRORS and no named request element becomes type 1, with the code
		// attribute read as an int.
		assertEquals(1, message.getMessageType());
		assertEquals("Unknown transaction", ((IErrorResponse) message).getErrorText());
		assertEquals(404, ((IErrorResponse) message).getErrorCode());
	}

	@Test
	void cardholderVerificationParametersComeFromTheCardholderResult() {
		ISolveMessage message = parse("<POI_MSG type=\"transactional\"><TRANS name=\"processTransactionResponse\">"
				+ "<RESULT>success</RESULT><PAYMENT><PAYMENT_RESULT>on-line</PAYMENT_RESULT><TRANSACTION source=\"icc\">"
				+ "<AUTH_CODE>123405</AUTH_CODE><CARDHOLDER_RESULT customer=\"present\" verification=\"pin\">000000"
				+ "</CARDHOLDER_RESULT></TRANSACTION></PAYMENT></TRANS></POI_MSG>");

		// The customer and verification attributes of CARDHOLDER_RESULT are expected joined with a
		// dot; its text 000000 plays no part.
		assertEquals("present.pin", ((IProcessTransactionResponse) message).getCardholderVerificationParameters());
	}

	@Test
	void giftCardAnswerIsAnEGiftAdminResponseWithItsBalances() {
		ISolveMessage message = parse("<POI_MSG type=\"eGiftAdmin\"><EGIFT_ADMIN name=\"getBalanceResponse\">"
				+ "<RESULT>success</RESULT><CARD><PAN>9000000000000001</PAN><BALANCE><OPENING>3000</OPENING>"
				+ "<CLOSING>2500</CLOSING></BALANCE></CARD></EGIFT_ADMIN></POI_MSG>");

		assertEquals(ISolveMessage.EGIFT_ADMIN_RESPONSE, message.getMessageType());
		IEGiftAdminResponse response = (IEGiftAdminResponse) message;
		assertTrue(response.getSuccessResult());
		assertEquals("9000000000000001", response.getPAN());
		// Balances arrive in minor units, so OPENING 3000 must read back as 30.00 with scale 2,
		// which BigDecimal.equals also compares.
		assertEquals(new BigDecimal("30.00"), response.getOpeningBalance());
		assertEquals(new BigDecimal("25.00"), response.getClosingBalance());
	}

	@Test
	void unknownOrBrokenMessagesGiveNull() {
		// A well-formed message with an unknown response name, then truncated XML: both must give
		// null rather than throw.
		assertNull(parse("<POI_MSG type=\"administrative\"><ADMIN name=\"noSuchResponse\"/></POI_MSG>"));
		assertNull(SolveMessageFactory.newInstance("<RLSOLVE_MSG><POI_MSG>".getBytes(StandardCharsets.UTF_8)));
	}
}
