/*
 * Answers a terminal "get value" interaction. It builds the same RESULT and RESPONSE structure as
 * the choice response, but bottom-up: the leaves come first, and the tree is attached to the root
 * last. That only happens when requestDocumentCreated() reports no document, and serialisation is
 * left to super.toBytes().
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

public class PosGetValueResponse extends PosInteractionResponse implements IPosGetValueResponse {
  protected String resultText = "";

public PosGetValueResponse()
{
  super();
}

/**
 * Null is ignored, leaving "" or the previous value in place.
 */
@Override
public void setResult(String newValue)
{ if ( newValue != null ) resultText = newValue;
}

@Override
public String getResult()
{ return resultText;
}

@Override
public byte[] toBytes()
{ if ( !requestDocumentCreated() )
  { XMLElement result, response, interaction, poiMsg, root;
    result = XMLFactory.createXMLElement("RESULT");
    // Text is set unconditionally here, so an unset result is passed on as "".
    result.setText(getResult());
    response = XMLFactory.createXMLElement("RESPONSE");
    response.setText(getResponse());
    interaction = XMLFactory.createXMLElement("INTERACTION");
    interaction.setAttribute("name", "posGetValueResponse");
    interaction.addChild(result);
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
