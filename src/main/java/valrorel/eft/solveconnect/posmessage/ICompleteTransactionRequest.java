package valrorel.eft.solveconnect.posmessage;

/**
 * Complete Transaction Request interface
 */
public interface ICompleteTransactionRequest extends IPOSMessage
{
	// No parameters required.
}
