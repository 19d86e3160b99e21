package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Concrete class that maps to a probe auth message response
 *
 */
public class ProbeAuthHostResponse extends AdminResponse implements IProbeAuthHostResponse {

	/** status int for the ProbeAuthHostResponse */
	protected int status;
	
	/**
	 * Constructor for ProbeAuthHostResponse
	 * 
	 * @param adminElement the XML ADMIN element
	 */
	public ProbeAuthHostResponse(XMLElement adminElement) {
		super(adminElement);
		// setStatus always assigns a value, so this default is overwritten on the next line.
		status = 0;
		setStatus(getChildText(adminElement, "STATUS"));
	}

	/**
	 * get message type
	 */
	@Override
	public int getMessageType() {
		return 13;
	}

	/**
	 * return the status
	 */
	@Override
	public int getStatus() {
		return status;
	}

	/**
	 * set the status: 1 online, 2 offline, 0 unknown
	 */
	protected void setStatus(String statusStr) {
		// The match is case-sensitive, so "ONLINE" maps to 0, as does a missing STATUS.
		if ("online".equals(statusStr))
			status = 1;
		else if ("offline".equals(statusStr))
			status = 2;
		else
			status = 0;
	}
}
