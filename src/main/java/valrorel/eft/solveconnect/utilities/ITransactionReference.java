package valrorel.eft.solveconnect.utilities;

/**
 * Builds the reference string that identifies a transaction by store, till and POS transaction
 * number.
 */
public interface ITransactionReference
{
	
	/**
	 * This method is used to set the POS transaction number or magic number
	 * associated with the transaction just processed.
	 * 
	 * @param posTransactionNumber The magic number.
	 */
	void setPOSTransactionNumber(long posTransactionNumber);

	/**
	 * This method is used to set the workstationID or till number being used.
	 * 
	 * @param workstationID The workstationID or till number.
	 */
	void setWorkstationID(String workstationID);
	
	/**
	 * This method is used to retrieve a transaction reference.
	 * If parts of the reference (StoreID, POSID/till) are static and cannot change they should only be
	 * retrieved / computed the first time the method is called.
	 * Dynamic parts (transaction number) should be retrieved / computed each and every time this method is called and 
	 * included as appropriate within the returned transaction reference.
     * @return A transaction reference or empty string if it cannot be determined.
	 */
	String getTransactionReference();

}
