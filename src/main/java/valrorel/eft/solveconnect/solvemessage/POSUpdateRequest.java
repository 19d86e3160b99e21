package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * POSUpdateRequest
 */
public abstract class POSUpdateRequest extends SolveMessage implements IPOSUpdateRequest {

	/**
	 * Constructor for POSUpdateRequest
	 * 
	 * @param transElement the XML TRANSACTION element
	 */
	public POSUpdateRequest(XMLElement transElement) {
	}

}
