package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Builds an administrative message whose ADMIN name comes from a numeric type code in the range
 * 101 to 106.
 */
public class SimpleAdminRequest extends POSMessage implements ISimpleAdminRequest
{
  private int simpleAdminType = 0 ;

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
    // Any code outside 101 to 106 leaves the name empty, so ADMIN is sent with name="".
    switch ( simpleAdminType)
    {
      case 101 : adminName = "getTerminalDetails"; break;
      case 102 : adminName = "retrieveCardDetails"; 
          transactionElement = XMLFactory.createXMLElement("TRANSACTION").setAttribute("source", "swiped");
          break;
      case 103 : adminName = "closeStore"; 
          closeElement = XMLFactory.createXMLElement("CLOSE").setAttribute("level", "store");
          break;
      case 104 : adminName = "activatePed"; break;
      case 105 : adminName = "probeAuthHost"; break;
      case 106 : adminName = "retrieveTransactionReport"; break;
    }
    admin =  XMLFactory.createXMLElement("ADMIN").setAttribute("name", adminName);
    // Only closeStore adds a CLOSE child and only retrieveCardDetails adds a TRANSACTION child, so
    // at most one of these is present.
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
