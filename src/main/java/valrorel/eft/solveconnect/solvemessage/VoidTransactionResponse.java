package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
* This class implements the functionality of a 
* VoidTransactionResponse received from the POI device.
*
*/
public class VoidTransactionResponse
    extends SolveResponse
    implements IVoidTransactionResponse
   {

   //**********************************************************************
   // Static variables
   //**********************************************************************
   public static final String RESPONSE_CANCELLED_TEXT = "cancelled"; 
   /**
    * Not used in this class; any RESPONSE text other than "cancelled" gives false.
    */
   public static final String RESPONSE_DECLINED_TEXT = "declined"; 
   
   //**********************************************************************
   // Private variables
   //**********************************************************************    
   protected boolean successResult;
   protected boolean cancelledResponse;

   //**********************************************************************
   // Public Methods
   //**********************************************************************
   /**
    * Construct a new VoidTransactionResponse instance.
    * @param poiElement an XML message element containing details
    * of the response.
    */
   public VoidTransactionResponse(XMLElement poiElement)
       {
      // A null poiElement throws here and is swallowed, leaving success false. The RESPONSE lookup
      // below is then skipped, so the constructor does not fail.
      try
         {
         XMLElement result = poiElement.getChild("RESULT");
         if (result != null)
            {
            setSuccessResult("success".equalsIgnoreCase(
               result.getText()));
            }
         else
            {
            setSuccessResult(false);
            }
         }
      catch (Exception ex)
         {                  
         }
      
      // RESPONSE is read only after a successful RESULT; otherwise cancelledResponse stays false.
      if (getSuccessResult())
         {
         XMLElement response = poiElement.getChild("RESPONSE");
         if (response != null)
            {
            setCancelledResponse(RESPONSE_CANCELLED_TEXT.
               equalsIgnoreCase(response.getText()));
            }
         else
            {
            setCancelledResponse(false);
            }
         }
      }

   /**
    * Get the type of the Solve message.
    * @return a value taken from the MESSAGETYPE attributes in
    * the SolveMessageInterface.
    */
   public int getMessageType()
      {
      // 20 has no entry in the SolveMessage type-name table.
      return VOID_TRANSACTION_RESPONSE;
      }

   /**
    * Did the device successfully process the message?
    * @return <code>true</code> if the POI device reported the
    * void transaction request as a success.
    */
   public boolean getSuccessResult()
      {
      return this.successResult;
      }

   /**
    * Was the void transaction request cancelled?
    * @return <code>true</code> if the response to the void transaction
    * request was 'cancelled'.
    */
   public boolean getCancelledResponse()
      {
      return this.cancelledResponse;
      }
   
   //**********************************************************************
   // Protected Methods
   //**********************************************************************
   
   /**
    * Set the success state of the current response.
    * @param successResult a boolean reflecting the
    * success state of the void transaction request.
    */
   protected void setSuccessResult(boolean successResult)
      {
      this.successResult = successResult;
      }

   /**
    * Set the cancelled response property.
    * @param cancelledResponse the value of the response to a void transaction request.
    */
   protected void setCancelledResponse(boolean cancelledResponse)
      {
      this.cancelledResponse = cancelledResponse;
      }
   }
