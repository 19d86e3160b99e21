package valrorel.eft.solveconnect.posmessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.opi.messages.xml.XMLOutputter;
import valrorel.eft.solveconnect.SolveConnectCore;

/**
 * POSMessage base
 */
public abstract class POSMessage implements IPOSMessage
{
	/**
	 * Reference to EPS logger
	 */
	protected static final EPSLogger epsLogger = EPSLogger.getEPSLogger(SolveConnectCore.class);
	
	/**
	 * Default Character Encoding UTF-8.
	 */
	protected static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Source ID. Zero length string unused default.
	 */
	protected String sourceID = "";
	
	/**
	 * Device IP
	 */
	protected String deviceIP = null;
	
	/**
	 * Device Port
	 */
	protected int devicePort;
	
	/**
	 * Device Serial Number
	 */
	protected String deviceSerialNumber = null;
	
	/**
	 * Transaction Number
	 */
	protected String transactionNumber = "0";
	
	/**
	 * Request document
	 */
	protected XMLElement requestDocument = XMLFactory.createXMLElement();
	
	/**
	 * Request Document Initialised
	 */
	protected boolean requestDocumentInitialisd;
	
	/**
	 * Character Encoding
	 */
	protected String encoding = DEFAULT_ENCODING;
	
	@Override
	public void setSourceID(String newValue)
	{
		// A null or empty value is ignored, so an already set source ID cannot be cleared.
		if (newValue != null && newValue.length() > 0)
		{
			sourceID = newValue;
		}
	}
	
	@Override
	public void setDeviceID(String ip, int port)
	{
		deviceIP = ip;
		devicePort = port;
	}
	
	@Override
	public void setTransactionNumber(String newValue)
	{
		transactionNumber = newValue;
	}
	
	@Override
	public byte[] toBytes()
	{
		// Serialising a clone leaves the stored document untouched for repeated calls.
		XMLElement copyDoc = requestDocument.getRootElement().clone();
		
		// Set up for output.
		XMLOutputter xmlOutputter = XMLFactory.createXMLOutputter();
		xmlOutputter.setTextMode(XMLOutputter.TextMode.NORMALIZE);

		// Set the desired character encoding of the Document
		// output being generated
		xmlOutputter.setEncoding(encoding);
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// On an encoding or XML error the failure is only logged. The bytes written so far are
		// returned, possibly none.
		try
		{
			OutputStreamWriter outputStreamWriter;
			outputStreamWriter = new OutputStreamWriter(output, encoding);
			xmlOutputter.output(copyDoc, outputStreamWriter);

		}
		catch (UnsupportedEncodingException uee)
		{
			epsLogger.error("SolveConnectRequest.toBytes: Exception ", uee);
		}
		catch (XMLException xmle)
		{
			epsLogger.error("SolveConnectRequest.toBytes: Exception ", xmle);	
		}
		
		return output.toByteArray();
	}

	/**
	 * Check if request document has been created.
	 * @return true if created, otherwise false
	 */
	protected boolean requestDocumentCreated()
	{
		return requestDocumentInitialisd;
	}
	
	@Override
	public void setDeviceSerialNumber(String serialNumber)
	{
		deviceSerialNumber = serialNumber;
	}
	
	/**
	 * Initialise the request document. Adds common items such as transaction number, source ID and device ID.
	 * @return XMLElement - the root 
	 */
	protected XMLElement initialiseRequestDocument()
	{
		// Root
		XMLElement root = XMLFactory.createXMLElement("RLSOLVE_MSG");
		root.setAttribute("version", "5.0");

		requestDocument.setRootElement(root);
		
		// Message
		XMLElement message = XMLFactory.createXMLElement("MESSAGE");
		
		// transactionNumber
		XMLElement transNum = XMLFactory.createXMLElement("TRANS_NUM");
		// The transaction number defaults to "0" when never set.
		transNum.setText(transactionNumber);
	
		// Source Id
		XMLElement sourceIDElem = XMLFactory.createXMLElement("SOURCE_ID");
		sourceIDElem.setText(sourceID);

		message.addChild(transNum);
		message.addChild(sourceIDElem);
		
		// An IP takes precedence over a serial number. With port 8000 the value is the IP followed
		// by ":8000". With neither set, no DEVICE_ID is sent.
		if (deviceIP != null)
		{
			message = setDevice_ID(message, deviceIP + ":" + devicePort);
		}
		else if (deviceSerialNumber != null)
		{
			message = setDevice_ID(message, deviceSerialNumber);
		}
		
		root.addChild(message);
		// Marks the document as built, so subclasses skip rebuilding on later toBytes calls.
		requestDocumentInitialisd = true;

		return root;
	}

	/**
	 * Add Device ID to message.
	 * @param message Message to add deviceID to.
	 * @param deviceIdValue Device ID Value 
	 * @return Amended Message
	 */
	protected XMLElement setDevice_ID(XMLElement message, String deviceIdValue)
	{
		XMLElement deviceID = XMLFactory.createXMLElement("DEVICE_ID");
		deviceID.setText(deviceIdValue);
		deviceID.setAttribute("targeted", "yes");
		
		message.addChild(deviceID);

		return message;
	}
}
