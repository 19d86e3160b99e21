package valrorel.eft.solveconnect.tasks;

import java.util.HashMap;
import java.util.Map;

import valrorel.eft.solveconnect.solvemessage.ISolveMessage;

/****
 * <p>Default ITaskEventListener handling for SolveConnectTasks.</p>
 */
public abstract class TaskEventListener implements ITaskEventListener
{

	/**
	 * Status text for logging only; codes not listed are reported as Unrecognised with the number.
	 */
	protected static final Map<Integer, String> STATUSTEXT = new HashMap<Integer, String>();

	static
	{
		TaskEventListener.STATUSTEXT.put( new Integer( STATUS_UNKNOWN ), "Unknown" );
		TaskEventListener.STATUSTEXT.put( new Integer( STATUS_CONNECTION_CLOSED ), "ConnectionClosed" );
	}

	/**
	 * <p>
	 * Called when a request prompting operator interaction has been received. Does nothing by default.
	 * </p>
	 *
	 * @param interactionMessageType The type of interaction message
	 */
	@Override
	public void onInteractionRequestReceived( int interactionMessageType )
	{
	}

	/**
	 * <p>
	 * Called when a response to an operator interaction has been sent. Does nothing by default.
	 * </p>
	 *
	 * @param interactionMessageType The type of interaction message
	 */
	@Override
	public void onInteractionResponseSent( int interactionMessageType )
	{
	}

	/**
	 * <p>
	 * Called when a response has been received. Does nothing by default.
	 * </p>
	 *
	 * @param solveMessage A solveMessage object containing the relevant information associated with the response received.
	 */
	@Override
	public void onEventResponseReceived( ISolveMessage solveMessage )
	{
	}


	/**
	 * <p>
	 * Called when an error has occurred that isn't a message type, eg communication error. Does nothing by default.
	 * </p>
	 *
	 * @param errorType
	 * @param errorMessage
	 */
	@Override
	public void onEventError( int errorType, String errorMessage )
	{
	}

	/**
	 * <p>
	 * Called with status events of the connection. Does nothing by default.
	 * </p>
	 *
	 * @param statusType The status for this event.
	 *
	 */
	@Override
	public void onStatus( int statusType )
	{
	}

	/**
	 * <p>
	 * This method maps numeric status codes to strings for debugging purposes.
	 * </p>
	 *
	 * @param statusType the status code to convert to a string.
	 * @return the status text, or an "Unrecognised" text for unknown codes.
	 */
	@Override
	public String statusAsText( int statusType )
	{
		String result = TaskEventListener.STATUSTEXT.get( new Integer( statusType ) );
		// For example status 5 gives "Unrecognised (5)".
		return( result != null ) ? result : "Unrecognised (" + Integer.toString( statusType ) + ")";
	}

}
