package valrorel.eft.solveconnect.tasks;

/**
 * Marker interface for simple SolveConnect tasks.
 */
public interface ISimpleTask
extends ISolveConnectTask
{
	
}
