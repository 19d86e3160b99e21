package valrorel.eft.solveconnect.posmessage;

/**
 * Cancel Transaction Request interface
 */
public interface ICancelTransactionRequest extends IPOSMessage
{
	// No parameters required.
}
