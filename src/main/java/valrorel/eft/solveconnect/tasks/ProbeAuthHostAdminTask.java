/*
 * Asks SolveConnect whether the authorisation host is reachable and shows the answer to the
 * operator. doWork opens the connection, sends a probe request and waits for the reply.
 * responseHandled, called from SimpleTaskHandler, turns the reply's status into a display text
 * kept as the error text and sets the success flag. Each failing step shows its own acknowledged
 * message before the connection is closed.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.ISimpleAdminRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.IProbeAuthHostResponse;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;

public class ProbeAuthHostAdminTask extends SimpleTask
{
	@Override
	public boolean doWork()
	{
		super.doWork();

		displayMessage( "TXT_TESTING_CONNECTION_TO_AUTH_HOST", false );
		if( !doOpenConnection() )
		{
			displayAcknowledgedMessage( "TXT_FAILED_TO_CONNECT" );
		}
		else if( !doSendRequest() )
		{
			displayAcknowledgedMessage( "TXT_PROBE_AUTH_HOST_FAILED" );
		}
		else if( !doWaitForResponse( "ProbeAuthHostAdminTask.doWork" ) )
		{
			// On a timeout or an ERROR reply, the text recorded by SimpleTaskHandler is appended
			// to the failure message.
			displayAcknowledgedMessage( "TXT_PROBE_AUTH_HOST_FAILED " + getErrorText() );
		}
		else if( getTaskCompletedSuccessfully() )
		{
			// On success the error text holds the status text chosen in responseHandled, so that
			// text is itself the message shown.
			displayAcknowledgedMessage( getErrorText() );
		}
		else
		{
			displayAcknowledgedMessage( "TXT_PROBE_AUTH_HOST_FAILED" );
		}
		doCloseConnection();
		return getTaskCompletedSuccessfully();
	}

	@Override
	protected boolean doSendRequest()
	{
		ISimpleAdminRequest request = (ISimpleAdminRequest)POSRequestFactory.newInstance( IPOSMessage.PROBE_AUTH_HOST );
		initialisePOSMessage( request );
		socketConnection.setDeviceEnabled( true );
		stageResponseReceivedSignal.clear();
		return socketConnection.send( request.toBytes() );
	}

	@Override
	protected boolean responseHandled( ISolveMessage solveMessage )
	{
		if( solveMessage.getMessageType() == ISolveMessage.PROBE_AUTH_HOST_RESPONSE )
		{
			IProbeAuthHostResponse probeAuthHostResponse = (IProbeAuthHostResponse)solveMessage;
			if( probeAuthHostResponse.getSuccessResult() )
			{
				// Any status other than online or offline shows the unknown text, and the task is
				// still marked successful since the probe reply succeeded.
				switch( probeAuthHostResponse.getStatus() )
				{
					case IProbeAuthHostResponse.STATUS_ONLINE:
						setErrorText( "TXT_PROBE_AUTH_HOSTS_STATUS_ONLINE" );
						break;
					case IProbeAuthHostResponse.STATUS_OFFLINE:
						setErrorText( "TXT_PROBE_AUTH_HOSTS_STATUS_OFFLINE" );
						break;
					default:
						setErrorText( "TXT_PROBE_AUTH_HOSTS_STATUS_UNKNOWN" );
						break;

				}
				setTaskCompletedSuccessfully( true );
			}
			else
			{
				// A failed reply leaves the error text unchanged, so doWork falls through to the
				// generic failure message.
				setTaskCompletedSuccessfully( false );
			}
			return true;
		}
		return false;
	}
}
