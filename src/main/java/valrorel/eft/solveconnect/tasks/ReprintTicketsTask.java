/*
 * Reprints the stored merchant and customer receipts without exchanging any SolveConnect messages,
 * and reports the outcome through the EPS result. Both copies are attempted even when the merchant
 * copy fails. The result is true only if both printed. Empty receipts are logged, not shown. The
 * only operator prompt is the retry dialog after a failed print.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.solveconnect.solvemessage.IPOSPrintReceiptRequest;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;

public class ReprintTicketsTask extends SimpleTask
{

	@Override
	public boolean doWork()
	{
		boolean
				result = true
		;
		super.doWork();
		// The customer copy is printed even when this returns false; the failure is kept in
		// result.
		result = printReceiptDocument( IPOSPrintReceiptRequest.TYPE_MERCHANT );
		if( !printReceiptDocument( IPOSPrintReceiptRequest.TYPE_CUSTOMER ) )
		{
			result = false;
		}
		// An EPS result must already be set on the task before doWork runs, since it is used here
		// without a null check.
		getEPSResult().setSuccessful( result );
		return result;

	}


	protected boolean printReceiptDocument( int receiptType )
	{
		boolean
				receiptPrinted = true,
				customerCopy = (receiptType == IPOSPrintReceiptRequest.TYPE_CUSTOMER)
		;
		DeviceRequest
				printRequest,
				choiceRequest
		;
		String[]
				receiptText = readReceiptDocumentFromDisk( receiptType, false ),
				attributes = null
		;
		DeviceResponse
				deviceResult,
				choiceResult
		;
		if( !customerCopy )
		{
			attributes = new String[] { "Merchant" };
		}
		if( (receiptText != null) && (receiptText.length > 0) )
		{
			do
			{
				printRequest = new DeviceRequest( 30 );
				printRequest.setText( receiptText, attributes );
				deviceResult = getEPSHost().deviceAccess( printRequest );
				if( !deviceResult.isSuccessful() )
				{
					/* ask the operator whether to retry the print */
					choiceRequest = new DeviceRequest();
					choiceRequest.setAction( 3 );
					choiceRequest.setText( "TXT_RECEIPT_PRINT_FAILED_RETRY_CANCEL" );
					choiceRequest.setLabels( new String[] { "TXT_RECEIPT_PRINT_RETRY", "TXT_RECEIPT_PRINT_CANCEL" } );
					choiceRequest.setTarget( 1 );
					choiceResult = getEPSHost().deviceAccess( choiceRequest );
				}
				else
				{
					choiceResult = null;
				}
			} while( (choiceResult != null) && (!choiceResult.isSuccessful() || (choiceResult.getOperatorInputBoolean() == true)) );
			receiptPrinted = deviceResult.isSuccessful();
		}
		else
		{
			switch( receiptType )
			{
				case IPOSPrintReceiptRequest.TYPE_MERCHANT:
					// A missing or empty receipt is only logged here, unlike the interactive task,
					// and the method returns false.
					epsLogger.error( "ReprintTicketsTask. No Merchant receipt text to print." );
					break;
				case IPOSPrintReceiptRequest.TYPE_CUSTOMER:
					epsLogger.error( "ReprintTicketsTask. No Customer receipt text to print." );
					break;
			}
			receiptPrinted = false;
		}
		return receiptPrinted;
	}

	@Override
	protected boolean doSendRequest()
	{
		return false;
	}

	@Override
	protected boolean responseHandled( ISolveMessage solveMessage )
	{
		return false;
	}
}
