/* Stand-in for the EPS host API (valrorel.eft.interfaces): an operator/device interaction the core
   asks the host for (1 display, 2 acknowledge, 3 yes/no, 4 menu, 5 text, 6 amount, 30 print);
   the setters the core calls and the getters the host reads. */
package valrorel.eft.interfaces;

public class DeviceRequest {
	private int action;
	private String text;
	private String[] lines;
	private String[] attributes;
	private String[] labels;
	private int target;
	private int timeout;
	private int minLength;
	private int maxLength;

	public DeviceRequest() {
	}

	public DeviceRequest(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setText(String text) {
		this.text = text;
		this.lines = null;
	}

	public void setText(String[] lines) {
		this.lines = lines;
		this.text = null;
	}

	public void setText(String[] lines, String attribute) {
		setText(lines, attribute == null ? null : new String[] { attribute });
	}

	public void setText(String[] lines, String[] attributes) {
		setText(lines);
		this.attributes = attributes;
	}

	/** The single text, or the lines joined by "\n"; null when none was set. */
	public String getText() {
		return lines != null ? String.join("\n", lines) : text;
	}

	/** The lines, or the single text as a one-element array; empty when none was set. */
	public String[] getLines() {
		if (lines != null) {
			return lines;
		}
		return text != null ? new String[] { text } : new String[0];
	}

	/** Print attributes; {"Merchant"} for the merchant copy, null for the customer copy. */
	public String[] getAttributes() {
		return attributes;
	}

	public String[] getLabels() {
		return labels;
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	/** Default choice, 1-based; 0 = none. */
	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
}
