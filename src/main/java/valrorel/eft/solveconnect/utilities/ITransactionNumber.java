package valrorel.eft.solveconnect.utilities;

/**
 * Source of the TRANS-ID sent with each transaction. Implementations either count by themselves or
 * follow the number supplied by the POS.
 */
public interface ITransactionNumber
{
	/**
	* This method is used to initialise the transaction number.
	*/
	void initialise();
	
	/**
	* This method is used to get the current TRANS-ID, for example during 
	* the payment terminals sign-off / balance processing,
	* @return The current transaction number.
	*/
	String getCurrentTransactionNumber();
	
	/**
	* This method is used to increment the TRANS-ID, usually when starting 
	* a new pay transaction.
	* @return The TRANS-ID.
	*/
	String getNextTransactionNumber();
	
	
	/**
	 * Implementations that keep their own counter may ignore this.
	 */
	void setPOSTransactionNumber(long transactionNumber);
}
