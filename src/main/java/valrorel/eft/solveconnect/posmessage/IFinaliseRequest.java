package valrorel.eft.solveconnect.posmessage;

/**
 * Finalise Request interface
 */
public interface IFinaliseRequest extends IPOSMessage
{
	// No parameters required.
}
