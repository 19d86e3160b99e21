/*
 * Builds transaction numbers from the number the POS supplies. Repeated getNextTransactionNumber
 * calls for one number add a count suffix, e.g. 42, then 42-2, then 42-3.
 */
package valrorel.eft.solveconnect.utilities;

public class POSTransactionNumber implements ITransactionNumber 
{
	private long transactionNumber;
	private int usageCount = 0;
	
	@Override
	public void initialise()
	{
	}
	
	@Override
	public void setPOSTransactionNumber(long transactionNumber)
	{
		// Setting the same number again keeps the count, so a retry gets a new suffix.
		if (transactionNumber != this.transactionNumber)
		{
			this.usageCount = 0;
		}
		
		this.transactionNumber = transactionNumber;
	}

	@Override
	public String getCurrentTransactionNumber()
	{
		return (usageCount <= 1) ? ("" + transactionNumber) : ("" + transactionNumber + "-" + usageCount);
	}
	
	@Override
	public String getNextTransactionNumber()
	{
		usageCount++;
		return getCurrentTransactionNumber();
	}

}
