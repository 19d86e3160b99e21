package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.solveconnect.utilities.MathsFunction;

/**
 * The SOLVEconnect response message to an UPDATE PAYMENT request.
 * <p>
 * The POI_MSG element added to the request document has the following
 * general form.
 * </p>
 * <pre>
 * &lt;POI_MSG type="transactional"&gt;
 *     &lt;TRANS name="updatePaymentResponse"&gt;
 *         &lt;REQUIRED_INFO&gt;
 *             &lt;CASHBACK&gt;12.34&lt;/CASHBACK&gt;
 *             &lt;TOTAL&gt;56.78&lt;/TOTAL&gt;
 *             &lt;ADDRESS&gt;12 Hello World Street&lt;/ADDRESS&gt;
 *             &lt;POST_CODE&gt;AB1 5GW&lt;/POST_CODE&gt;
 *         &lt;/REQUIRED_INFO&gt;
 *     &lt;/TRANS&gt;
 * &lt;/POI_MSG&gt;
 * </pre>
 * <p>
 * The message is constructed by specifying (using the <code>set</code> methods
 * of the {@link IUpdatePaymentResponse interface}) whether each response data
 * item is required or otherwise and, where applicable, setting any values
 * known at the time. Values for data items that are not required or known will
 * default to <code>null</code> and so not be included in the constructed
 * message.
 * </p>
 * 
 * @see POSMessage
 * @see IUpdatePaymentResponse
 * 
 */
public class
UpdatePaymentResponse
extends POSMessage
implements IUpdatePaymentResponse {
	/**
	 * Each item has a required flag and a value; the item is sent when either is set, and without
	 * a value it is sent as an empty element.
	 */
	protected boolean cashbackIsRequired;
	protected BigDecimal cashbackAmount;
	protected boolean totalAmountIsRequired;
	protected BigDecimal totalAmount;
	protected boolean addressIsRequired;
	protected String address;
	protected boolean postCodeIsRequired;
	protected String postCode;

	/**
	 * Returns the document as an array of bytes.
	 * <p>
	 * The document is built on the first call only, so values set after that
	 * call are not reflected in later results.
	 * </p>
	 * 
	 * @return	the message as an array of bytes
	 * 
	 */
	@Override
	public byte[]
	toBytes() {
		XMLElement cashback   = null;
		XMLElement total      = null;
		XMLElement address    = null;
		XMLElement postCode   = null;
		XMLElement requiredInfo;
		XMLElement trans;
		XMLElement poiMessage;
		XMLElement request;

		// Build the document only once.
		if (! requestDocumentCreated()) {
			// Create the requested info elements if required; a required item
			// without a value is sent as an empty element.
			if (this.cashbackIsRequired || this.cashbackAmount != null) {
				cashback = XMLFactory.createXMLElement("CASHBACK");
				// A zero amount is sent as an empty CASHBACK element rather than as 0.00, the same
				// as an amount that is required but not known.
				if (MathsFunction.isNonZero((this.cashbackAmount))) {
					cashback.setText(MathsFunction.bigDecimalToText(this.cashbackAmount));
				}
			}
			if (this.totalAmountIsRequired || this.totalAmount != null) {
				total = XMLFactory.createXMLElement("TOTAL");
				// As with cashback, a required total with no value or a zero value gives an empty
				// TOTAL element.
				if (MathsFunction.isNonZero(this.totalAmount)) {
					total.setText(MathsFunction.bigDecimalToText(this.totalAmount));
				}
			}
			if (this.addressIsRequired || this.address != null) {
				address = XMLFactory.createXMLElement("ADDRESS");
				// Unlike the amounts, an empty string address is still written as text; only null
				// leaves the element empty.
				if (this.address != null) {
					address.setText(this.address);
				}
			}
			if (this.postCodeIsRequired || this.postCode != null) {
				postCode = XMLFactory.createXMLElement("POST_CODE");
				if (this.postCode != null) {
					postCode.setText(this.postCode);
				}
			}
			// A data item that is neither required nor known is left out
			// rather than sent empty.
			requiredInfo = XMLFactory.createXMLElement("REQUIRED_INFO");
			// Children are added in a fixed order, CASHBACK, TOTAL, ADDRESS, POST_CODE, whatever
			// order the setters were called in.
			if (cashback != null)   {requiredInfo.addChild(cashback);}
			if (total != null)      {requiredInfo.addChild(total);}
			if (address != null)    {requiredInfo.addChild(address);}
			if (postCode != null)  {requiredInfo.addChild(postCode);}
			trans = XMLFactory.createXMLElement("TRANS");
			trans.setAttribute("name", "updatePaymentResponse");
			trans.addChild(requiredInfo);
			poiMessage = XMLFactory.createXMLElement("POI_MSG");
			poiMessage.setAttribute("type", "transactional");
			poiMessage.addChild(trans);
			request = initialiseRequestDocument();
			request.addChild(poiMessage);
		}
		// Return the (either already existing or just now created) document as
		// an array of bytes.
		return super.toBytes();
	}

	/**
	 * Sets whether the cashback amount is required.
	 *
	 * @param	cashbackIsRequired
	 * 			if <code>true</code> then this data item is present in the
	 * 			message even when it has no value
	 * 
	 * @see		IUpdatePaymentResponse
	 * 
	 */
	@Override
	public void
	setCashbackIsRequired(boolean cashbackIsRequired) {
		this.cashbackIsRequired = cashbackIsRequired;
	}

	/**
	 * Sets whether the total transaction amount is required.
	 *
	 * @param	totalAmountIsRequired
	 * 			if <code>true</code> then this data item is present in the
	 * 			message even when it has no value
	 * 
	 * @see		IUpdatePaymentResponse
	 * 
	 */
	@Override
	public void
	setTotalAmountIsRequired(boolean totalAmountIsRequired) {
		this.totalAmountIsRequired = totalAmountIsRequired;
	}

	/**
	 * Sets the cashback amount. A zero amount is sent as an empty element.
	 *
	 * @param	cashbackAmount
	 * 			containing the number of units of currency in whole and fractional
	 * 			parts
	 * 
	 * @see		IUpdatePaymentResponse
	 * 
	 */
	@Override
	public void
	setCashbackAmount(BigDecimal cashbackAmount) {
		this.cashbackAmount = cashbackAmount;
	}

	/**
	 * Sets the total transaction amount. A zero amount is sent as an empty
	 * element.
	 *
	 * @param	totalAmount
	 * 			containing the number of units of currency in whole and fractional
	 * 			parts
	 * 
	 * @see		IUpdatePaymentResponse
	 * 
	 */
	@Override
	public void
	setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	/**
	 * Sets whether the cardholder's address is required.
	 *
	 * @param	addressIsRequired
	 * 			if <code>true</code> then this data item is present in the
	 * 			message even when it has no value
	 * 
	 * @see		IUpdatePaymentResponse
	 * 
	 */
	@Override
	public void
	setAddressIsRequired(boolean addressIsRequired) {
		this.addressIsRequired = addressIsRequired;
	}

	/**
	 * Sets the cardholder's address.
	 *
	 * @param	address
	 * 			containing the address of the cardholder
	 * 
	 * @see		IUpdatePaymentResponse
	 * 
	 */
	@Override
	public void
	setAddress(String address) {
		this.address = address;
	}

	/**
	 * Sets whether the cardholder's post or zip code is required.
	 *
	 * @param	postCodeIsRequired
	 * 			if <code>true</code> then this data item is present in the
	 * 			message even when it has no value
	 * 
	 * @see		IUpdatePaymentResponse
	 * 
	 */
	@Override
	public void
	setPostCodeIsRequired(boolean postCodeIsRequired) {
		this.postCodeIsRequired = postCodeIsRequired;
	}

	/**
	 * Sets the cardholder's post or zip code.
	 *
	 * @param	postCode
	 * 			containing the post or zip code of the cardholder
	 * 
	 * @see		IUpdatePaymentResponse
	 * 
	 */
	@Override
	public void
	setPostCode(String postCode) {
		this.postCode = postCode;
	}
}
