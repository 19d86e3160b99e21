/*
 * Runs a store closure, also called banking, through SolveConnect and shows each outcome to the
 * operator. doWork opens the connection, sends the closure request and waits for the reply.
 * responseHandled keeps the reply's closure date/time as the error text, so the success message
 * can append it. The connection is closed after every path.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.ISimpleAdminRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;
import valrorel.eft.solveconnect.solvemessage.IStoreClosureResponse;

public class StoreClosureAdminTask extends SimpleTask
{

	@Override
	public boolean doWork()
	{
		super.doWork();
		displayMessage( "TXT_ATTEMPTING_STORE_CLOSURE", false );
		if( !doOpenConnection() )
		{
			displayAcknowledgedMessage( "TXT_FAILED_TO_CONNECT" );
		}
		else if( !doSendRequest() )
		{
			displayAcknowledgedMessage( "TXT_STORE_CLOSURE_FAILED" );
		}
		else if( !doWaitForResponse( "StoreClosureAdminTask.doWork" ) )
		{
			displayAcknowledgedMessage( "TXT_STORE_CLOSURE_FAILED " + getErrorText() );
		}
		else if( getTaskCompletedSuccessfully() )
		{
			displayAcknowledgedMessage( "TXT_STORE_CLOSURE_SUCCESSFUL " + getErrorText() );
		}
		doCloseConnection();
		return getTaskCompletedSuccessfully();
	}

	@Override
	protected boolean doSendRequest()
	{
		ISimpleAdminRequest request = (ISimpleAdminRequest)POSRequestFactory
				.newInstance( IPOSMessage.STORE_CLOSURE );
		initialisePOSMessage( request );
		socketConnection.setDeviceEnabled( true );
		// Clears any earlier signal so the wait that follows returns only for this request's
		// reply, an error or an abort.
		stageResponseReceivedSignal.clear();
		return socketConnection.send( request.toBytes() );
	}

	@Override
	protected boolean responseHandled( ISolveMessage solveMessage )
	{
		if( solveMessage.getMessageType() == ISolveMessage.STORE_CLOSURE_RESPONSE )
		{
			IStoreClosureResponse storeClosureResponse = (IStoreClosureResponse)solveMessage;
			// setErrorText ignores a null or empty value, so a reply without a closure date/time
			// leaves the previous text in place.
			setErrorText( storeClosureResponse.getClosureDataTime() );
			setTaskCompletedSuccessfully( storeClosureResponse.getSuccessResult() );
			return true;
		}
		return false;
	}

}
