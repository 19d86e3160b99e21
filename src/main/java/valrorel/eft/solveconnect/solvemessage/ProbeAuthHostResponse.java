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
		status = STATUS_UNKNOWN;
		setStatus(getChildText(adminElement, "STATUS"));
	}

	/**
	 * get message type
	 */
	@Override
	public int getMessageType() {
		return PROBE_AUTH_HOST_RESPONSE;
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
			status = STATUS_ONLINE;
		else if ("offline".equals(statusStr))
			status = STATUS_OFFLINE;
		else
			status = STATUS_UNKNOWN;
	}
}
