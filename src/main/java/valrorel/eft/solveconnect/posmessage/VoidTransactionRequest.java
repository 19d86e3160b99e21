package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * The SOLVEconnect message to void a previous transaction by its reference.
 * <p>
 * The POI_MSG element added to the request document has the following
 * general form.
 * </p>
 * <pre>
 * &lt;POI_MSG type="administrative"&gt;
 *     &lt;ADMIN name="voidTransaction"&gt;
 *         &lt;TRANSACTION reference="reference from the response"/&gt;
 *     &lt;/ADMIN&gt;
 * &lt;/POI_MSG&gt;
 * </pre>
 * 
 * @see POSMessage
 * @see IVoidTransactionRequest
 * 
 */
public class
VoidTransactionRequest
extends POSMessage
implements IVoidTransactionRequest {
	/**
	 * Stays null until set; toBytes passes it to the reference attribute as it is.
	 */
	protected String transactionReference;

	/**
	 * Sets the reference of the transaction to be voided. The value is sent
	 * in the <b>reference</b> attribute of <b>TRANSACTION</b>.
	 * 
	 * @param	transactionReference
	 * 			containing the reference of the transaction to be voided
	 * 
	 * @see		IVoidTransactionRequest
	 * 
	 */
	@Override
	public void
	setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}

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
		XMLElement admin;
		XMLElement poiMessage;
		XMLElement transaction;
		XMLElement request;

		// Build the document only once.
		if (! requestDocumentCreated()) {
			admin = XMLFactory.createXMLElement("ADMIN");
			admin.setAttribute("name", "voidTransaction");
			transaction = XMLFactory.createXMLElement("TRANSACTION");
			// No check is made on the reference, so a null or empty value goes straight to
			// setAttribute.
			transaction.setAttribute("reference", this.transactionReference);
			poiMessage = XMLFactory.createXMLElement("POI_MSG");
			poiMessage.setAttribute("type", "administrative");
			poiMessage.addChild(admin);
			// TRANSACTION is attached after ADMIN is already under POI_MSG; the order of these
			// steps does not matter because everything is put together before the document is
			// created.
			admin.addChild(transaction);
			request = initialiseRequestDocument();
			request.addChild(poiMessage);
		}
		// Return the (either already existing or just now created) document as
		// an array of bytes.
		return super.toBytes();
	}
}
