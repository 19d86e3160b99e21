/*
 * Reprints the stored merchant and customer receipts for an operator without exchanging any
 * SolveConnect messages, so doSendRequest and responseHandled only return false. doWork prints the
 * merchant copy first and tries the customer copy only when that printed. printReceiptDocument
 * reads the receipt text from disk and sends it to the EPS host for printing. After a failed print
 * it asks the operator whether to retry.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.solveconnect.solvemessage.IPOSPrintReceiptRequest;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;

public class ReprintTicketsAdminTask extends SimpleTask
{

	@Override
	public boolean doWork()
	{
		super.doWork();
		displayMessage( "TXT_REPRINTING_RECEIPTS", false );
		if( printReceiptDocument( IPOSPrintReceiptRequest.TYPE_MERCHANT )) /* merchant receipt */
		{
			if(printReceiptDocument( IPOSPrintReceiptRequest.TYPE_CUSTOMER )) /* customer receipt */
			{
				displayAcknowledgedMessage( "TXT_RECEIPTS_REPRINTED_SUCCESFULLY" );
			}
		}

		// Returns true whatever was printed; the outcome reaches the operator only through the
		// messages shown.
		return true;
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
			// Only the merchant copy carries the "Merchant" attribute; the customer copy is sent
			// with null attributes.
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
					// A missing or empty receipt is reported to the operator and counts as not
					// printed, so doWork skips the customer copy.
					displayAcknowledgedMessage( "TXT_NO_MERCHANT_RECEIPT_TO_PRINT" );
					break;
				case IPOSPrintReceiptRequest.TYPE_CUSTOMER:
					displayAcknowledgedMessage( "TXT_NO_CUSTOMER_RECEIPT_TO_PRINT" );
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
