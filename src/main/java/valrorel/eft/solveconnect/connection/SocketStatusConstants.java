/*
 * Integer status codes that SocketConnectionListenerAdapter turns into names; the private
 * constructor keeps the class from being instantiated.
 */
package valrorel.eft.solveconnect.connection;

public final class SocketStatusConstants
{
    private SocketStatusConstants()
	{
	}
	
    /**
     * Codes 1 to 6 must stay distinct because they are the keys of the adapter's name table.
     */
    public static final int STATUSUPDATE_OPEN_SUCCESSFUL = 1;
    public static final int STATUSUPDATE_OPEN_FAILED = 2;
    public static final int STATUSUPDATE_CLOSED = 3;
    public static final int STATUSUPDATE_READ_FAILURE = 4;
    public static final int STATUSUPDATE_DATA_SEND_SUCCESSFUL = 5;
    public static final int STATUSUPDATE_DATA_SEND_FAILED = 6;
}
