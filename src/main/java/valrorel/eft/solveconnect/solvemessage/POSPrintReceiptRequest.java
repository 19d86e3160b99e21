package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Concrete class that maps to a print receipt request message
 *
 */
public class POSPrintReceiptRequest extends InteractionRequest implements IPOSPrintReceiptRequest {

	/** the string of the formatted text */
	protected String formattedText;
	/** int for the receipt type */
	protected int receiptType;
	/** flag for signature required */
	protected boolean signatureRequired;
	
	/**
	 * Constructor for POSPrintReceiptRequest show the formattedText
	 * 
	 * @param inElement the XML INTERACTION element
	 */
	public POSPrintReceiptRequest(XMLElement inElement) {
		super();
		formattedText = "";
		receiptType = TYPE_UNKNOWN;
		signatureRequired = false;
		
		if (inElement != null) {
			XMLElement receiptElement = inElement.getChild("RECEIPT");
			if (receiptElement != null){
				String formatStr = receiptElement.getAttributeValue("format");
				// Only the "plain" format is read; any other format, or a missing RECEIPT, leaves
				// the text empty, the type 0 and no signature required.
				if ("plain".equals(formatStr)) {
					String receiptTypeStr = receiptElement.getAttributeValue("type");
					if ("customer".equals(receiptTypeStr)) {
						setReceiptType(TYPE_CUSTOMER);
					}
					else if ("merchant".equals(receiptTypeStr)) {
						setReceiptType(TYPE_MERCHANT);
					}
					else if ("merchant_signature".equals(receiptTypeStr)) {
						// A merchant receipt that needs a signature is still type 1; the need for
						// a signature is carried only by the flag.
						setReceiptType(TYPE_MERCHANT);
						setSignatureRequired(true);
					}
					else {
						// setReceiptType ignores 0, so this leaves the type at the 0 set above for
						// any unknown type.
						setReceiptType(TYPE_UNKNOWN);
					}
					setFormattedText(receiptElement.getText());
				}
			}
		}
	}

	/**
	 * return the message type
	 */
	@Override
	public int getMessageType() {
		return POS_PRINT_RECEIPT_REQUEST;
	}

	/**
	 * return the formattedText
	 */
	@Override
	public String getFormattedText() {
		return formattedText;
	}

	/**
	 * return the receiptType
	 */
	@Override
	public int getReceiptType() {
		return receiptType;
	}

	/**
	 * return the signatureRequired flag
	 */
	@Override
	public boolean isSignatureRequired() {
		return signatureRequired;
	}
	
	/**
	 * Set the formatted text to be printed.
	 */
	protected void setFormattedText(String formattedText) {
		// Empty or null text keeps the previous value, which is "" after construction.
		if (formattedText != null && formattedText.length() > 0) {
			this.formattedText = formattedText;
		}
	}
	
	/**
	 * set the receiptType of the request message; only customer (2) and merchant (1) are accepted
	 */
	public void setReceiptType(int receiptType) {
		// Any value other than 1 or 2 is ignored and the current type stays as it is.
		if (receiptType == TYPE_CUSTOMER || receiptType == TYPE_MERCHANT) {
			this.receiptType = receiptType;
		}
	}
	
	/**
	 * set the signatureRequired flag
	 */
	protected void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}
}
