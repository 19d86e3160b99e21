package valrorel.eft.solveconnect.posmessage;

/**
 * Void Transaction Request interface.
 */
public interface IVoidTransactionRequest extends IPOSMessage
{
	/**
	 * Set Transaction Reference.
	 * @param transactionReference Transaction Reference.
	 */
	void setTransactionReference(String transactionReference);
}
