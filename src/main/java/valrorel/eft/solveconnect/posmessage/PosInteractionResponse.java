/*
 * Holds the response text shared by every interaction reply, and leaves building the document to
 * subclasses.
 */
package valrorel.eft.solveconnect.posmessage;

public abstract class PosInteractionResponse extends POSMessage implements IPosInteractionResponse {
  protected String responseText = "";

public PosInteractionResponse ()
{}

/**
 * Null is ignored, so getResponse never returns null unless a subclass assigns the field directly.
 */
@Override
public void setResponse ( String newValue )
{ if ( newValue != null ) responseText = newValue;
}

@Override
public String getResponse ()
{ return responseText;
}
}
