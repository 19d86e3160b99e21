package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.solveconnect.utilities.ICardTypeLookup;

/**
 * Methods for setting objects needed by a financial/transactional 
 * task.
 */
public interface ITransactionalTask
{
	/**
	 * @param request
	 */	
	public void setEPSRequest(EPSRequest request);
	
	/**
	 * Sets the lookup used to resolve card types for the transaction.
	 */
	public void setCardTypeLookup(ICardTypeLookup cardTypeLookup);
}
