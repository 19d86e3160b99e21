package valrorel.eft.solveconnect.tasks;

import java.util.Date;

import valrorel.eft.solveconnect.solvemessage.IErrorResponse;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;

/**
 * <p>A generic Task which can be performed by both transactional and administrative Tasks.</p>
 */
public abstract class SimpleTask extends SolveConnectTask implements ISimpleTask
{
	protected CompletionSignal
			stageResponseReceivedSignal;
	private String
			errorText;
	private ITaskEventListener
			simpleTaskHandler;
	private long 
		taskStartTime
	; // ms timestamp when doWork started

	public SimpleTask()
	{
		stageResponseReceivedSignal = new CompletionSignal("SimpleRspRcvd");
		errorText = "";
		simpleTaskHandler = new SimpleTaskHandler();
	}

	/**
	 * Restores this task's handler, since cached tasks are reused and the listener may hold
	 * another handler.
	 */
	@Override
	public boolean reinitialise()
	{
		super.reinitialise();
		taskConnectionListener.setTaskEventHandler( simpleTaskHandler );
		errorText = "";
		return true;
	}


	/**
	 * <p>
	 * Records the task start time and installs the SimpleTaskHandler on the task connection listener.
	 * </p>
	 *
	 * @return the result of the superclass doWork.
	 */
	@Override
	public boolean doWork()
	{
		// Recorded before super.doWork() so the under-one-second failure checks in the handler
		// time from the task start.
		taskStartTime = new Date().getTime();
		boolean result = super.doWork();
		
		if( taskConnectionListener == null )
		{
			epsLogger.error( "doWork: taskConnectionListener is null. Will not be able to inform"
					+ " client of task completion." );
		}
		else
		{
			taskConnectionListener.setTaskEventHandler( simpleTaskHandler );
		}
		return result;
	}


	@Override
	public void abort()
	{
		super.abort();
		if( socketConnection != null )
		{
			socketConnection.abort();
		}
		// Signals so any thread in doWaitForResponse returns at once instead of waiting out its
		// timeout.
		stageResponseReceivedSignal.signal();
	}

	protected boolean doOpenConnection()
	{
		boolean result = false;

		// The device is left disabled on open; each doSendRequest enables it just before sending.
		socketConnection.setAutoDisable( true );
		socketConnection.setDeviceEnabled( false );

		if( socketConnection.open() )
		{
			result = true;
		}
		else
		{
			epsLogger.error( "SimpleTask.doOpenConnection: open() failed." );
		}
		return result;
	}

	protected boolean doReopenConnection()
	{
		boolean result = doOpenConnection();

		if( result )
		{
			socketConnection.setAutoDisable( true );
			socketConnection.setDeviceEnabled( true );
		}
		return result;
	}

	protected abstract boolean doSendRequest();

	/**
	 * <P>Default wait for SolveConnect response. Calls {@link #doWaitForResponse(long, String)} with timeout defaulted to 30 seconds.</P>
	 *
	 * @return true if the task completed successfully.
	 */
	protected boolean doWaitForResponse( String function )
	{
		return doWaitForResponse( 30000, function );
	}

	/**
	 * <P>Waits for SolveConnect response. Response code is supplied by overriding classes responseHandled method.</P>
	 *
	 * @param maxWaitPeriodMilliseconds - Period to waitForSignal for response.
	 * @param function                  - Calling function, supplied for logging purposes.
	 *
	 * @return true if the task completed successfully.
	 */
	protected boolean doWaitForResponse( long maxWaitPeriodMilliseconds, String function )
	{
		// The wait result is ignored; a timeout shows up as the completion flag still false.
		stageResponseReceivedSignal.waitForSignal( maxWaitPeriodMilliseconds, function );
		return getTaskCompletedSuccessfully();
	}

	protected void doCloseConnection()
	{
		// The flag makes onStatus skip the automatic reopen while this deliberate close is under
		// way.
		setClosingConnection( true );
		socketConnection.close();
		setClosingConnection( false );
	}

	protected abstract boolean responseHandled( ISolveMessage solveMessage );

	protected String getErrorText()
	{
		return errorText;
	}

	/**
	 * Null or empty text is ignored, so an earlier message survives a later blank error.
	 */
	protected void setErrorText( String errorText )
	{
		if( errorText != null )
		{
			if( errorText.length() > 0 )
			{
				this.errorText = errorText;
			}
		}
	}

	/**
	 * <p>
	 * TaskEventListener for SimpleTask.
	 * </p>
	 */
	protected class SimpleTaskHandler extends TaskEventListener
	{
		/**
		 * <p>
		 * Task calls overridden responseHandled method to determine whether the message
		 * should be handled
		 * and if so, signals waiting objects. Error responses are logged and their text stored.
		 * </p>
		 *
		 * @param solveMessage
		 */
		@Override
		public void onEventResponseReceived( ISolveMessage solveMessage )
		{
		if( responseHandled( solveMessage ) )
			{
				stageResponseReceivedSignal.signal();
				// A handled but unsuccessful response within 1 s of the start, with a device IP
				// set, is taken as a PED connection failure, error code 10.
				if (SimpleTask.this.getEPSResult() != null
                        && !SimpleTask.this.getEPSResult().isSuccessful()
                        && (getDeviceIP() != null)
                        && (new Date().getTime() - taskStartTime < 1000) /* 1sec */ )
                    {
                    epsLogger.info("operation failed in less than 1s - assuming a PED connection failure");
                    SimpleTask.this.getEPSResult().setErrorCode( 10 );
                    }

			}
			else
			{
				if( solveMessage.getMessageType() == ISolveMessage.ERROR )
				{
					try
					{
					// An error response carrying logonNeededErrorCode within 1 s is recorded as
					// error code 3, a PED logon failure.
					if ((SimpleTask.this.getDeviceIP() != null)
                            && (new Date().getTime() - taskStartTime < 1000) /* 1sec */
                            && (((IErrorResponse) solveMessage)
                                    .getErrorCode() == logonNeededErrorCode))
						                    {
							epsLogger.info("operation failed with error code " + logonNeededErrorCode + " in less than 1s - assuming PED logon failure");
							if( getEPSResult() != null )
							{
								getEPSResult().setErrorCode( 3 );
							}
						}
						String errorMessage = ((IErrorResponse)solveMessage).getErrorText();
						setErrorText( errorMessage != null ? printableString( errorMessage ) : "" );
						epsLogger.error( "SimpleTaskHandler.onEventDataReceived: Error encountered. " + errorMessage + "." );
					}
					catch( Exception ex )
					{
						epsLogger.error( "SimpleTaskHandler.onEventDataReceived: ISolveMessage.ERROR. Exception ", ex );
					}
					finally
					{
						// Signalled in finally so the waiting thread is released even if reading
						// the error response throws.
						stageResponseReceivedSignal.signal();
					}
				}
				else
				{
					// Other unhandled messages fall to the default listener, which ignores them;
					// the waiter then runs until its timeout.
					super.onEventResponseReceived( solveMessage );
				}
			}
		}

		@Override
		public void onEventError( int errorType, String errorMessage )
		{
			setErrorText( errorMessage != null ? printableString( errorMessage ) : "" );
			epsLogger.error( "SimpleTask.SimpleTaskHandler.onEventDataReceived: Error encountered. " + getErrorText() + "." );
			stageResponseReceivedSignal.signal();
		}

		/**
		 * <p>
		 * Handles connection closures, reopening the connection unless it is being closed deliberately.
		 * </p>
		 *
		 * @param statusType
		 */
		@Override
		public void onStatus( int statusType )
		{
			switch( statusType )
			{
				case ITaskEventListener.STATUS_CONNECTION_CLOSED:
					if( getClosingConnection() )
					{
						epsLogger.debug( "SimpleTask.SimpleTaskHandler.onStatus: STATUS_CONNECTION_CLOSED received." );
					}
					else
					{
						epsLogger.debug( "SimpleTask.SimpleTaskHandler.onStatus: STATUS_CONNECTION_CLOSED received. Reopening connection." );
						// An unexpected close is reopened with the device enabled, so a task still
						// waiting can get its response.
						doReopenConnection();
					}
					break;
				default:
					epsLogger.error( "SimpleTask.SimpleTaskHandler.onStatus: Unhandled status '" + statusAsText( statusType ) + "'." );
					break;
			}

		}
	}

}
