package valrorel.eft.solveconnect.solvemessage;

import java.util.HashMap;
import java.util.Map;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * This abstract class provides the minimum implementation of a 
 * message that can be sent to or read from the POI device.
 *
 */
public abstract class SolveMessage
    implements
        ISolveMessage
    {
    //**********************************************************************
    // Static variables
    //**********************************************************************    
    private static final Map<Integer, String> MESSAGETYPETEXT = 
        new HashMap<Integer, String>();
    
    //**********************************************************************
    // Static initialisation
    //**********************************************************************    
    static
        {
        // Unknown Solve message
        MESSAGETYPETEXT.put(new Integer(UNKNOWN), "Unknown");
        // Error response from POI device
        MESSAGETYPETEXT.put(new Integer(ERROR), "Error");
        // Initial response to submitting itemised purchase details 
        MESSAGETYPETEXT.put(
            new Integer(SUBMIT_ITEM_LINE_DETAILS_RESPONSE), 
            "SubmitItemLineDetailsResponse");
        // Response to submission of payment card details 
        MESSAGETYPETEXT.put(
            new Integer(SUBMIT_PAYMENT_RESPONSE), 
            "SubmitPaymentResponse");
        // Response to finalisation of transaction
        MESSAGETYPETEXT.put(new Integer(FINALISE_RESPONSE), 
            "FinaliseResponse");
        // Request from POI device to complete a transaction
        MESSAGETYPETEXT.put(new Integer(PROCESS_TRANSACTION), 
            "ProcessTransaction");
        // Details of payment card read by POI device
        MESSAGETYPETEXT.put(
            new Integer(RETRIEVE_CARD_DETAILS_RESPONSE), 
            "RetrieveCardDetailsResponse");
        // Details of POI device self description
        MESSAGETYPETEXT.put(
            new Integer(RETRIEVE_TERMINAL_DETAILS_RESPONSE), 
            "RetrieveTerminalDetailsResponse");
        // Response to request close store on POI device
        MESSAGETYPETEXT.put(
            new Integer(STORE_CLOSURE_RESPONSE), 
            "StoreClosureResponse");
        // Message for the POS to present information on the POI device
        MESSAGETYPETEXT.put(
            new Integer(POS_DISPLAY_MESSAGE_REQUEST), 
            "PosDisplayMessageRequest"); 
        // Message for the POS to capture data to return to the POI device through an interface (such as keyboard, scanner, biometrics) 
        MESSAGETYPETEXT.put(
            new Integer(POS_GET_VALUE_REQUEST), 
            "PosGetValueRequest"); 
        // Message for the POS to present pre-determined choices to the Cardholder
        MESSAGETYPETEXT.put(
            new Integer(POS_GET_CHOICES_REQUEST),
            "PosGetChoicesRequest"); 
        // Message for the POS to print receipts on behalf of the POI device
        MESSAGETYPETEXT.put(
            new Integer(POS_PRINT_RECEIPT_REQUEST), 
            "PosPrintReceiptRequest");        
        // Response message to a probe auth host request
        MESSAGETYPETEXT.put(
            new Integer(PROBE_AUTH_HOST_RESPONSE), 
            "ProbeAuthHostResponse"); 
        // Response message to submission of e-topup details
        MESSAGETYPETEXT.put(
            new Integer(SUBMIT_ETOPUP_RESPONSE), 
            "SubmitEtopupResponse");
        // Response message to get transaction report request
        MESSAGETYPETEXT.put(
            new Integer(RETRIEVE_TRANSACTION_REPORT_RESPONSE), 
            "RetrieveTransactionReportResponse");
        }     

    //**********************************************************************
    // Public Methods
    //**********************************************************************    
    /**
     * Get the type of the Solve message.
     * @return a value taken from the MESSAGETYPE attributes in
     * the SolveMessageInterface.
     */    
    public int getMessageType()
        {
        // Subclasses override this; 0 maps to "Unknown" in the type-name table.
        return UNKNOWN;
        }

    /**
     * Get the type of the Solve message in a readable string.
     * @return the message type string.
     */        
    public String getMessageTypeText()
        {
        // Uses the subclass override, so the text follows the concrete message type.
        int messageType = this.getMessageType();
        // Codes without an entry in the table, such as 16, 18 or 20 returned by some subclasses,
        // fall through to the fallback text.
        String result = MESSAGETYPETEXT.get(new Integer(messageType));
        
        // An unmapped code gives text like "Unrecognised (16)" instead of null.
        return (result != null) ? 
            result : "Unrecognised (" + Integer.toString(messageType) + ")";        
        }   
    
    //**********************************************************************
    // Protected Methods
    //**********************************************************************    

    /**
     * Retrieve the String value of a child element of the parent 
     * element passed in as a parameter.
     * @param el the parent element.
     * @param elName the name of the child element.
     * @return the child element's text, or <code>null</code> if there
     * is no such child element.
     */
    protected String getChildText(XMLElement el, String elName)
        {
        // Only the first lookup is checked for null; the second lookup is assumed to find the same
        // child.
        if (el.getChild(elName) == null)
            return null;
        else
            return el.getChild(elName).getText();
        }
    }
