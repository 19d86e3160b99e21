/* Stand-in for the EFT host library's XML facade (valrorel.eft.opi.messages.xml): the checked
   exception for parse, conversion and output failures. */
package valrorel.eft.opi.messages.xml;

public class XMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
