/*
 * Builds a finalise request. The first toBytes call appends a transactional POI_MSG holding a
 * TRANS named finalise to the common header, and later calls return the same document.
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Finalise Request
 */
public class FinaliseRequest extends POSMessage implements IFinaliseRequest
{

	/**
	 * Finalise constructor
	 */
	public FinaliseRequest()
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
			trans.setAttribute("name", "finalise");
			
			// Create message 
			XMLElement poiMsg = XMLFactory.createXMLElement("POI_MSG");
			poiMsg.setAttribute("type", "transactional");

			// Create document.
			poiMsg.addChild(trans);
			// Header values are captured here, so the transaction and device fields must already
			// be set.
			XMLElement root = initialiseRequestDocument();
			root.addChild(poiMsg);
		}
		return super.toBytes();
	}

}
