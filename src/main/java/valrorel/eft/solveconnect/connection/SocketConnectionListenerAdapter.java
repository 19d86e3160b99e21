/*
 * Base implementation of the listener callbacks that does nothing on events. It stores a task
 * event listener for subclasses and turns socket status codes into readable names through a static
 * lookup table.
 */
package valrorel.eft.solveconnect.connection;

import java.util.HashMap;
import java.util.Map;

import valrorel.eft.solveconnect.tasks.ITaskEventListener;

public class SocketConnectionListenerAdapter implements ISocketConnectionListener
{
    /**
     * Protected so that subclasses can forward events; it stays null until setTaskEventHandler is
     * called.
     */
    protected ITaskEventListener taskEventListener;
    
	public void setTaskEventHandler( ITaskEventListener newEventListener )
    {
        this.taskEventListener = newEventListener;
    }

    /**
     * Ignores the status code; subclasses override this method to react.
     */
    public void onStatusEvent( int statusEvent )
    {
    }

    /**
     * Discards received bytes unless a subclass overrides this method.
     */
    public void onDataEvent( byte[] data )
    {
    }

    /**
     * Filled once when the class loads, shared by all instances and only read after that.
     */
    private static final Map<Integer,String> STATUSTEXT = new HashMap<Integer,String>();
    static
    {
        STATUSTEXT.put( new Integer( SocketStatusConstants.STATUSUPDATE_OPEN_SUCCESSFUL ),
                        "OpenSuccessful");
        STATUSTEXT.put( new Integer( SocketStatusConstants.STATUSUPDATE_OPEN_FAILED ),
                        "OpenFailed");
        STATUSTEXT.put( new Integer( SocketStatusConstants.STATUSUPDATE_CLOSED ),
                        "Closed");
        STATUSTEXT.put( new Integer( SocketStatusConstants.STATUSUPDATE_READ_FAILURE ),
                        "ReadFailure");
        STATUSTEXT.put( new Integer( SocketStatusConstants.STATUSUPDATE_DATA_SEND_SUCCESSFUL ),
                        "DataSendSuccessful");
        STATUSTEXT.put( new Integer( SocketStatusConstants.STATUSUPDATE_DATA_SEND_FAILED ),
                        "DataSendFailed");
    }
    
    public String getStatusText( int status )
    {
        String result = STATUSTEXT.get( new Integer( status ));
        // An unknown code yields a fallback instead of null; for example, status 9 gives
        // "Unrecognised (9)".
        return ( result != null ? result : "Unrecognised (" + Integer.toString( status ) + ")" );
    }
}
