/*
 * Builds a manual-auth-obtained message: a TRANS named manAuthObtained with an AUTH_CODE child,
 * inside a transactional POI_MSG. The auth code must be set through setAuthCode before the first
 * toBytes call, because the document is built once and then reused.
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.solveconnect.utilities.StringFunction;

/**
 * Manual Auth Obtained Response request
 */
public class ManualAuthObtainedResponse extends POSMessage implements IManualAuthObtainedResponse
{
	/**
	 * Auth Code
	 */
	protected String authCode = "";
	
	/**
	 * Constructor
	 */
	public ManualAuthObtainedResponse()
	{
		super();
	}
	
	@Override
	public byte[] toBytes()
	{
		if (requestDocumentCreated() == false)
		{
			// AuthCode
			XMLElement authCodeElem = XMLFactory.createXMLElement("AUTH_CODE");
			// An empty code still produces an AUTH_CODE element, just one without text.
			if (authCode.length() > 0)
			{
				authCodeElem.setText(authCode);
			}
			
			// Trans
			XMLElement trans = XMLFactory.createXMLElement("TRANS");
			trans.setAttribute("name", "manAuthObtained");
			trans.addChild(authCodeElem);
			
			// poiMsg
			XMLElement poiMsg = XMLFactory.createXMLElement("POI_MSG");
			poiMsg.setAttribute("type", "transactional");
			poiMsg.addChild(trans);

			// Create document.
			XMLElement root = initialiseRequestDocument();
			root.addChild(poiMsg);
		}

		return super.toBytes();
	}

	@Override
	public void setAuthCode(String authCode)
	{
		// Input rejected by nonZeroLength leaves the previous code in place (initially empty)
		// rather than clearing it; accepted values are stored trimmed.
		if (StringFunction.nonZeroLength(authCode))
		{
			this.authCode = authCode.trim();
		}	
	}	
}
