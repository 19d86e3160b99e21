package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Concrete class that maps to a get value message request
 *
 */
public class POSGetValueRequest extends POSPromptRequest implements IPOSGetValueRequest {

	/**
	 * Constructor for POSGetValueRequest
	 * 
	 * @param inElement the XML INTERACTION element
	 */
	public POSGetValueRequest(XMLElement inElement) {
		super();
		// Only PROMPT is read; a missing or empty one leaves promptText as "".
		setPromptText(getChildText(inElement, "PROMPT"));
	}

	/**
	 * get message type
	 */
	@Override
	public int getMessageType() {
		return POS_GET_VALUE_REQUEST;
	}

}
