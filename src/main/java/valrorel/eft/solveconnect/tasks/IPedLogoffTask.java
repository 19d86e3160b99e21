package valrorel.eft.solveconnect.tasks;

/** 
 * Sends a <code>PedLogoffRequest</code>
 */
public interface IPedLogoffTask
{
}
