package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.EPSRequest;

/** 
 * Interface to IEGiftAdminTask
 */
public interface IEGiftAdminTask 
{
	/** Sets the EPSRequest read from an external source. 
	 * @param request Encapsulates the transaction request info.
	 */
	public void setEPSRequest(EPSRequest request);
}
