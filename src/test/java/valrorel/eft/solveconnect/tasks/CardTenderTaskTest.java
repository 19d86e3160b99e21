/*
 * Checks that CardTenderTask.setTokenAndOrigin, given a token with no origin, writes a TOKEN
 * element with origin central into a submit payment request from factory code 4, as seen in the
 * serialised XML.
 */
package valrorel.eft.solveconnect.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import valrorel.eft.solveconnect.posmessage.ISubmitPaymentRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;

class CardTenderTaskTest {

	@Test
	void aStoredTokenWithoutAnOriginIsSentAsACentralToken() throws Exception {
		ISubmitPaymentRequest request = (ISubmitPaymentRequest) POSRequestFactory.newInstance(4);
		request.setTransactionNumber("07");
		request.setSourceID("POS1");

		new CardTenderTask().setTokenAndOrigin(request, "TKN0005");

		Element token = new SAXBuilder().build(new ByteArrayInputStream(request.toBytes()))
				.getRootElement().getDescendants(Filters.element("TOKEN")).next();
		assertEquals("TKN0005", token.getText());
		assertEquals("central", token.getAttributeValue("origin"));
	}
}
