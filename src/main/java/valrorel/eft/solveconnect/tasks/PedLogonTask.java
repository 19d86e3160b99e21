/*
 * Logs the PED on through SolveConnect. doWork opens the socket, sends a PED logon request and
 * waits up to 30 seconds for the reply. Meanwhile a background LogonPrompt shows the pairing
 * message if 2 seconds pass first. The reply arrives through SimpleTaskHandler, which calls
 * responseHandled to record the success flag in the task and its EPS result, then signals the
 * waiting doWork. The prompt is cancelled and the connection closed whichever step fails.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.solveconnect.SolveConnectCore;
import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.IPedLogonRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.IPedLogonResponse;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;

public class PedLogonTask extends SimpleTask implements IPedLogonTask
{

	@Override
	public boolean doWork()
	{
		displayMessage( "TXT_PROCESSING_PLEASE_WAIT", false );
		// The constructor starts the prompt thread, so the 2-second timer runs from here and
		// includes the time taken to open the connection.
		LogonPrompt logonPrompt = new LogonPrompt( 2 ); // Shows the pairing prompt unless the logon completes within 2 secs.

		super.doWork();
		if( !doOpenConnection() )
		{
			epsLogger.error( "PedLogonTask.doWork: Failed to open connection to SolveConnect." );
		}
		else if( !doSendRequest() )
		{
			epsLogger.error( "PedLogonTask.doWork: Failed to send request to SolveConnect." );
		}
		else if( !doWaitForResponse( "PedLogonTask.doWork" ) )
		{
			epsLogger.error( "PedLogonTask.doWork: Failed to receive terminal details from SolveConnect." );
		}
		// Cancelling before the close keeps a late pairing prompt from appearing after the task
		// ends; if the timer already fired, the prompt has been shown and this changes nothing on
		// screen.
		logonPrompt.cancel();
		doCloseConnection();
		return getTaskCompletedSuccessfully();
	}

	@Override
	protected boolean doSendRequest()
	{
		IPedLogonRequest request = (IPedLogonRequest)POSRequestFactory.newInstance( IPOSMessage.PED_LOGON );
		initialisePOSMessage( request );
		socketConnection.setDeviceEnabled( true );
		// Clearing the signal before sending makes doWaitForResponse wait for this request's reply
		// rather than return on a signal left by an earlier run or an abort.
		stageResponseReceivedSignal.clear();
		return socketConnection.send( request.toBytes() );
	}

	@Override
	protected boolean responseHandled( ISolveMessage solveMessage )
	{
		if( solveMessage.getMessageType() == ISolveMessage.PED_LOGON_RESPONSE )
		{
			IPedLogonResponse pedLogonResponse = (IPedLogonResponse)solveMessage;
			boolean responseSuccess = pedLogonResponse.getSuccessResult();
			EPSResult epsResult = getEPSResult();
			// When no EPSResult exists yet, one is created so the caller sees the outcome;
			// otherwise the existing one is updated, and SimpleTaskHandler may then set error code
			// 10 on it if the failure came within 1 second.
			if ( epsResult == null )
			{
				epsResult = new EPSResult( responseSuccess );
				setEPSResult( epsResult );
			}
			else
			{
				epsResult.setSuccessful( responseSuccess );
			}
			setTaskCompletedSuccessfully( responseSuccess );
			return true;
		}
		// Other message types go back to SimpleTaskHandler, which handles ERROR messages itself
		// and passes the rest to the default listener.
		return false;
	}

	private class LogonPrompt implements Runnable
	{
		private int delay;
		/**
		 * Volatile because cancel runs on the task thread while run reads the flag on the prompt
		 * thread.
		 */
		private volatile boolean cancelled = false;
		private Thread thread;

		private LogonPrompt( int delay )
		{
			this.delay = delay;
			thread = new Thread( this );
			thread.start();
		}

		private void cancel()
		{
			cancelled = true;
			if( thread != null )
			{
				try
				{
					// Interrupting wakes the sleep early so the thread ends at once; run then sees
					// cancelled set and shows nothing.
					thread.interrupt();
				}
				catch( Exception e )
				{
					// NOP
				}
			}

		}

		@Override
		public void run()
		{
			try
			{
				Thread.sleep( delay * 1000 );
			}
			catch( InterruptedException e )
			{
				// NOP
			}
			if( !cancelled )
			{
				if( SolveConnectCore.getShowPairingMessage() )
				{
					displayMessage( "TXT_START_PED_PAIRING", false );
				}
			}
			thread = null;
		}

	}


}
