package valrorel.eft.solveconnect.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.solveconnect.SolveConnectCore;
import valrorel.eft.solveconnect.connection.ISyncSocketConnection;
import valrorel.eft.solveconnect.connection.SocketConnectionListenerAdapter;
import valrorel.eft.solveconnect.connection.SocketStatusConstants;
import valrorel.eft.solveconnect.connection.SyncSocketConnection;
import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.IPosGetChoiceResponse;
import valrorel.eft.solveconnect.posmessage.IPosGetValueResponse;
import valrorel.eft.solveconnect.posmessage.IPosPrintReceiptResponse;
import valrorel.eft.solveconnect.posmessage.PosGetChoiceResponse;
import valrorel.eft.solveconnect.posmessage.PosGetValueResponse;
import valrorel.eft.solveconnect.posmessage.PosPrintReceiptResponse;
import valrorel.eft.solveconnect.solvemessage.IChoiceItem;
import valrorel.eft.solveconnect.solvemessage.IInteractionRequest;
import valrorel.eft.solveconnect.solvemessage.IPOSDecisionRequest;
import valrorel.eft.solveconnect.solvemessage.IPOSDisplayRequest;
import valrorel.eft.solveconnect.solvemessage.IPOSGetChoiceRequest;
import valrorel.eft.solveconnect.solvemessage.IPOSGetValueRequest;
import valrorel.eft.solveconnect.solvemessage.IPOSPrintReceiptRequest;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;
import valrorel.eft.solveconnect.solvemessage.IUpdatePayment;
import valrorel.eft.solveconnect.solvemessage.SolveMessageFactory;
import valrorel.eft.solveconnect.utilities.ISolveConnectProperties;
import valrorel.eft.solveconnect.utilities.ITransactionNumber;

public abstract class SolveConnectTask implements ISolveConnectTask {
    protected static final int POSGETVALUE_MIN_LENGTH = 0;
    protected static final int POSGETVALUE_MAX_LENGTH = 255;
    protected static final int POSGETVALUE_TIMEOUT = 0;

    protected static final String SOLVECONNECT_RESULT_SUCCESS = "success", SOLVECONNECT_RESULT_FAILURE = "failure";
    protected static final long MAX_FINALISE_WAIT_PERIOD = 60;  // The maximum number of seconds to allow the module to complete a task.

    // The maximum number of seconds to allow a processing stage to complete.
    protected static final long DEFAULT_MAX_STAGE_COMPLETION_WAIT_PERIOD_SECONDS = 30;

    // The maximum number of seconds to wait for a connection to close.
    protected static final long DEFAULT_MAX_CONNECTION_CLOSE_WAIT_PERIOD_SECONDS = 30;

    protected static final String MERCHANT_RECEIPT_FILENAME = EFTLink.PRIMARY_ROOT + File.separator + "tmp" +
            File.separator + "SolveConnectMerchRcpt.txt";                // The disk file used to store the merchant receipt text.

    protected static final String CUSTOMER_RECEIPT_FILENAME = EFTLink.PRIMARY_ROOT + File.separator + "tmp" +
            File.separator + "SolveConnectCustRcpt.txt";

    protected static final EPSLogger epsLogger = EPSLogger.getEPSLogger(SolveConnectCore.class);

    protected final AtomicBoolean awaitingDeviceAccessResponse = new AtomicBoolean();
    protected final AtomicBoolean abortRequest = new AtomicBoolean();

    protected TaskSocketConnectionListener taskConnectionListener = null;
    protected ISyncSocketConnection socketConnection = null;

    protected String solveConnectHost = "";
    protected int solveConnectPort = 0;
    protected ISolveConnectProperties solveConnectProperties;
    protected int logonNeededErrorCode = ISolveConnectProperties.DEFAULT_LOGON_NEEDED_ERROR_CODE;

    private EPSHost epsHost;
    private EPSResult epsResult;
    private String sourceID = "";
    private String deviceIP;
    private int devicePort;
    private String deviceSerialNumber;
    private volatile boolean interactionThreadRunning;
    private volatile Thread interactionRequestThread;
    private boolean taskCompletedResult = false;
    private boolean closingConnection = false;
    private boolean merchantReceiptUsed = false, merchantReceiptPrinted = false, customerReceiptUsed = false, customerReceiptPrinted = false;
    private String[] merchantPrintFilter = new String[0];
    private String[] customerPrintFilter = new String[0];
    /**
     * An empty array passed to toArray() makes it allocate a correctly sized String[].
     */
    private String[] stringArray = new String[0];   // Used when converting an Arraylist into a String[]

    private ITransactionNumber transactionNumberObj = null;
    private boolean receiptPrintingEnabled = true;

    private String cashbackMatchTrigger = "cashback";

    /**
     * Called to set the properties object for the task.
     *
     * @param solveConnectProperties
     */
    @Override
    public void setProperties(ISolveConnectProperties solveConnectProperties) {
        this.solveConnectProperties = solveConnectProperties;
    }

    /**
     * Creates the socket connection and loads the cashback trigger, logon error code and print filters
     * from the properties.
     *
     * @return Boolean value that is FALSE if the method failed and TRUE if successful.
     */
    @Override
    public boolean initialise() {
        try {
            // Replaces any earlier connection. The listener is registered only if the connection
            // was created.
            socketConnection = new SyncSocketConnection();

            if (socketConnection == null) {
                epsLogger.error("Failed to create Socket Connection instance.");
            }
            else {
                taskConnectionListener = new TaskSocketConnectionListener();
                socketConnection.addSocketConnectionListener(taskConnectionListener);
            }
        }
        catch (Exception ex) {
            epsLogger.error("Failed to create Socket Connection instance. Exception ", ex);
        }

        cashbackMatchTrigger = solveConnectProperties.get("CashbackTrigger", "cashback");
        // Default value for the error code that means a logon is needed, used when the property is
        // absent.
        logonNeededErrorCode = solveConnectProperties.get("LogonNeededErrorCode", ISolveConnectProperties.DEFAULT_LOGON_NEEDED_ERROR_CODE);

        ArrayList<String> printFilterList = new ArrayList<String>();
        String filter;
        int i;

        // Keys are numbered from 1 to 100, and gaps are allowed. For example,
        // MerchantPrintFilter_1 and MerchantPrintFilter_5 together give a two-entry filter.
        for (i = 0; i < 100; i++) {
            filter = solveConnectProperties.get("MerchantPrintFilter_" + (i+1), null);

            if (filter != null) printFilterList.add(filter);
        }

        if (printFilterList.size() > 0)
            merchantPrintFilter = printFilterList.toArray(stringArray);

        printFilterList = new ArrayList<String>();
        for (i = 0; i < 100; i++) {
            filter = solveConnectProperties.get("CustomerPrintFilter_" + (i+1), null);

            if (filter != null) printFilterList.add(filter);
        }

        if (printFilterList.size() > 0)
            customerPrintFilter = printFilterList.toArray(stringArray);

        return true;
    }

    /**
     * Clears the per-transaction state so the task object can be reused. The connection,
     * properties, receipt flags and receipt files are not reset here.
     */
    @Override
    public boolean reinitialise() {
        epsResult = null;
        sourceID = "";
        interactionThreadRunning = false;
        interactionRequestThread = null;
        taskCompletedResult = false;
        awaitingDeviceAccessResponse.set(false);
        abortRequest.set(false);

        return true;
    }

    /**
     * Runs the task in a synchronous manner, i.e. the method does not return control back to the caller
     * until the required work has been completed or the operation is aborted due to an error or other issue.
     *
     * @return Boolean value that is FALSE if the method failed and TRUE if successful.
     */
    @Override
    public boolean doWork() {
        socketConnection.setServiceHost(solveConnectHost);
        socketConnection.setServicePort(solveConnectPort);
        // Each run moves the shared transaction number forward, so every message built afterwards
        // carries the new number.
        incrementTransactionNumber();

        return true;
    }

    @Override
    public void abort() {
        abortRequest.set(true);
    }

    /**
     * Called to retrieve the SolveConnect host FQDN or IP address.
     *
     * @return String value representing the host FQDN or IP address.
     */
    protected String getSolveConnectHost() {
        return solveConnectHost;
    }

    /**
     * Called to define the SolveConnect host FQDN or IP address.
     */
    @Override
    public void setSolveConnectHost(String host) {
        if (host != null) solveConnectHost = host;
    }

    /**
     * Called to retrieve the SolveConnect host port value.
     *
     * @return The host port value.
     */
    protected int getSolveConnectPort() {
        return solveConnectPort;
    }

    /**
     * Called to define the SolveConnect host port value.
     */
    @Override
    public void setSolveConnectPort(int port) {
        solveConnectPort = port;
    }

    /**
     * Method to return a reference to the EPSResult object associated with this task object.
     * @return Reference to the EPSResult object associated with this task object.
     */
    public EPSResult getEPSResult() {
        return epsResult;
    }

    /**
     * Used to define the EPSResult object to be used by the task object.
     *
     * @param newResult Reference to the EPSResult object associated with this task object.
     */
    @Override
    public void setEPSResult(EPSResult newResult) {
        if (newResult != null) epsResult = newResult;
    }

    /**
     * Passes the device's network specific IP address and port number used communicate with the device.
     * @param ip The device's network specific IP address.
     * @param port The port number used communicate with the device.
     */
    @Override
    public void setDeviceID(String ip, int port) {
        deviceIP = ip;
        devicePort = port;
    }

    /**
     * Passes the device's serial number to be used by the task when communicating with the POS Gateway.
     * @param serialNumber The device serial number.
     */
    @Override
    public void setDeviceSerialNumber(String serialNumber) {
        deviceSerialNumber = serialNumber;
    }

    /**
     * Returns a reference to the object that holds the transation number.
     *
     * @return ITransactionNumber reference assigned to task.
     */
    protected ITransactionNumber getTransactionNumberObj() {
        return transactionNumberObj;
    }

    /**
     * Used to set the object that holds the transation number to be used by the task.
     *
     * @param transactionNumberObj
     */
    @Override
    public void setTransactionNumberObj(ITransactionNumber transactionNumberObj) {
        this.transactionNumberObj = transactionNumberObj;
    }

    /**
     * Method to return a reference to the EPSHost object associated with this task object.
     * @return Reference to the EPSHost object associated with this task object.
     */
    public EPSHost getEPSHost() {
        return epsHost;
    }

    /**
     * Used to define the EPSHost object to be used by the task object.
     *
     * @param newEPSHost Reference to the EPSHost object associated with this task object.
     */
    @Override
    public void setEPSHost(EPSHost newEPSHost) {
        if (newEPSHost != null) epsHost = newEPSHost;
    }

    /**
     * Retrieves the value used as the source id in outbound POS messages.
     *
     * @return Value used as the source id in outbound POS messages.
     */
    protected String getSourceID() {
        return sourceID;
    }

    /**
     * Sets the value of the interactive payment terminal device ID encoded as a string.
     *
     * @param newValue Value of the interactive payment terminal device ID encoded as a string.
     */
    @Override
    public void setSourceID(String newValue) {
        // Null or empty values are ignored, so the previous source ID is kept.
        if ((newValue != null) && (newValue.length() > 0)) sourceID = newValue;
    }

    /**
     * Returns a string value that represents the device's network specific IP address.
     * @return String value that represents the device's network specific IP address.
     */
    protected String getDeviceIP() {
        return deviceIP;
    }

    /**
     * Returns the port number on which the payment device should communicate.
     * @return The port number on which the payment device should communicate.
     */
    protected int getDevicePort() {
        return devicePort;
    }

    /**
     * This method is called each time a transaction is started (e.g. implicitly via a doWork() call) to
     * increment the current value held in the object that holds the transaction number.
     */
    protected void incrementTransactionNumber() {
        if (transactionNumberObj != null) transactionNumberObj.getNextTransactionNumber();

        return;
    }

    /**
     * Used to set the fields in the base part of the supplied POSMessage object.
     *
     * @param posMessage
     */
    protected void initialisePOSMessage(IPOSMessage posMessage) {
        posMessage.setSourceID(sourceID);

        if (deviceIP != null) posMessage.setDeviceID(deviceIP, devicePort);

        if (deviceSerialNumber != null) posMessage.setDeviceSerialNumber(deviceSerialNumber);

        posMessage.setTransactionNumber(getTransactionNumber());
    }

    /**
     * Returns the current transaction number to the caller for addition
     * to an outbound request to the server.
     *
     * @return
     */
    protected String getTransactionNumber() {
        // With no transaction number holder, every message carries "1".
        return transactionNumberObj != null ? transactionNumberObj.getCurrentTransactionNumber() : "1";
    }

    /**
     * This method displays the supplied message to the operator on the POS and waits for the POS to
     * acknowledge the message before returning.
     *
     * @param message The text of the message to be displayed.
     */
    protected void displayAcknowledgedMessage(String message) {
        displayMessage(message, true);
    }

    /**
     * This method displays the supplied message to the operator on the POS but does not wait for the POS
     * to acknowledge the message.
     *
     * @param message The text of the message to be displayed.
     */
    protected void displayMessage(String message) {
        displayMessage(message, false);
    }

    /**
     * Displays a message to the operator from within the interaction thread.
     *
     * @param message The text of the message to be displayed.
     * @param acknowledged If TRUE the method will wait for the POS's acknowledgement before returning. Otherwise the method returns
     *  immediately after instructing the POS to display the message.
     */
    protected void displayMessage(String message, boolean acknowledged)
    {
        DeviceRequest request = new DeviceRequest();
        DeviceResponse result;

        // Action 2 waits for the operator to acknowledge the message, and action 1 only displays
        // it. The result is checked only in the acknowledged case.
        request.setAction(acknowledged ? 2 : 1);
        request.setText(message);
        // This flag is raised for the duration of the blocking POS call so that other threads can
        // tell the task is waiting on the POS.
        awaitingDeviceAccessResponse.set(true);
        result = getEPSHost().deviceAccess(request);
        awaitingDeviceAccessResponse.set(false);

        if (acknowledged && (!result.isSuccessful())) {
            epsLogger.error("Failed to display message '" + message + "'.");
        }
    }

    /**
     * Returns a string that has been stripped of all characters that are not printable are replaced by
     * a '.' character. The printable characters are those that are within the space char (0x20) to tilde
     * char (0x7E)range.
     *
     * @param text The string to be stripped of non-printable characters.
     * @return String that has been stripped of all characters that are not printable are replaced by
     *  a '.' character.
     */
    protected String printableString(String text) {
        StringBuffer printable = new StringBuffer("");

        for (int charIndex = 0; charIndex < text.length(); charIndex++) {
            // Example: "A\tB" becomes "A.B". Characters outside 0x20 to 0x7E, including non-ASCII
            // ones, become '.'.
            printable.append((text.charAt(charIndex) >= 0x20) && (text.charAt(charIndex) <= 0x7e) ? text.charAt(charIndex) : '.');
        }

        return printable.toString();
    }

    /**
     * Returns the signalled value that indicates if the task has be completed successfully or not.
     *
     * @return Boolean value that is FALSE if the task failed and TRUE if it has completed successfully.
     */
    protected boolean getTaskCompletedSuccessfully() {
        return taskCompletedResult;
    }

    /**
     * Sets the signalled value that indicates if the task has be completed successfully or not.
     *
     * @param completedSuccessfully If TRUE the task is signalled as having been completed successfully. FALSE
     *                              is used to signal that the task failed when it was completed.
     */
    protected void setTaskCompletedSuccessfully(boolean completedSuccessfully) {
        taskCompletedResult = completedSuccessfully;
    }

    /**
     * Writes the content of the supplied receipt document to the corresponding disk file.
     *
     * @param printRequest IPOSPrintReceiptRequest object containing the
     *                     receipt content to print.
     * @return Always TRUE; write failures are only logged.
     */
    protected boolean writeReceiptDocument2Disk(IPOSPrintReceiptRequest printRequest) {
        String fileName = (printRequest.getReceiptType() == IPOSPrintReceiptRequest.TYPE_MERCHANT ? SolveConnectTask.MERCHANT_RECEIPT_FILENAME :
            SolveConnectTask.CUSTOMER_RECEIPT_FILENAME);
        FileOutputStream fos = null;

        try {
            File outputFile = new File(fileName);

            fos = new FileOutputStream(outputFile);
            fos.write(printRequest.getFormattedText().getBytes());
            fos.close();
        }
        catch (FileNotFoundException fnfe) {
            epsLogger.error("writeReceiptDocument2Disk(IPOSPrintReceiptRequest). FileNotFoundException " + fnfe.getMessage(), fnfe);

            if (fos != null) try { fos.close(); } catch (IOException ioe) { }
        }
        catch (IOException ioe) {
            epsLogger.error("writeReceiptDocument2Disk(IPOSPrintReceiptRequest). IOException " + ioe.getMessage(), ioe);

            try {
                // fos is non-null here because only the constructor throws FileNotFoundException,
                // so any IOException comes from write() or close().
                fos.close();
            }
            catch (IOException ioex) { }
        }

        return true;
    }

    /**
     * Writes the content of the supplied receipt document to the corresponding disk file.
     *
     * @param receiptType The receipt document used to store the content (i.e. Merchant or Customer).
     * @param receiptText The receipt text.
     * @return Always TRUE; write failures are only logged.
     */
    protected boolean writeReceiptDocument2Disk(int receiptType, String receiptText) {
        String fileName = (receiptType == IPOSPrintReceiptRequest.TYPE_MERCHANT ? SolveConnectTask.MERCHANT_RECEIPT_FILENAME :
            SolveConnectTask.CUSTOMER_RECEIPT_FILENAME);
        FileOutputStream fos = null;

        try {
            File outputFile = new File(fileName);

            fos = new FileOutputStream(outputFile);
            fos.write(receiptText.getBytes());
            fos.close();
        }
        catch (FileNotFoundException fnfe) {
            epsLogger.error("writeReceiptDocument2Disk(int,String). FileNotFoundException " + fnfe.getMessage(), fnfe);

            if (fos != null) try { fos.close(); } catch (IOException ioe) { }
        }
        catch (IOException ioe) {
            epsLogger.error("writeReceiptDocument2Disk(int,String). IOException " + ioe.getMessage(), ioe);

            try {
                fos.close();
            }
            catch (IOException ioex) { }
        }

        return true;
    }

    /**
     * Returns the size (in bytes) of the specified receipt file.
     *
     * @param receiptType The receipt (i.e. Merchant or Customer).
     * @return Size (in bytes) of the specified receipt file.
     */
    protected long receiptDocumentSize(int receiptType) {
        File receiptFile = new File((receiptType == IPOSPrintReceiptRequest.TYPE_MERCHANT ? SolveConnectTask.MERCHANT_RECEIPT_FILENAME :
            SolveConnectTask.CUSTOMER_RECEIPT_FILENAME));

        return receiptFile.length();
    }

    /**
     * Retrieves the current content of the specified receipt document.
     *
     * @param receiptType The receipt type (i.e. Merchant or Customer).
     * @return The text content of the specified receipt document represented as an array of String
     * values. Each String value represents a line of text.
     */
    protected String[] readReceiptDocumentFromDisk(int receiptType) {
        return readReceiptDocumentFromDisk(receiptType, true);
    }

    /**
     * Retrieves the current content of the specified receipt document.
     *
     * @param receiptType The receipt type (i.e. Merchant or Customer).
     * @param filtered boolean that if true, uses the appropriate print filter for the receiptType,
     * @return The text content of the specified receipt document represented as an array of String
     * values. Each String value represents a line of text.
     */
    protected String[] readReceiptDocumentFromDisk(int receiptType, boolean filtered) {
        // Any type other than 2 reads the merchant file. The same rule applies to the write, size
        // and delete helpers that test for type 1.
        boolean customerCopy = (receiptType == IPOSPrintReceiptRequest.TYPE_CUSTOMER);
        String fileName = (customerCopy ? SolveConnectTask.CUSTOMER_RECEIPT_FILENAME :
            SolveConnectTask.MERCHANT_RECEIPT_FILENAME);
        String[] textLines = null;
        FileInputStream fis = null;

        try {
            File inputFile = new File(fileName);
            long fileSize;
            byte[] bytes;
            int offset = 0, numRead = 0;

            fileSize = inputFile.length();

            // The length is checked so that the int cast below cannot overflow. A missing file has
            // length 0 and yields null.
            if (fileSize > Integer.MAX_VALUE) {
                epsLogger.error("readReceiptDocumentFromDisk. Receipt document is too large. Size= " + fileSize + ".");
            }
            else {
                bytes = new byte[(int) fileSize];
                fis = new FileInputStream(inputFile);

                // read() may return fewer bytes than asked for, so the loop continues until the
                // buffer is full or end of file is reached.
                while ((offset < bytes.length) && ((numRead = fis.read(bytes, offset, bytes.length - offset)) >= 0))
                    offset += numRead;

                fis.close();

                if (offset < bytes.length) {
                    epsLogger.error("readReceiptDocumentFromDisk. Failed to recover all of receipt document. Read=" + offset +
                            ", Size= " + fileSize + ".");
                }
                else {
                    if (bytes.length > 0) {
                        // Uses the platform default charset, which is the same one used when the
                        // file was written. If the file is empty or cannot be fully read, this
                        // returns null rather than an empty array.
                        textLines = new String(bytes).split("\\n|\\r");
                        if (filtered) {
                            String[] filter = (customerCopy ? customerPrintFilter : merchantPrintFilter);
                            textLines = filterPrintLines(textLines, filter);
                        }
                    }
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            epsLogger.error("readReceiptDocumentFromDisk. FileNotFoundException " + fnfe.getMessage(), fnfe);
            if (fis != null) try { fis.close(); } catch (IOException ioe) { }
        }
        catch (IOException ioe) {
            epsLogger.error("readReceiptDocumentFromDisk. IOException " + ioe.getMessage(), ioe);
            try {
                fis.close();
            }
            catch (IOException ioex) { }
        }

        return textLines;
    }

    /**
     * Deletes the content of disk document for the specified receipt.
     *
     * @param receiptType The receipt document (i.e. Merchant or Customer).
     * @return Boolean value that is TRUE is successful, otherwise FALSE.
     */
    protected boolean deleteReceiptDocumentOnDisk(int receiptType) {
        boolean result = true;
        String fileName = (receiptType == IPOSPrintReceiptRequest.TYPE_MERCHANT ? SolveConnectTask.MERCHANT_RECEIPT_FILENAME :
            SolveConnectTask.CUSTOMER_RECEIPT_FILENAME);

        try {
            File receiptFile = new File(fileName);

            // A missing file counts as successfully deleted.
            if (receiptFile.exists()) {
                result = receiptFile.delete();

                if (!result) {
                    epsLogger.error("deleteReceiptDocumentOnDisk. Failed to delete receipt file '" + fileName + "'.");
                }
            }
        }
        catch (Exception ex) {
            epsLogger.error("deleteReceiptDocumentOnDisk. Failed to delete file '" + fileName + "'. " + ex.getMessage());
        }

        return result;
    }

    /**
     * Signals that the specified receipt has been printed (or not) by the POS.
     *
     * @param receiptType The receipt document (i.e. Merchant or Customer).
     * @param value The print status of the receipt. TRUE if the receipt HAS been printed and FALSE if it has not.
     */
    protected void setReceiptPrinted(int receiptType, boolean value) {
        if (receiptType == IPOSPrintReceiptRequest.TYPE_MERCHANT) {
            merchantReceiptPrinted = value;
        }
        else {
            customerReceiptPrinted = value;
        }

        return;
    }

    /**
     * Signals that the specified receipt has been used (or not) by the POS.
     *
     * @param receiptType The receipt document (i.e. Merchant or Customer).
     * @param value The used status of the receipt. TRUE if the receipt HAS been generated and FALSE if not.
     */
    protected void setReceiptUsed(int receiptType, boolean value) {
        if (receiptType == IPOSPrintReceiptRequest.TYPE_MERCHANT) {
            merchantReceiptUsed = value;
        }
        else {
            customerReceiptUsed = value;
        }

        return;
    }

    /**
     * Returns the state of the specified receipt document (which is determined by using the receipt
     * state flags used and printed as state markers).
     *
     * @param receiptType The receipt document (i.e. Merchant or Customer).
     * @return TRUE receipt has been used but has not yet been printed, otherwise FALSE.
     */
    protected boolean getReceiptPending(int receiptType) {
        if (receiptType == IPOSPrintReceiptRequest.TYPE_MERCHANT) {
            return (merchantReceiptUsed && (!merchantReceiptPrinted));
        }
        else {
            if (receiptType == IPOSPrintReceiptRequest.TYPE_CUSTOMER) {
                return (customerReceiptUsed && (!customerReceiptPrinted));
            }
            else {
                return false;
            }
        }
    }

    protected boolean getClosingConnection() {
        return closingConnection;
    }

    protected void setClosingConnection(boolean closingConnection) {
        this.closingConnection = closingConnection;
    }

    protected boolean getReceiptPrintingEnabled() {
        return receiptPrintingEnabled;
    }

    protected void setReceiptPrintingEnabled(boolean receiptPrintingEnabled) {
        this.receiptPrintingEnabled = receiptPrintingEnabled;
    }

    /**
     * Opens the connection before every send. This returns false if either the open or the send
     * fails, and the caller only logs the failure.
     */
    protected boolean doSendMessage(byte[] data) {

        boolean result = socketConnection.open();
        if (!result) {
            epsLogger.error("SolveConnectTask.doSendMessage: open() call failed.");
        } else {
            result = socketConnection.send(data);
            if (!result) {
                epsLogger.error("SolveConnectTask.doSendMessage: send() call failed.");
            }
        }

        return result;
    }

    protected String[] getMerchantPrintFilter() {
        return merchantPrintFilter;
    }

    protected String[] getCustomerPrintFilter() {
        return customerPrintFilter;
    }

    protected void onDisplayRequest(IPOSDisplayRequest displayRequest, ITaskEventListener taskEventListener) {
        String promptText = displayRequest.getPromptText();
        String[] additionalLines = displayRequest.getAdditionalLines();
        DeviceRequest request;
        DeviceResponse result;

        if (promptText == null) {
            epsLogger.error("SolveConnectTask.InteractionThread: Ignoring 'posDisplayMessage' request. Failed to locate prompt text from request.");
        }
        else {
            request = new DeviceRequest();
            request.setAction(1);

            if (additionalLines != null) {
                String[] multiline = new String[additionalLines.length + 1];

                multiline[0] = promptText;
                System.arraycopy(additionalLines, 0, multiline, 1, additionalLines.length);
                // Throws if any additional line is null. The exception is caught by the
                // interaction thread, and nothing is displayed.
                for (int i = 0; i < multiline.length; i++) multiline[i] = multiline[i].trim();
                request.setText(multiline);
            }
            else request.setText(promptText);

            awaitingDeviceAccessResponse.set(true);
            result = getEPSHost().deviceAccess(request);
            awaitingDeviceAccessResponse.set(false);

            // Note: There is no need to send a posDisplayMessage response, so we ignore the
            // POS response from the display operation.
            if (!result.isSuccessful()) epsLogger.error("SolveConnectTask.InteractionThread: Failed to pass 'posDisplayMessage' request to POS.");
        }
    }

    protected void onGetValueRequest(IPOSGetValueRequest getValueRequest, ITaskEventListener taskEventListener) {
        String promptText = getValueRequest.getPromptText();
        DeviceRequest request;
        DeviceResponse result;
        IPosGetValueResponse getValueResponse;

        if (promptText == null) {
            epsLogger.error("SolveConnectTask.InteractionThread: Ignoring 'posGetValueMessage' request. Failed to locate prompt text from request.");
        }
        else {
            request = new DeviceRequest(5);
            request.setText(promptText);
            request.setMinLength(POSGETVALUE_MIN_LENGTH);
            request.setMaxLength(POSGETVALUE_MAX_LENGTH);
            request.setTimeout(POSGETVALUE_TIMEOUT);
            awaitingDeviceAccessResponse.set(true);
            result = getEPSHost().deviceAccess(request);
            awaitingDeviceAccessResponse.set(false);
            getValueResponse = new PosGetValueResponse();
            initialisePOSMessage(getValueResponse);

            // Cashback prompts always succeed; unparseable input is sent as an amount of 0.
            if (promptText != null && promptText.toLowerCase().indexOf(cashbackMatchTrigger) != -1) {
                int cashbackAmountRequested = 0;
              try {
                cashbackAmountRequested = Integer.parseInt(result.getOperatorInput().trim());
              } catch (Exception ex) {}
              getValueResponse.setResponse(String.valueOf(cashbackAmountRequested));
              getValueResponse.setResult(SOLVECONNECT_RESULT_SUCCESS);
            } else {
              if (result.isSuccessful()) {
                  getValueResponse.setResult(SOLVECONNECT_RESULT_SUCCESS);
                  getValueResponse.setResponse(result.getOperatorInput());
              }
              else getValueResponse.setResult(SOLVECONNECT_RESULT_FAILURE);
            }

          if (taskEventListener != null) taskEventListener.onInteractionResponseSent(ISolveMessage.POS_GET_VALUE_REQUEST);
            if (!doSendMessage(getValueResponse.toBytes())) epsLogger.error("InteractionThread.run: Failed to send 'posGetValue' response'.");
        }
    }

    protected void onChoiceRequest(IPOSGetChoiceRequest choiceRequest, ITaskEventListener taskEventListener) {
        String promptText = choiceRequest.getPromptText();
        DeviceRequest request;
        DeviceResponse result;

        if (promptText == null) {
            epsLogger.error("SolveConnectTask.InteractionThread: Ignoring 'posGetChoice' request. Failed to locate prompt text from request.");
        }
        else {
            if (choiceRequest.getChoicesCount() < 1) {
                epsLogger.error("SolveConnectTask.InteractionThread: Ignoring 'posGetChoice' request. No choices found in request.");
            }
            else {
                // The label array is sized from getChoicesCount(). If the iterator returns more
                // items than that count, this overflows.
                String[] labels = new String[choiceRequest.getChoicesCount()];
                Iterator<IChoiceItem> it = choiceRequest.getChoicesInterator();
                IPosGetChoiceResponse posGetChoiceResponse;
                int choiceIndex = 0;

                while (it.hasNext()) {
                    labels[choiceIndex] = it.next().getChoiceLabel();

                    choiceIndex++;
                }

                request = new DeviceRequest();
                request.setAction(choiceRequest.isYesNoChoice() ? 3 : 4);
                request.setText(promptText);
                request.setLabels(labels);
                request.setTarget(choiceRequest.getDefaultChoiceIndex());
                awaitingDeviceAccessResponse.set(true);
                result = getEPSHost().deviceAccess(request);
                awaitingDeviceAccessResponse.set(false);
                posGetChoiceResponse = new PosGetChoiceResponse();
                initialisePOSMessage(posGetChoiceResponse);

                if (result.isSuccessful()) {
                    posGetChoiceResponse.setResult(SOLVECONNECT_RESULT_SUCCESS);

                    if (choiceRequest.isYesNoChoice()) {
                        // A yes/no result maps "yes" to the first choice and "no" to the second.
                        posGetChoiceResponse.setResponse(choiceRequest.getChoiceid(result.getOperatorInputBoolean() ? 0 : 1));
                    }
                    else {
                        // Menu selections are 1-based, so choice 1 maps to choice index 0.
                        posGetChoiceResponse.setResponse(choiceRequest.getChoiceid(result.getOperatorInputDecimal().intValue() - 1));
                    }
                }
                else posGetChoiceResponse.setResult(SOLVECONNECT_RESULT_FAILURE);

              if (taskEventListener != null) taskEventListener.onInteractionResponseSent(ISolveMessage.POS_GET_CHOICES_REQUEST);
                if (!doSendMessage(posGetChoiceResponse.toBytes())) epsLogger.error("SolveConnectTask.InteractionThread: Failed to send 'posGetChoice' response.");
            }
      }
    }

    protected void onPrintReceiptRequest(IPOSPrintReceiptRequest printRequest, ITaskEventListener taskEventListener) {
        String formattedText = printRequest.getFormattedText();
        IPosPrintReceiptResponse posPrintReceiptResponse;
        boolean receiptPrinted;

        if ((formattedText == null) || (formattedText.length() < 1)) {
            epsLogger.error("SolveConnectTask.InteractionThread: Ignoring 'posPrintReceipt' request. Failed to extract receipt text from request.");
        }
        else {
            // Any receipt type other than 2 is treated as the merchant copy, which matches the
            // merchant file selection in writeReceiptDocument2Disk().
            if (printRequest.getReceiptType() == IPOSPrintReceiptRequest.TYPE_CUSTOMER) customerReceiptUsed = true;
            else merchantReceiptUsed = true;

            writeReceiptDocument2Disk(printRequest);
            // With printing disabled, the POS is told the print succeeded, and the receipt is kept
            // only in the disk file.
            receiptPrinted = true;

            if (getReceiptPrintingEnabled()) receiptPrinted = printReceipt(printRequest);

            posPrintReceiptResponse = new PosPrintReceiptResponse();
            initialisePOSMessage(posPrintReceiptResponse);
            posPrintReceiptResponse.setResponse(receiptPrinted ? SOLVECONNECT_RESULT_SUCCESS : SOLVECONNECT_RESULT_FAILURE);

          if (taskEventListener != null) taskEventListener.onInteractionResponseSent(ISolveMessage.POS_PRINT_RECEIPT_REQUEST);
            if (!doSendMessage(posPrintReceiptResponse.toBytes())) epsLogger.error("InteractionThread.run: Failed to send 'posPrintReceipt' response.");
        }
    }

    //removes uninteresting receipt lines: any line that starts with one of the filter patterns is dropped
    //e.g. a "Merchant Copy" line
    //the pattern <blank> matches blank lines only
    protected String[] filterPrintLines(String[] printLines, String[] filter) {
      int j,k;
      String[] stringArray = new String[0];  //must follow printLines' parent class
      ArrayList<String> filteredLines = new ArrayList<String>();
      String line;
      int blankCount = 0;

      // If there is no filter or the filter is empty, the input array itself is returned
      // unchanged.
      if (filter != null && filter.length > 0) {
          for (j = 0; j < printLines.length; j++) {
              line = printLines[j];
              for (k = 0; k < filter.length; k++) {
                  // Matching uses the trimmed line, so leading spaces do not stop a prefix match,
                  // but the untrimmed line is the one kept. An empty filter string starts every
                  // line, so it would drop everything.
                  if (line.trim().startsWith(filter[k]) ||
                      (line.trim().equals("")&&filter[k].equals("<blank>"))) {
                      // A "<blank>" entry also acts as a literal prefix, so a line that starts
                      // with "<blank>" is dropped as well.
                      if (filter[k].equals("<blank>")) blankCount++;
                      else epsLogger.info("applying print filter for <"+filter[k]+">");
                      line = null;
                      break;
                  }
              }
              if (line!=null) filteredLines.add(line);
          }
          if (blankCount>0) epsLogger.info("applying print filter to remove "+blankCount+" blank lines");
          printLines = filteredLines.toArray(stringArray);
      }
      return printLines;
    }

    protected boolean printFilteredReceipt(IPOSPrintReceiptRequest printReceiptRequest) {
        return printReceipt(printReceiptRequest, true);
    }

    protected boolean printReceipt(IPOSPrintReceiptRequest printReceiptRequest) {
        return printReceipt(printReceiptRequest, false);
    }

    protected boolean printReceipt(IPOSPrintReceiptRequest printReceiptRequest, boolean filtered) {
        int receiptType = printReceiptRequest.getReceiptType();
        boolean customerCopy = (receiptType == IPOSPrintReceiptRequest.TYPE_CUSTOMER);
        DeviceRequest printRequest;
        DeviceResponse result;
        // Splitting on \n or \r alone turns each CRLF into a line followed by an empty line. Those
        // empty lines are removed only by a "<blank>" filter.
        String[] rawText = printReceiptRequest.getFormattedText().split("\\n|\\r");

        if (filtered) {
          String[] filter = (customerCopy ? customerPrintFilter : merchantPrintFilter);
            rawText = filterPrintLines(rawText, filter);
        }

        String[] attributes = null;
        // Only non-customer copies carry the "Merchant" attribute. The print outcome is recorded
        // so that getReceiptPending() can report receipts that were used but not printed.
        if (!customerCopy) {
          attributes = new String[] { "Merchant" };
        }
        printRequest = new DeviceRequest(30);
        printRequest.setText(rawText, attributes);
        awaitingDeviceAccessResponse.set(true);
        result = getEPSHost().deviceAccess(printRequest);
        awaitingDeviceAccessResponse.set(false);
        setReceiptPrinted(receiptType, result.isSuccessful());
        return result.isSuccessful();
    }

    protected void onUpdatePayment(IUpdatePayment updatePaymentRequest, ITaskEventListener taskEventListener) {

    }

    protected void onPosDecision(IPOSDecisionRequest posDecisionRequest, ITaskEventListener taskEventListener) {

    }

    protected void onDisplayStatus(IPOSDisplayRequest displayRequest, ITaskEventListener taskEventListener) {

    }

    /**
     * Lets one thread wait for another to signal completion, with a timeout that can be suspended
     * and resumed. Completion is latched: once signalled, it stays set until clear() is called.
     */
    protected static class CompletionSignal {
        public static final int UNKNOWN = 0, INTERRUPTED = 1, SIGNALLED = 2, TIMEDOUT = 3, ABORTED = 4;
        protected static final HashMap<Integer, String> WaitResultText = new HashMap<Integer, String>();

        protected Object completionSyncObj = new Object();
        protected boolean completedSignalled, waitAborted = false, timerEnabled = false, timerSuspended = false;
        protected String label = "";

        static {
            WaitResultText.put(new Integer(UNKNOWN), "UNKNOWN");
            WaitResultText.put(new Integer(INTERRUPTED), "INTERRUPTED");
            WaitResultText.put(new Integer(SIGNALLED), "SIGNALLED");
            WaitResultText.put(new Integer(TIMEDOUT), "TIMEDOUT");
            WaitResultText.put(new Integer(ABORTED), "ABORTED");
        }

        public CompletionSignal(String label) {
            if ((label != null) && (label.length() > 0)) this.label = label;
        }

        /**
         * Resets every flag without taking the lock. Call this before a new wait starts and not
         * while another thread is inside waitForSignal(), or that thread may miss a signal.
         */
        public void clear() {
            epsLogger.debug("CompletionSignal.clear." + label + ": Called. completionSyncObj=" + completionSyncObj);

            timerEnabled = false;
            timerSuspended = false;
            waitAborted = false;
            completedSignalled = false;
        }

        /**
         * Turning the timeout off makes an active waiter freeze its remaining time and then wait
         * until it is signalled.
         */
        public void disableTimeout() {
            synchronized(completionSyncObj) {
                epsLogger.debug("CompletionSignal.disableTimeout: Called.");

                timerEnabled = false;
                timerSuspended = false;
                completionSyncObj.notifyAll();
            }
        }

        /**
         * Has no effect unless a timed wait has armed the timer. The notify wakes the waiter so it
         * can freeze its remaining time.
         */
        public void suspendTimeout() {
            synchronized(completionSyncObj) {
                epsLogger.debug("CompletionSignal.suspendTimeout: Called.");
                if (timerEnabled) {
                    timerSuspended = true;
                    completionSyncObj.notifyAll();
                }
            }
        }

        public void resumeTimeout() {
            synchronized(completionSyncObj) {
                epsLogger.debug("CompletionSignal.resumeTimeout: Called.");
                if (timerEnabled) {
                    timerSuspended = false;
                    completionSyncObj.notifyAll();
                }
            }
        }

        public void signal() {
            synchronized(completionSyncObj) {
                epsLogger.debug("CompletionSignal.signal: Called.");
                completedSignalled = true;
                completionSyncObj.notifyAll();
            }
        }

        public void signalAbort(int reason) {
            synchronized(completionSyncObj) {
                epsLogger.debug("CompletionSignal.signalAbort: Called.");
                waitAborted = true;
                // An abort also completes the wait, so waiters exit at once and report ABORTED
                // instead of waiting out their timeout.
                completedSignalled = true;
                completionSyncObj.notifyAll();
            }
        }

        public int waitForSignal(long millisecondWaitPeriod, String function) {
            // If the signal was raised before this call, the loop body never runs and this initial
            // value is returned: ABORTED if an abort came first, otherwise SIGNALLED.
            int waitResult = (waitAborted ? ABORTED : SIGNALLED);

            epsLogger.debug("CompletionSignal.waitForSignal." + label + " (" + function +"). Enter. completionSyncObj=" + completionSyncObj);

            // A period below 1 ms returns at once with the initial result and without waiting, so
            // 0 cannot be used to mean "wait forever".
            if (millisecondWaitPeriod < 1) {
                epsLogger.error("CompletionSignal.waitForSignal (" + function +"): Invalid millisecond wait period of " + millisecondWaitPeriod);
            }
            else
            {
                long start, elapsed, togo;
                boolean suspended;

                // This is always true here because the period is at least 1. It is set outside the
                // lock, and disableTimeout() can clear it while the wait runs.
                timerEnabled = (millisecondWaitPeriod > 0);
                epsLogger.debug("CompletionSignal.waitForSignal (" + function +"): Wait period is " + millisecondWaitPeriod + " millseconds, timerEnabled=" + timerEnabled + ".");

                synchronized(completionSyncObj) {
                    start = System.currentTimeMillis();
                    elapsed = 0;
                    togo = millisecondWaitPeriod;
                    suspended = false;
                    epsLogger.debug("CompletionSignal.waitForSignal. In synchronized block. completedSignalled=" + completedSignalled + ", start=" + start);
                    while (!completedSignalled) {
                        try {
                            if (suspended) {
                                epsLogger.debug("CompletionSignal waiting on hold");
                                // A long bounded wait is used while the timer is on hold. It is
                                // woken by notifyAll() from resume, disable, signal or abort.
                                completionSyncObj.wait(99999999);
                            } else {
                                epsLogger.info("waiting for response, timeout "+(togo/1000)+"s");
                                completionSyncObj.wait(togo);
                            }
                            epsLogger.debug("CompletionSignal.waitForSignal. In synchronized block. wait() returned.");
                        }
                        catch (InterruptedException ie) {
                            epsLogger.debug("CompletionSignal.waitForSignal (" + function +"): Interrupted");
                            waitResult = INTERRUPTED;
                            // An interrupt ends the wait as INTERRUPTED. It sets
                            // completedSignalled, so the signal stays set until clear() is called.
                            completedSignalled = true;
                        }

                        // An abort takes precedence over a normal signal or an interrupt, because
                        // signalAbort() sets both flags and this check runs before the
                        // completedSignalled test.
                        if (waitAborted) {
                            completedSignalled = true;
                            waitResult = ABORTED;
                            continue;
                        }

                        if (completedSignalled) continue;

                        // When the timeout is disabled while waiting, the remaining time is frozen
                        // and the loop waits without a deadline until it is signalled, aborted or
                        // interrupted. Once suspended, it stays suspended even if the timer is
                        // later re-enabled, because only the branch below clears suspended.
                        if (!timerEnabled) {
                            if (suspended) continue;
                            elapsed = System.currentTimeMillis() - start;
                            // This freezes the remaining period. For example, a 30000 ms wait
                            // suspended after 12000 ms keeps 18000 ms in togo for when it resumes.
                            togo = togo - elapsed;
                            suspended = true;
                            epsLogger.info("response timeout suspended at "+(togo/1000)+"s" );
                            continue;
                        }
                        if (suspended) {
                            // enabled and suspended
                            if (timerSuspended) {
                                epsLogger.debug("unexpected wait completion, response timeout still suspended at "+(togo/1000)+"s" );
                                continue;
                            } else {
                                epsLogger.info("resuming response timeout");
                                suspended = false;
                                // Timing restarts from now, so the remaining togo counts only the
                                // time after the resume and not the period spent on hold.
                                start = System.currentTimeMillis();
                                continue;
                            }
                        }
                        // enabled and not suspended
                        if (timerSuspended) {
                            elapsed = System.currentTimeMillis() - start;
                            // This is the same freeze as a disabled timer, but it can be reversed
                            // by resumeTimeout(), which clears timerSuspended and wakes this loop.
                            togo = togo - elapsed;
                            suspended = true;
                            epsLogger.info("response timeout suspended at "+(togo/1000)+"s" );
                            continue;
                        }
                        else {
                            // timer enabled not suspended, wait may have timed out
                            elapsed = System.currentTimeMillis() - start;
                            // A wake-up within one millisecond of the remaining period counts as a
                            // timeout, so a wait that returns marginally early is not re-armed for
                            // a near-zero remainder.
                            if (elapsed >= (togo - 1)) {
                                completedSignalled = true;
                                waitResult = TIMEDOUT;
                                continue;
                            }
                        }

                        // enabled, not suspended and not yet timed out - keep waiting for the remainder
                        epsLogger.debug("unexpected wait completion, still "+(togo-elapsed)+"ms to wait");
                        // The time spent is subtracted and timing restarts from now. For example,
                        // with togo 30000 and a spurious wake after 10000 ms, the next wait is for
                        // 20000 ms, measured from the wake.
                        togo = togo - elapsed;
                        start = System.currentTimeMillis();
                    }
                }
            }

            epsLogger.debug("CompletionSignal.waitForSignal (" + function +"): Exit. waitResult=" + waitResultAsText(waitResult));

            return waitResult;
        }

        protected String waitResultAsText(int waitResult) {
            String result = WaitResultText.get(new Integer(waitResult));

            return (result != null ? result : "Unrecognised (" + Integer.toString(waitResult) + ")");
        }
    }

    protected class TaskSocketConnectionListener extends SocketConnectionListenerAdapter
            implements ITaskSocketConnectionListener {

        protected boolean responseReceived = false;

        @Override
        public void setResponseReceived(boolean receivedIndicator) {
            responseReceived = receivedIndicator;
        }

        @Override
        public void onDataEvent(byte[] data)
        {
            ISolveMessage request;

            if (taskEventListener == null) {
                epsLogger.error("onDataEvent: Failed to process message document. 'taskEventListener' is undefined.");
            }
            else {
                try {
                    request = SolveMessageFactory.newInstance(data);

                    if (request == null) {
                        // A message that cannot be parsed is reported as event error 1, with no
                        // request attached.
                        taskEventListener.onEventError(1, null);
                    }
                    else {
                        if ((request instanceof IInteractionRequest) || (request instanceof IPOSDecisionRequest)
                                || (request instanceof IUpdatePayment)) {

                            if (!(request instanceof IPOSDisplayRequest)) {
                                epsLogger.debug("Interactive request - new socket needed");
                                // Every interactive request except a display marks the current
                                // exchange as answered. A reply goes out through doSendMessage(),
                                // which reopens the connection.
                                socketConnection.setResponseReceived();
                            }

                            // This cast assumes every IPOSDecisionRequest and IUpdatePayment is
                            // also an IInteractionRequest. If one is not, the ClassCastException
                            // is caught below, logged only at debug level, and the message is
                            // dropped.
                            taskEventListener.onInteractionRequestReceived(((IInteractionRequest) request).getMessageType());

                            // A new request interrupts a handler that is still running and
                            // replaces it. The interrupt does not stop that handler's blocking
                            // deviceAccess() call, so two handlers can overlap.
                            if (interactionThreadRunning) {
                                interactionRequestThread.interrupt();
                            }
                            interactionRequestThread = new Thread(new InteractionRequestThread((IInteractionRequest) request, taskEventListener));
                            interactionRequestThread.start();
                        }
                        else {
                            taskEventListener.onEventResponseReceived(request);
                        }
                    }
                } catch (Exception ex) {
                    epsLogger.debug("TaskSocketConnectionListener.onDataEvent: Exception ", ex);
                }
            }
        }

        @Override
        public void onStatusEvent(int statusType) {
            switch (statusType) {
                case SocketStatusConstants.STATUSUPDATE_CLOSED:
                case SocketStatusConstants.STATUSUPDATE_READ_FAILURE: {
                    // A close or error status is reported as status 1 only while no response has
                    // been marked received for the current exchange.
                    if (!responseReceived) {
                        if (taskEventListener == null) {
                            epsLogger.error("TaskSocketConnectionListener.onStatusEvent: Cannot raise status event. No listener for Event type '" + getStatusText(statusType) + "'.");
                        } else {
                            taskEventListener.onStatus(ITaskEventListener.STATUS_CONNECTION_CLOSED);
                        }
                    }
                    break;
                }

                default: {
                    epsLogger.error("TaskSocketConnectionListener.onStatusEvent: Unhandled status event type of '" + getStatusText(statusType) + "'.");
                    break;
                }
            }
        }
    }

    public class InteractionRequestThread implements Runnable {
        protected IInteractionRequest interactionRequest;
        protected ITaskEventListener taskEventListener;

        public InteractionRequestThread(IInteractionRequest interactionRequest, ITaskEventListener taskEventListener) {
            this.interactionRequest = interactionRequest;
            this.taskEventListener = taskEventListener;
        }

        @Override
        public void run() {
            // This flag is set only once the thread runs. A request that arrives before then will
            // not interrupt this handler.
            interactionThreadRunning = true;

            try {
                if (interactionRequest instanceof IPOSDisplayRequest) {

                    onDisplayRequest((IPOSDisplayRequest) interactionRequest, taskEventListener);
                    // A display request that carries a category also gets the status hook, which
                    // runs after the message has been shown.
                    if (((IPOSDisplayRequest) interactionRequest).getCategory()!=null)
                        onDisplayStatus((IPOSDisplayRequest) interactionRequest, taskEventListener);

                }
                else if (interactionRequest instanceof IPOSGetValueRequest) {

                    onGetValueRequest((IPOSGetValueRequest) interactionRequest, taskEventListener);
                }
                else if (interactionRequest instanceof IPOSGetChoiceRequest) {

                    onChoiceRequest((IPOSGetChoiceRequest) interactionRequest, taskEventListener);
                }
                else if (interactionRequest instanceof IPOSPrintReceiptRequest) {

                    onPrintReceiptRequest((IPOSPrintReceiptRequest) interactionRequest, taskEventListener);
                }
                else if (interactionRequest instanceof IUpdatePayment) {

                    onUpdatePayment((IUpdatePayment) interactionRequest, taskEventListener);
                }
                else if (interactionRequest instanceof IPOSDecisionRequest) {

                    onPosDecision((IPOSDecisionRequest) interactionRequest, taskEventListener);
                }
                else {
                    epsLogger.error("InteractionRequestThread.run: Request not processed - " + interactionRequest);
                }
            }
            catch (Exception ex) {

                epsLogger.error("InteractionThread.run: Exception ", ex);
            }
            // A handler replaced by a newer one leaves the flag to that one.
            if (interactionRequestThread == Thread.currentThread()) {
                interactionThreadRunning = false;
            }
        }
    }
}
