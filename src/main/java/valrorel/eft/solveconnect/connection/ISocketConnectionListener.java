/*
 * Callback contract for socket connections: it receives status codes and raw data, turns codes
 * into text, and accepts a task listener.
 */
package valrorel.eft.solveconnect.connection;

import valrorel.eft.solveconnect.tasks.ITaskEventListener;

public interface ISocketConnectionListener
{
	public void setTaskEventHandler( ITaskEventListener newTaskEventListener );
    public void onStatusEvent( int statusEvent );
    public void onDataEvent( byte[] data );

    public String getStatusText( int status );
}
