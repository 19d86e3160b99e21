package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Concrete class that maps to a PedLogonResponse.
 *
 */
public class PedLogonResponse extends SolveResponse implements IPedLogonResponse {

	/** the PED Logon success result */
	protected boolean successResult;

	/**
	 * Constructor for PedLogonResponse
	 * 
	 * @param poiElement the XML element holding the RESULT
	 */
	public PedLogonResponse(XMLElement poiElement) {
		super();
		// A null element leaves successResult false without any parsing.
		if (poiElement != null) {
			try {
				XMLElement resultElement = poiElement.getChild("RESULT");

				if (resultElement != null) {
					// The comparison ignores case, so "Success" also counts; a null text gives
					// false.
					setSuccessResult("success".equalsIgnoreCase(resultElement.getText()));
				}
				else setSuccessResult(false);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * get Message Type
	 */
	@Override
	public int getMessageType() {
		return PED_LOGON_RESPONSE;
	}

	/**
	 * return success result
	 */
	@Override
	public boolean getSuccessResult() {
		return successResult;
	}

	/**
	 * set success result
	 */
	protected void setSuccessResult(boolean successResult) {
		this.successResult = successResult;
	}
}
