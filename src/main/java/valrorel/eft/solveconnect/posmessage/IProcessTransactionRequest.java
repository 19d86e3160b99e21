package valrorel.eft.solveconnect.posmessage;

/**
 * Process Transaction Request interface
 */
public interface IProcessTransactionRequest extends IPOSMessage
{
	// No parameters required.
}
