package valrorel.eft.solveconnect.solvemessage;

/**
 * Abstract base class for implementing the prompt-related 
 * POS if interface methods. This class does not perform the 
 * additional level of parsing required from the specific message
 * but rather inherits from SolveResponse.
 *
 */
public abstract class POSPromptRequest extends SolveResponse implements IPOSPromptRequest {

	/** text to be shown for prompt message */
	protected String promptText = "";

	/**
	 * Constructor for POSPromptRequest
	 */
	public POSPromptRequest() {
		// Subclasses call setPromptText after this, so promptText starts as "" until they do.
		super();
	}

	/**
	 * get message type, provided by the concrete request
	 */
	@Override
	public abstract int getMessageType();

	/**
	 * set the prompt text
	 */
	@Override
	public void setPromptText(String promptText) {
		// A null or empty value is ignored, so promptText never becomes null and keeps its last
		// non-empty value.
		if (promptText != null && promptText.length() > 0)
			this.promptText = promptText;
	}

	/**
	 * return the prompt text
	 */
	@Override
	public String getPromptText() {
		return this.promptText;
	}

}
