/*
 * Replies to a print-receipt interaction with only the inherited response text, wrapped as POI_MSG
 * type="interaction" > INTERACTION name="posPrintReceiptResponse" > RESPONSE.
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

public class PosPrintReceiptResponse extends PosInteractionResponse implements IPosPrintReceiptResponse {

  public PosPrintReceiptResponse()
  {
    super();
  }
  
  @Override
  public byte[] toBytes()
  {
    // The tree is built only when no request document exists yet, and the inherited
    // super.toBytes() produces the bytes.
    if ( !requestDocumentCreated() )
    {
      XMLElement interaction, response, poiMsg, root;
      response = XMLFactory.createXMLElement("RESPONSE");
      response.setText(getResponse());
      interaction = XMLFactory.createXMLElement("INTERACTION");
      interaction.setAttribute("name", "posPrintReceiptResponse");
      interaction.addChild(response);
      poiMsg = XMLFactory.createXMLElement("POI_MSG");
      poiMsg.setAttribute("type", "interaction");
      poiMsg.addChild(interaction);
      root = initialiseRequestDocument();
      root.addChild(poiMsg);
    }
    return super.toBytes();
  }

}
