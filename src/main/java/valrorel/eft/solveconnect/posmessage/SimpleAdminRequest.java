/*
 * Sends one of several fixed administrative commands, chosen by the integer passed to the
 * constructor. toBytes maps that integer to an ADMIN name attribute. Two of the commands also get
 * an extra child element: CLOSE for store closure and TRANSACTION for card details.
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

public class SimpleAdminRequest extends POSMessage implements ISimpleAdminRequest
{
  /**
   * Replaced by the constructor argument, and never validated there.
   */
  private int simpleAdminType = UNKNOWN ;

public SimpleAdminRequest(int initialAdminType)
{
  super();
  simpleAdminType = initialAdminType;
}

@Override
public byte[] toBytes()
{ if ( !requestDocumentCreated() )
  { XMLElement closeElement = null, transactionElement = null, root, admin, poiMsg;
    String adminName = "";
    // A value that matches no case, including UNKNOWN, leaves adminName "", so the document is
    // sent as ADMIN name="".
    switch ( simpleAdminType)
    {
      case GET_TERMINAL_DETAILS : adminName = "getTerminalDetails"; break;
      // Card details are requested with TRANSACTION source="swiped" attached under ADMIN.
      case RETRIEVE_CARD_DETAILS : adminName = "retrieveCardDetails"; 
          transactionElement = XMLFactory.createXMLElement("TRANSACTION").setAttribute("source", "swiped");
          break;
      case STORE_CLOSURE : adminName = "closeStore"; 
          closeElement = XMLFactory.createXMLElement("CLOSE").setAttribute("level", "store");
          break;
      case ACTIVATE_PED : adminName = "activatePed"; break;
      case PROBE_AUTH_HOST : adminName = "probeAuthHost"; break;
      case RETRIEVE_TRANSACTION_REPORT : adminName = "retrieveTransactionReport"; break;
    }
    // At most one of the two optional children is non-null, because each is set only by its own
    // case.
    admin =  XMLFactory.createXMLElement("ADMIN").setAttribute("name", adminName);
    if ( closeElement != null ) admin.addChild(closeElement);
    if ( transactionElement != null ) admin.addChild(transactionElement);
    poiMsg = XMLFactory.createXMLElement("POI_MSG").setAttribute("type", "administrative");
    poiMsg.addChild(admin);
    root = initialiseRequestDocument();
    root.addChild(poiMsg);
  }
  return super.toBytes();
}

}
