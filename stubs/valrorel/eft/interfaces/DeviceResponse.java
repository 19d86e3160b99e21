/* Stand-in for the EPS host API (valrorel.eft.interfaces): the host's answer to a device request
   or event; one stored input string with parsed views. Only the members the core and host use. */
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class DeviceResponse {
	private final boolean successful;
	private String operatorInput;
	private EPSRequest modifiedRequest;

	public DeviceResponse(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getOperatorInput() {
		return operatorInput;
	}

	public void setOperatorInput(String operatorInput) {
		this.operatorInput = operatorInput;
	}

	/** Menu choice (1-based); throws on missing or non-numeric input. */
	public int getOperatorInputInt() {
		return Integer.parseInt(operatorInput.trim());
	}

	/** Yes/no answer: true = first label; false for missing input. */
	public boolean getOperatorInputBoolean() {
		return operatorInput != null && Boolean.parseBoolean(operatorInput.trim());
	}

	/** Input as a number; throws on missing or non-numeric input. */
	public BigDecimal getOperatorInputDecimal() {
		return new BigDecimal(operatorInput.trim());
	}

	/** Reply to "CardInserted": a request carrying a changed amount, or null for no change. */
	public EPSRequest getModifiedRequest() {
		return modifiedRequest;
	}

	public void setModifiedRequest(EPSRequest modifiedRequest) {
		this.modifiedRequest = modifiedRequest;
	}
}
