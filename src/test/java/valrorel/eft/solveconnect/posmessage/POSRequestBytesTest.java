/*
 * Checks the XML written by requests from POSRequestFactory. Each test builds a request by its
 * factory code, fills the shared header through parse, serialises it with toBytes and reads the
 * bytes back with JDOM. It then compares the RLSOLVE_MSG envelope, the MESSAGE header and the
 * POI_MSG body with expected values.
 */
package valrorel.eft.solveconnect.posmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class POSRequestBytesTest {

	/**
	 * Sets the header fields on the request object itself before serialising, so the caller's
	 * request is changed as well. DEVICE_ID is expected as host and port joined by a colon, with a
	 * targeted attribute of yes.
	 */
	private static Element parse(IPOSMessage request) throws Exception {
		request.setTransactionNumber("07");
		request.setSourceID("POS1");
		request.setDeviceID("127.0.0.1", 5001);
		return new SAXBuilder().build(new ByteArrayInputStream(request.toBytes())).getRootElement();
	}

	@Test
	void voidRequestCarriesTheEnvelopeAndTheReference() throws Exception {
		IVoidTransactionRequest request = (IVoidTransactionRequest) POSRequestFactory.newInstance(8);
		request.setTransactionReference("REF-1");

		Element root = parse(request);

		assertEquals("RLSOLVE_MSG", root.getName());
		assertEquals("5.0", root.getAttributeValue("version"));
		Element message = root.getChild("MESSAGE");
		assertEquals("07", message.getChildText("TRANS_NUM"));
		assertEquals("POS1", message.getChildText("SOURCE_ID"));
		assertEquals("127.0.0.1:5001", message.getChildText("DEVICE_ID"));
		assertEquals("yes", message.getChild("DEVICE_ID").getAttributeValue("targeted"));
		Element admin = root.getChild("POI_MSG").getChild("ADMIN");
		assertEquals("voidTransaction", admin.getAttributeValue("name"));
		assertEquals("REF-1", admin.getChild("TRANSACTION").getAttributeValue("reference"));
	}

	@Test
	void giftCardReloadSendsTheAmountInMinorUnitsWithNumericCodes() throws Exception {
		IEGiftAdminRequest request = (IEGiftAdminRequest) POSRequestFactory.newInstance(107);
		// 20.50 given in major units must come out as TOTAL 2050 in minor units, and the padded
		// country code must be sent trimmed as 826.
		request.setTotalAmount(new BigDecimal("20.50"));
		request.setCurrencyCode(826);
		request.setCountryCode(" 826 ");

		Element egift = parse(request).getChild("POI_MSG").getChild("EGIFT_ADMIN");

		assertEquals("reload", egift.getAttributeValue("name"));
		Element amount = egift.getChild("TRANSACTION").getChild("AMOUNT");
		assertEquals("2050", amount.getChildText("TOTAL"));
		assertEquals("826", amount.getAttributeValue("currency"));
		assertEquals("826", amount.getAttributeValue("country"));
	}
}
