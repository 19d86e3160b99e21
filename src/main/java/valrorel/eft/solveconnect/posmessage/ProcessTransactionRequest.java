/*
 * Builds a transactional POI_MSG that holds a single TRANS name="processTransaction" element and
 * carries no per-request data. The element is built only when requestDocumentCreated() reports no
 * document.
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Request to the payment terminal to start a processing transaction.
 */
public class ProcessTransactionRequest extends POSMessage implements IProcessTransactionRequest
{

public ProcessTransactionRequest()
{ super();
}

@Override
public byte[] toBytes()
{ if ( !requestDocumentCreated() )
  { XMLElement root, trans, poiMsg;
    // setAttribute returns the element, which lets creation and naming be chained.
    trans =  XMLFactory.createXMLElement("TRANS").setAttribute("name", "processTransaction");
    poiMsg = XMLFactory.createXMLElement("POI_MSG");
    poiMsg.setAttribute("type", "transactional");
    poiMsg.addChild(trans);
    root = initialiseRequestDocument();
    root.addChild(poiMsg);
  }
  return super.toBytes();
}
}
