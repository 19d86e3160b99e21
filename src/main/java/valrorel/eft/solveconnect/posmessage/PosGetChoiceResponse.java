/*
 * Answers a terminal "get choice" interaction with the chosen result and the inherited response
 * text. When requestDocumentCreated() reports no document yet, toBytes builds POI_MSG
 * type="interaction" > INTERACTION name="posGetChoiceResponse" > RESULT and RESPONSE, attaching
 * each element under its parent as it is made, then leaves serialisation to super.toBytes().
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

public class PosGetChoiceResponse extends PosInteractionResponse implements IPosGetChoiceResponse {
  protected String resultText = "";

public PosGetChoiceResponse ()
{
  super();
}

/**
 * A null argument is ignored, so the result stays "" or keeps the last non-null value.
 */
@Override
public void setResult ( String newValue )
{ if ( newValue != null ) resultText = newValue;
}

@Override
public String getResult ()
{ return resultText;
}

@Override
public byte[] toBytes ()
{ if ( !requestDocumentCreated() )
  { XMLElement interaction, poiMsg, root;
    root = initialiseRequestDocument();
    poiMsg = addElement(root, "POI_MSG");
    poiMsg.setAttribute("type", "interaction");
    interaction = addElement(poiMsg, "INTERACTION");
    interaction.setAttribute("name", "posGetChoiceResponse");
    addElement(interaction, "RESULT", getResult());
    addElement(interaction, "RESPONSE", getResponse());
  }
  return super.toBytes();
}

 protected XMLElement addElement( XMLElement parent, String name ){
    return addElement(parent, name, null);
}

 /**
  * Text is set only for a non-null, non-empty value, so an empty result or response still produces
  * its element, just without text.
  */
 protected XMLElement addElement( XMLElement parent, String name, String value ){
   XMLElement element = XMLFactory.createXMLElement(name);
    parent.addChild(element);
    if (value != null && !value.isEmpty())
        element.setText(value);
    return element;
}
}
