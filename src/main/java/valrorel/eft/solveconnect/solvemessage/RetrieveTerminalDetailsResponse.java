package valrorel.eft.solveconnect.solvemessage;

import java.util.ArrayList;
import java.util.Iterator;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * This class implements the functionality of a Retrieve Terminal Details 
 * response message received from the POI device.
 *
 */
public class RetrieveTerminalDetailsResponse
    extends AdminResponse
    implements IRetrieveTerminalDetailsResponse
    {
    /**
     * Holds the receipt lines in the order they are added: type and model, then serial number,
     * then one line per MODULE, then the interface line last.
     */
    protected ArrayList<String> receiptLines = new ArrayList<String>();
    
    /**
     * Construct a new RetrieveTerminalDetailsResponse instance from 
     * an XML message element.
     * @param adminElement an XML message element containing details
     * of the terminal.
     */
    public RetrieveTerminalDetailsResponse(XMLElement adminElement)
        {
        super(adminElement);
        
        // Set either by the fallback lookup below or by an INTERFACE child of TERMINAL; a later
        // INTERFACE child replaces an earlier one, so only the last one found is reported.
        XMLElement interfaceElement = null;
        
        // Look for 'TERMINAL' directly below ADMIN
        XMLElement terminalElement = adminElement.getChild("TERMINAL");
        
        // If it was not found, try the other possible location 
        if (terminalElement == null)
            {
            // Only reached when TERMINAL is not directly under ADMIN, so an INTERFACE found here
            // is kept even if TERMINAL is then found beneath it.
            interfaceElement = adminElement.getChild("INTERFACE");
            
            if (interfaceElement != null)
                terminalElement = interfaceElement.getChild("TERMINAL");
            }        
        
        if (terminalElement != null)
            {
            String model = terminalElement.getAttributeValue("model");
            String serialNumber = terminalElement.getAttributeValue("serialNumber");
            // Both attribute spellings are accepted; "serialNumber" wins when present, even if it
            // is empty.
            if (serialNumber == null)
                serialNumber = terminalElement.getAttributeValue("serialNum");
            
            // Only the model is checked for emptiness, so a missing "type" attribute gives a line
            // such as "null P400".
            if ((model != null) && (model.length() > 0))
                this.receiptLines.add(terminalElement.getAttributeValue("type") + 
                    " " + model);
            
            if ((serialNumber != null) && (serialNumber.length() > 0))
                this.receiptLines.add("Serial Number: " + serialNumber);
            
            // Non-element children are skipped silently; MODULE lines keep document order and may
            // repeat.
            Iterator<XMLElement> itr = terminalElement.getChildren().iterator();
            while (itr.hasNext())
                {
                Object childNodeObj = itr.next();
                if (childNodeObj instanceof XMLElement)
                    {
                    XMLElement childElement = (XMLElement)childNodeObj;
                    if ("INTERFACE".equals(childElement.getName()))
                        {
                        interfaceElement = childElement;
                        }
                    else
                        {
                        if ("MODULE".equals(childElement.getName()))
                            {
                            // A missing id or version appears as the text "null", for example
                            // "null: 1.2".
                            this.receiptLines.add(
                                childElement.getAttributeValue("id") + 
                                ": " + childElement.getAttributeValue("version"));
                            }
                        }
                    }
                }

            }
        
        // Added after all MODULE lines, so the interface line is always the last receipt line when
        // present.
        if (interfaceElement != null)
            {
            this.receiptLines.add(
                interfaceElement.getAttributeValue("name") + ": " +
                interfaceElement.getAttributeValue("version"));
            }
        }
    
    /**
     * Get the type of the Solve message.
     * @return a value taken from the MESSAGETYPE attributes in
     * the SolveMessageInterface.
     */
    public int getMessageType()
        {
        // Must match the key 7 in the SolveMessage type-name table so getMessageTypeText returns
        // "RetrieveTerminalDetailsResponse".
        return RETRIEVE_TERMINAL_DETAILS_RESPONSE;
        }
     
    /**
     * Get the number of lines in the terminal details receipt.
     * @return the number of lines in the terminal details receipt.
     */
    public int getReceiptLinesCount()
        {
        // Zero when no TERMINAL element was found or it carried no usable data.
        return this.receiptLines.size();
        }
    
    /**
     * Get an iterator for the lines of the terminal details receipt.
     * @return an iterator for the lines of the terminal details receipt.
     */
    public Iterator<String> getReceiptLinesIterator()
        {
        // The iterator comes straight from the internal list, so calling remove on it changes this
        // response's receipt.
        return this.receiptLines.iterator();
        }    
    }
