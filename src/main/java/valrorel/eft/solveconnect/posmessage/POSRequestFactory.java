/*
 * Maps an IPOSMessage type constant to a new message object that has not yet been built. Numbers
 * above ADMIN_BASE go to the admin classes, and all other numbers go to the transactional and
 * interaction classes. Callers fill in fields through the returned interface and then call
 * toBytes. Any number without a matching case gives null, so callers must check the result.
 */
package valrorel.eft.solveconnect.posmessage;

/**
 * Factory for creating POS Request messages for Solve Connect 5.x
 */
public class POSRequestFactory
{
	
	/**
	 * Create new Instance of specified message.
	 * @param requestType Message Type to create
	 * @return Request Message
	 */

	// CHECKSTYLE:OFF
	
	public static IPOSMessage newInstance(int requestType)
	{
		IPOSMessage newRequest = null;
		
		// The test is strictly greater, so ADMIN_BASE itself (100) falls into the second switch,
		// matches no case there, and returns null.
		if (requestType > IPOSMessage.ADMIN_BASE)
		{
			switch(requestType)
			{
				case IPOSMessage.GET_TERMINAL_DETAILS:
				case IPOSMessage.RETRIEVE_CARD_DETAILS:
				case IPOSMessage.STORE_CLOSURE:
				case IPOSMessage.ACTIVATE_PED:
				case IPOSMessage.PROBE_AUTH_HOST:
				case IPOSMessage.RETRIEVE_TRANSACTION_REPORT:
					
					// Six admin types share one class, which is given the type so it can tell them
					// apart.
					newRequest = new SimpleAdminRequest(requestType);
					break;
					
				case IPOSMessage.EGIFT_RELOAD:
				case IPOSMessage.EGIFT_BALANCE:
					
					// Reload and balance share EGiftAdminRequest, which chooses its XML body from
					// this type.
					newRequest = new EGiftAdminRequest(requestType);
				    break;
				    
        			
				default:
					break;
			}
		}
		else
		{
			// Each type from 1 to 16 has its own class; UNKNOWN (0), negative values and 17 to 100
			// reach the default case.
			switch (requestType)
			{
				case IPOSMessage.FINALISE:
					newRequest = new FinaliseRequest();
					break;
					
				case IPOSMessage.PROCESS_TRANSACTION:
					newRequest = new ProcessTransactionRequest();
					break;
					
				case IPOSMessage.SUBMIT_LINE_ITEMS:
					newRequest = new SubmitLineItemsRequest();
					break;
					
				case IPOSMessage.SUBMIT_PAYMENT:
					newRequest = new SubmitPaymentRequest();
					break;
					
				case IPOSMessage.SUBMIT_ETOPUP:
					newRequest = new SubmitETopupRequest();
					break;
					
				case IPOSMessage.SUBMIT_EGIFT:
					newRequest = new SubmitEGiftRequest();
					break;
					
				case IPOSMessage.CANCEL_TRANSACTION:
					newRequest = new CancelTransactionRequest();
					break;
					
				case IPOSMessage.VOID_TRANSACTION:
					newRequest = new VoidTransactionRequest();
					break;					
				
				case IPOSMessage.POS_GET_CHOICE_RESPONSE:
					newRequest = new PosGetChoiceResponse();
					break;
				
				case IPOSMessage.POS_GET_VALUE_RESPONSE:
					newRequest = new PosGetValueResponse();
					break;
				
				case IPOSMessage.POS_PRINT_RECEIPT_RESPONSE:
					newRequest = new PosPrintReceiptResponse();
					break;
				
				case IPOSMessage.UPDATE_PAYMENT_RESPONSE:
					newRequest = new UpdatePaymentResponse();
					break;
					
				case IPOSMessage.COMPLETE_TRANSACTION:
					newRequest = new CompleteTransactionRequest();
					break;
					
				case IPOSMessage.MANUAL_AUTH_OBTAINED_RESPONSE:
					newRequest = new ManualAuthObtainedResponse();
					break;
					
				case IPOSMessage.PED_LOGON:
					newRequest = new PedLogonRequest();
					break;
					
				case IPOSMessage.PED_LOGOFF:
					newRequest = new PedLogoffRequest();
					break;
					
				default:
					break;					
			}
		}

		return newRequest;
	}
	
	// CHECKSTYLE:ON
}
