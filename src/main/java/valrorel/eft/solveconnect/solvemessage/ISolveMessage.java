package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.solveconnect.message.IMessage;

public interface ISolveMessage extends IMessage {
    
    // CONSTANT: IDENTIFIERS        
    int UNKNOWN  = 0;    
    /**
     * Type codes returned by getMessageType. Each must stay unique, because responses are told
     * apart by this value. Add new types with the next free number.
     */
    int ERROR = 1;
    int SUBMIT_ITEM_LINE_DETAILS_RESPONSE = 2;    
    int SUBMIT_PAYMENT_RESPONSE = 3;    
    int FINALISE_RESPONSE = 4;    
    int PROCESS_TRANSACTION = 5;
    int RETRIEVE_CARD_DETAILS_RESPONSE = 6;    
    int RETRIEVE_TERMINAL_DETAILS_RESPONSE = 7;    
    int STORE_CLOSURE_RESPONSE = 8;    
    int POS_DISPLAY_MESSAGE_REQUEST = 9;
    int POS_GET_VALUE_REQUEST = 10;    
    int POS_GET_CHOICES_REQUEST = 11;    
    int POS_PRINT_RECEIPT_REQUEST = 12;
    int PROBE_AUTH_HOST_RESPONSE = 13;
    int SUBMIT_ETOPUP_RESPONSE = 14;
    int RETRIEVE_TRANSACTION_REPORT_RESPONSE = 15;   
	int UPDATE_PAYMENT_REQUEST = 16;
    int POS_DECISION_REQUEST = 17;
    int SUBMIT_EGIFT_RESPONSE = 18;
    /**
     * Assigned to EGIFT_ADMIN_RESPONSE.
     */
    int EGIFT_ADMIN_RESPONSE = 19;
    int VOID_TRANSACTION_RESPONSE = 20;
    int PED_LOGON_RESPONSE = 21;
    int PED_LOGOFF_RESPONSE = 22;
    
    // METHODS:
    /**
     * Method 'getMessageType':
     * ========================
     * This method will return the type for the message instance.
     * 
     * @return The message type, as represented by an integer value.
     */
    int getMessageType();
    
    /**
     * Method 'getMessageTypeText':
     * ============================
     * This method will return the text for the message instance.
     * 
     * @return The message type, as represented by a string value.
     */
    String getMessageTypeText();
   
}
