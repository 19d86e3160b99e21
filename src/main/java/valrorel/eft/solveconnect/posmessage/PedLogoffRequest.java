/*
 * Builds a PED log-off request. The first toBytes call appends an interaction POI_MSG holding an
 * INTERACTION named pedLogOff to the common header; later calls reuse that document.
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Ped Logoff Response request
 */
public class PedLogoffRequest extends POSMessage implements IPedLogoffRequest
{

	/**
	 * Constructor
	 */
	public PedLogoffRequest()
	{
		super();
	}
	
	@Override
	public byte[] toBytes()
	{
		// The flag is set by initialiseRequestDocument, so header fields changed after the first
		// call do not reach the output.
		if (requestDocumentCreated() == false)
		{
			// Admin
			XMLElement admin = XMLFactory.createXMLElement("ADMIN");
			admin.setAttribute("name", "pedLogOn");
			
			// poiMsg
			XMLElement poiMsg = XMLFactory.createXMLElement("POI_MSG");
			poiMsg.setAttribute("type", "interaction");
			
			// interaction
			XMLElement interaction = XMLFactory.createXMLElement("INTERACTION");
			interaction.setAttribute("name", "pedLogOff");
			
			poiMsg.addChild(interaction);
			
			// Create document.
			XMLElement root = initialiseRequestDocument();
			root.addChild(poiMsg);
		}

		return super.toBytes();
	}
	
}
