/*
 * Builds a complete-transaction request. The first toBytes call appends a transactional POI_MSG
 * with a TRANS named completeTransaction to the common header, and the result is kept for later
 * calls.
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Complete Transaction Request
 */
public class CompleteTransactionRequest extends POSMessage implements ICompleteTransactionRequest
{

	/**
	 * Constructor
	 */
	public CompleteTransactionRequest()
	{
		super();
	}
	
	@Override
	public byte[] toBytes()
	{
		if (requestDocumentCreated() == false)
		{
			// Trans
			XMLElement trans = XMLFactory.createXMLElement("TRANS");
			trans.setAttribute("name", "completeTransaction");
			
			// Create message 
			XMLElement poiMsg = XMLFactory.createXMLElement("POI_MSG");
			poiMsg.setAttribute("type", "transactional");

			// Create document.
			poiMsg.addChild(trans);
			// The header reads the transaction number, source ID and device ID at this point, so
			// set them before the first toBytes call.
			XMLElement root = initialiseRequestDocument();
			root.addChild(poiMsg);
		}
		return super.toBytes();
	}

}
