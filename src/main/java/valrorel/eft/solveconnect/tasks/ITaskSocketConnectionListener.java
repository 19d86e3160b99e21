package valrorel.eft.solveconnect.tasks;

import valrorel.eft.solveconnect.connection.ISocketConnectionListener;

/**
 * For a task that is alerted to when a socket connection has
 * for some reason been closed.
 */
public interface ITaskSocketConnectionListener
extends ISocketConnectionListener 
{
	/**
	 * Lets the connection mark whether the task's response had arrived before a close.
	 */
	public void setResponseReceived(boolean responseReceived);
}
