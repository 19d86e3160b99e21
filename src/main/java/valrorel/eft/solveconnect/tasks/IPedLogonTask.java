package valrorel.eft.solveconnect.tasks;

/** 
 * Sends a <code>PedLogonRequest</code>
 */
public interface IPedLogonTask 
{
}
