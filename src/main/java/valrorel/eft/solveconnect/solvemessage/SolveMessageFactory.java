/*
 * Turns a raw XML byte message from the POI device into a typed message object. newInstance parses
 * the bytes with FormattedXML and XMLFactory and takes the root element. It then scans the root
 * and its POI_MSG child for the first ERRORS entry, and picks a message class from the name
 * attribute of whichever of INTERACTION, SUBMIT, TRANS, ADMIN or EGIFT_ADMIN it finds first under
 * POI_MSG. Error text found by the scan is copied onto the result when that result is an
 * ISolveResponse, or becomes an ErrorResponse when no class matched. The only state is the static
 * logger, so calls do not depend on each other.
 */
package valrorel.eft.solveconnect.solvemessage;

import java.util.Iterator;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.solveconnect.SolveConnectCore;

/**
* This factory class provides a method for creating an ISolveMessage 
* instance from an XML based message.
*
*/
public class SolveMessageFactory 
    {
    /**
     * Shared by every call; it is fetched for SolveConnectCore.class, so this factory's entries
     * are logged under that class's logger.
     */
    protected static final EPSLogger epsLogger = EPSLogger
            .getEPSLogger(SolveConnectCore.class);

  /**
   * Construct a new ISolveMessage instance from a byte array XML 
   * message received from the POI device.
   * @param data a byte array containing the XML message to be 
   * processed.
   * @return the new message, or <code>null</code> if the message
   * could not be recognised.
   */
  public static ISolveMessage newInstance(byte[] data)
      {
      // Stays null unless a branch below builds a message, so each early exit ends in a null
      // return.
      ISolveMessage newMessage = null;
      // A null array is logged and returned as null without any parsing.
      if (data == null)
          {
          epsLogger
                  .error("SolveRequestFactory.newInstance: Failed to create message document. Parameter data passed is null");
          }
      else
        {
        XMLElement doc = null;
        try
            {
            // Construct message from device response
            FormattedXML xml = new FormattedXML(data);
            // Only XMLException is caught here; when it is thrown, doc stays null and the check
            // below logs a second error.
            doc = XMLFactory.createXMLElement(xml);
            }
        catch (XMLException jde)
            {
            epsLogger
                    .error(
                            "SolveRequestFactory.newInstance: Failed to create message document. Exception ",
                            jde);
            }
    
        // Covers both a parse exception and a factory that returned null.
        if (doc == null)
            {
            epsLogger
                    .error("SolveRequestFactory.newInstance: Failed to create message document. XMLElement not created.");
            }
        else
            {
            // Everything from root lookup to error copying runs inside this handler, so a failure
            // at any step still reaches the single return below.
            try
                {
                // Declared before the root check so that the error scan and the dispatch further
                // down share the same POI_MSG lookup.
                XMLElement poiElement = null;
    
                // Failures from here on, including casts and parse problems, are caught by the
                // outer handler, which logs and returns whatever newMessage holds.
                XMLElement root = doc.getRootElement();
                // Without a root there is nothing to scan, so neither a message nor an
                // ErrorResponse is built.
                if (root == null)
                    {
                    epsLogger
                            .error("SolveRequestFactory.newInstance: Ignoring message. Failed to obtain root element in XML message.");
                    }
                else
                    {
                    
                    // Start by assuming no errors in message
                    String errorText = "";
                    // An empty errorText together with code 0 means that no error was found; the
                    // later checks test only the text.
                    int errorCode = 0;
                    
                    // Looked up once here and used twice: as the second base for the error scan
                    // and as the parent for the dispatch.
                    poiElement = root.getChild("POI_MSG");
                    XMLElement[] nodes;
                    // Missing POI_MSG does not stop the scan, so errors carried under the root
                    // alone can still produce an ErrorResponse.
                    if (poiElement == null)
                        {
                        nodes = new XMLElement[] { root };
                        }
                    else
                        {
                        // The order matters: the root is scanned first, so an error found under
                        // POI_MSG replaces one found under the root.
                        nodes = new XMLElement[] { root, poiElement };
                        }
                    
                    // Each base is searched separately; only the direct children of the base are
                    // checked for an ERRORS child, not deeper levels.
                    for (XMLElement base : nodes)
                        {
                        // Reset for each base, so finding an error under the root does not skip
                        // the POI_MSG scan.
                        boolean errorsNotFound = true;
                        @SuppressWarnings("rawtypes")
						List children = base.getChildren();
                        // The raw list is walked as plain objects because non-element nodes can
                        // appear and are only logged.
                        Iterator<?> itr = children.iterator();
                        // Stops at the first child whose ERRORS element has entries; later
                        // children of the same base are not examined.
                        while (errorsNotFound && itr.hasNext())
                            {
                            Object childNodeObj = itr.next();
                            // Only element children can hold an ERRORS element; any other node
                            // falls to the log line below.
                            if (childNodeObj instanceof XMLElement)
                                {
                                // Does the child node contain an 
                                // ERRORS element?
                                if (((XMLElement) childNodeObj)
                                        .getChild("ERRORS") != null)
                                    {
                                    @SuppressWarnings("rawtypes")
									List errorElements = ((XMLElement) childNodeObj)
                                            .getChild("ERRORS").getChildren();
                                    // An empty ERRORS element leaves the flag set, so the scan
                                    // moves on to the next child.
                                    if (errorElements.size() > 0)
                                        {
                                        // Retrieve the error text
                                        errorText = ((XMLElement) errorElements
                                                .get(0)).getText();
                                        // Retrieve the error number
                                        errorCode = 0;
                                        // Example: a first entry with code="12" and text "Card
                                        // declined" sets errorCode 12 and errorText "Card
                                        // declined"; code="x" leaves 0 with the same text.
                                        try
                                            {
                                            // Parse failures are swallowed, leaving errorCode 0
                                            // for this entry.
                                            errorCode = Integer
                                                    .parseInt(((XMLElement) errorElements
                                                            .get(0))
                                                            .getAttributeValue("code"));
                                            }
                                        catch (Exception e)
                                            {
                                            }
                                        // Only the first entry of the ERRORS list is used; any
                                        // further entries are ignored.
                                        errorsNotFound = false;
                                        }
                                    }
                                }
                            else
                                {
                                // Logged and skipped; the scan continues with the next child.
                                epsLogger
                                        .error("SolveRequestFactory.newInstance: childNodeObj is not an XMLElement!");
                                }
                            }
                        }
    
                    // Checked after the scan on purpose, so a missing POI_MSG still lets the
                    // fallback below build an ErrorResponse from root errors.
                    if (poiElement == null)
                        {
                        epsLogger
                                .error("SolveRequestFactory.newInstance: Ignoring message. Failed to find 'POI_MSG' element in XML message.");
                        }
                    else
                        {
                        // Find the type of message we are processing
                        XMLElement interactionElement = poiElement
                                .getChild("INTERACTION");
                        // Only the first container present is examined: if INTERACTION exists but
                        // its name matches nothing, SUBMIT, TRANS and the rest are never tried and
                        // newMessage stays null.
                        if (interactionElement != null)
                            {
                            // A missing name attribute matches none of the constants because
                            // equals is called on the literal, so the result is simply no message.
                            String messageName = interactionElement
                                    .getAttributeValue("name");
                            // Each recognised name maps to one class that receives the INTERACTION
                            // element itself; unknown names fall through and leave newMessage
                            // null.
                            if ("posDisplayMessage".equals(messageName))
                                {
                                newMessage = new POSDisplayRequest(
                                        interactionElement);
                                }
                            else if ("posGetValue".equals(messageName))
                                {
                                newMessage = new POSGetValueRequest(
                                        interactionElement);
                                }
                            else if ("posGetChoice".equals(messageName))
                                {
                                newMessage = new POSGetChoiceRequest(
                                           interactionElement);
                                }
                            else if ("posPrintReceipt".equals(messageName))
                                {
                                newMessage = new POSPrintReceiptRequest(
                                        interactionElement);
                                }
                            else if ("pedLogOnResponse".equals(messageName))
                                {
                                newMessage = new PedLogonResponse(
                                        interactionElement);
                                }
                            else if ("pedLogOffResponse".equals(messageName))
                                {
                                newMessage = new PedLogoffResponse(
                                        interactionElement);
                                }
                            }
                        else
                            {
                            XMLElement submitElement = poiElement
                                    .getChild("SUBMIT");
                            if (submitElement != null)
                                {
                                String messageName = submitElement
                                        .getAttributeValue("name");
                                // All three submission names build the same SubmittalResponse
                                // class; the constant passed in is what its getMessageType
                                // returns.
                                if ("submitLineItemDetailsResponse"
                                        .equals(messageName))
                                    {
                                    newMessage = new SubmittalResponse(
                                                      submitElement,
                                                      ISolveMessage.SUBMIT_ITEM_LINE_DETAILS_RESPONSE);
                                    }
                                else if ("submitPaymentResponse"
                                        .equals(messageName))
                                    {
                                    newMessage = new SubmittalResponse(
                                                      submitElement,
                                                      ISolveMessage.SUBMIT_PAYMENT_RESPONSE);
                                    }
                                else if ("submitEGiftResponse"
                                                .equals(messageName))
                                        {
                                        newMessage = new SubmittalResponse(
                                                          submitElement,
                                                          ISolveMessage.SUBMIT_EGIFT_RESPONSE);
                                        }                            
                                }
                            else
                                {
                                // Reached only when neither INTERACTION nor SUBMIT is present.
                                XMLElement transElement = poiElement
                                        .getChild("TRANS");
                                if (transElement != null)
                                    {
                                    String messageName = transElement
                                            .getAttributeValue("name");
                                    // Each class takes the TRANS element; UpdatePayment, for
                                    // example, reads PAYMENT and REQUIRED_INFO children from it.
                                    if ("finaliseResponse".equals(messageName))
                                        {
                                        newMessage = new FinaliseResponse(
                                                transElement);
                                        }
                                    else if ("processTransactionResponse"
                                            .equals(messageName))
                                        {
                                        newMessage = new ProcessTransactionResponse(
                                                transElement);
                                        }
                                    else if ("updatePayment"
                                        .equals(messageName))
                                        {
                                        newMessage = new UpdatePayment(
                                                        transElement);
                                        }
                                    else if ("posDecision".equals(messageName))
                                        {
                                        newMessage = new POSDecisionRequest(
                                                transElement);
                                        }
                                    }
                                else
                                    {
                                    // Reached only when INTERACTION, SUBMIT and TRANS are all
                                    // absent.
                                    XMLElement adminElement = poiElement
                                            .getChild("ADMIN");
                                    if (adminElement != null)
                                        {
                                        String messageName = adminElement
                                                .getAttributeValue("name");
                                        if ("retrieveCardDetailsResponse"
                                                .equals(messageName))
                                            {
                                            newMessage = new RetrieveCardDetailsResponse(
                                                    adminElement);
                                            }
                                        else if ("getTerminalDetailsResponse"
                                                .equals(messageName))
                                            {
                                            // The element is passed whole;
                                            // RetrieveTerminalDetailsResponse looks for TERMINAL
                                            // either directly under ADMIN or under its INTERFACE
                                            // child.
                                            newMessage = new RetrieveTerminalDetailsResponse(
                                                    adminElement);
                                            }
                                        else if ("closeStoreResponse"
                                                .equals(messageName))
                                            {
                                            newMessage = new StoreClosureResponse(
                                                            adminElement);
                                            }
                                        else if ("probeAuthHostResponse"
                                                .equals(messageName))
                                            {
                                            newMessage = new ProbeAuthHostResponse(
                                                            adminElement);
                                            }
                                        else if ("voidTransactionResponse"
                                                .equals(messageName))
                                            {
                                            newMessage = new VoidTransactionResponse(
                                                            adminElement);
                                            }
                                        }
                                    else
                                        {
                                        // The last container tried; if it is also absent,
                                        // newMessage stays null and only the error fallback can
                                        // produce a result.
                                        XMLElement egiftAdminElement = poiElement
                                                .getChild("EGIFT_ADMIN");
                                        if (egiftAdminElement != null)
                                            {
                                            String messageName = egiftAdminElement
                                                    .getAttributeValue("name");
                                            // Both names build an EGiftAdminResponse from the same
                                            // element, so the factory itself makes no distinction
                                            // between them.
                                            if ("reloadResponse".equals(messageName))
                                                {
                                                newMessage = new EGiftAdminResponse(
                                                        egiftAdminElement);
                                                }
                                            else if ("getBalanceResponse"
                                                    .equals(messageName))
                                                {
                                                newMessage = new EGiftAdminResponse(
                                                        egiftAdminElement);
                                                }
                                            }                                   
                                        }
                                    }
                                }
    
                            // Capture any errors
                            if (newMessage instanceof ISolveResponse)
                                {
                                // Errors are attached only to ISolveResponse messages; any other
                                // recognised message is returned without the error text.
                                if (!errorText.isEmpty())
                                    {
                                    ((ISolveResponse) newMessage)
                                            .setErrorText(errorText);
                                    ((ISolveResponse) newMessage)
                                            .setErrorCode(errorCode);
                                    }
                                }
                            }
                        }
    
                    // This fallback also runs when POI_MSG was missing, because the error scan
                    // covered the root on its own.
                    if (newMessage == null)
                        {
                        if (!errorText.isEmpty())
                            {
                            // An error found with no recognised message still yields a result
                            // rather than null; the text is passed to the constructor and then set
                            // again along with the code.
                            newMessage = new ErrorResponse(errorText);
                            ((ISolveResponse) newMessage)
                                    .setErrorText(errorText);
                            ((ISolveResponse) newMessage)
                                    .setErrorCode(errorCode);
                            }
    
                        }
                    }
                }
            catch (Exception ex)
                {
                // Logs the exception and falls through to the return of whatever newMessage held
                // at that point.
                epsLogger.error("SolveRequestFactory.newInstance: Exception ",
                        ex);
                }
            }
        }
    
      // Null here means the bytes were null or unparsable, the root or POI_MSG was missing with no
      // error text, or no name matched and no error text was found.
      return newMessage;
      }    
    }
