package valrorel.eft.solveconnect.posmessage;

/**
 * Ped Logoff Request interface
 */
public interface IPedLogoffRequest extends IPOSMessage
{
	// No parameters required.
}
