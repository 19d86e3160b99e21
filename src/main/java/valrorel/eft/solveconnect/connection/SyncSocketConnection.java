package valrorel.eft.solveconnect.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.solveconnect.SolveConnectCore;
import valrorel.eft.solveconnect.utilities.ISolveConnectProperties;

public class SyncSocketConnection implements ISyncSocketConnection {
	protected static final EPSLogger epsLogger =  EPSLogger.getEPSLogger(SolveConnectCore.class);
	protected static final String LOG_PREFIX = "SyncSocketConnection.";
	protected final static int DEFAULT_CONNECTION_TIMEOUT_SECONDS = 10;
	protected final static int DEFAULT_SEND_TIMEOUT_SECONDS = 10;
	protected final static int RECV_BUF_SIZE = 8192;
	protected final static String THREAD_NAME_PREFIX = "SyncSocketConnection";
	protected final static int MINIMUM_SOCKET_CLOSE_TIME = 100;
	
	protected Socket remoteSocket = null;
	protected String ipAddress = "localhost";
	protected int ipPort = ISolveConnectProperties.DEFAULT_SERVICE_PORT;
	protected Thread receiveThread;
	protected ConnectionState connectionState = new ConnectionState();
	protected byte[] outputData;
	protected byte[] receivedData = new byte[RECV_BUF_SIZE];
	protected int receivedDataCount;
	protected DataOutputStream socketOutputStream;
	protected DataInputStream socketInputStream;
	protected Object ioSyncObj = new Object();
	protected Object ioReadySyncObj = new Object();
	protected Object receiveThreadSyncObj = new Object();
	protected int connectionTimeoutPeriod = DEFAULT_CONNECTION_TIMEOUT_SECONDS * 1000;
	protected int sendTimeoutPeriod = DEFAULT_SEND_TIMEOUT_SECONDS * 1000;
	protected long threadTerminatationWaitPeriod = 5000;
	protected ISocketConnectionListener syncSocketConnectionListener;
	protected boolean openThreadRunning = false;
	protected boolean receiveThreadRunning = false;
	protected boolean sendThreadRunning = false;
	protected LinkedList<ReceivedData> receivedDataQueue = new LinkedList<ReceivedData>();
	protected int dataIndexNext = 0;
	protected boolean autoDisable = false;
	protected boolean deviceEnabled = false;
	protected boolean lastSendSuccessful = false;
	protected long socketOpenTimestamp;

	
	/**
	 * Set the IP Address of the service to which the client 'connects'
	 * @param newValue - NULL and zero length data is ignored
	 */
	@Override
	public void setServiceHost(String newValue) {
		if (newValue != null && newValue.length() > 0) ipAddress = newValue;
	}
	
	/**
	 * Set the IP Port number of the service to which the client 'connects'
	 * @param newValue - the port number
	 */
	@Override
	public void setServicePort(int newValue) {
		ipPort = newValue;
	}
	
	/**
	 * Add the specified socket connection listener
	 * @param newListener - null data ignored, otherwise replaces any existing listener
	 */
	@Override
	public void addSocketConnectionListener(ISocketConnectionListener newListener) {
		if (newListener != null) syncSocketConnectionListener = newListener;
	}
	
	/**
	 * Remove any previously assigned socket connection listener
	 */
	@Override
	public void removeSocketConnectionListener() {
		syncSocketConnectionListener = null;
	}
	
	
	/**
	 * Called when response has been received, BEFORE device has Enabled (Set device enabled succeeded).
	 */
	@Override
	public void setResponseReceived(){	
		connectionState.setState(ConnectionState.RESPONSE_RECEIVED);
	}
	
	/**
	 * Aborts an in-progress transaction.
	 * Waits until the socket has been open for at least the minimum close time.
	 */
	@Override
	public void abort() {
		// Sleeps until the socket is at least MINIMUM_SOCKET_CLOSE_TIME ms old before tearing it
		// down; e.g. an abort 30 ms after open() sleeps 70 ms. An interrupt during the sleep is
		// swallowed and the abort proceeds anyway.
		long age = new Date().getTime() - socketOpenTimestamp;
		if(age < MINIMUM_SOCKET_CLOSE_TIME) {
			epsLogger.info("abort cannot be handled so soon after socket open, holding for " + (MINIMUM_SOCKET_CLOSE_TIME - age) + "ms");
			try {
				Thread.sleep(MINIMUM_SOCKET_CLOSE_TIME - age);
			} catch (InterruptedException e) {
			}
		}
		// Acts only when not IDLE and not already DISCONNECTING, so repeated or concurrent aborts
		// after the first are no-ops.
		if (!connectionState.stateEquals(ConnectionState.IDLE) && !connectionState.stateEquals(ConnectionState.DISCONNECTING)) {
			// DISCONNECTING is set before the socket closes so the receive thread treats the
			// resulting read exception or end of stream as expected: it logs no error and does not
			// raise the error event.
			connectionState.setState(ConnectionState.DISCONNECTING);
			// Here the socket is closed before the receive thread is stopped, which unblocks its
			// pending read; close() does the same two steps in the reverse order.
			closeStreamsAndSocket();

			stopReceiveThread();

			connectionState.setState(ConnectionState.IDLE);
		}
	}
	
	/**
	 * Checks connection state, checks for already connected and connect
	 * @return true if connection opened, false otherwise
	 */
	@Override
	public boolean open() {
		// Recorded on every call, even when the state check below skips connecting; abort()
		// measures the minimum close time from this value.
		socketOpenTimestamp = new Date().getTime();
		epsLogger.debug(LOG_PREFIX + "open: " + sendingSocketID(remoteSocket) + " Current State=" + connectionState + ".");
		// A finished exchange (RESPONSE_RECEIVED) or a failed one (ERROR) leaves the old socket
		// open, so it is closed and the state reset to IDLE before a new connection is attempted.
		if (connectionState.stateEquals(ConnectionState.RESPONSE_RECEIVED)) {
			epsLogger.info(LOG_PREFIX + "open: " + sendingSocketID(remoteSocket) + " ConnectionState.RESPONSE_RECEIVED. Closing connection and changing state to Idle.");
			closeStreamsAndSocket();
			connectionState.setState(ConnectionState.IDLE);
		} else if (connectionState.stateEquals(ConnectionState.ERROR)) {
			epsLogger.error(LOG_PREFIX + "open: " + sendingSocketID(remoteSocket) + " ConnectionState.ERROR. Closing connection and changing state to Idle.");
			closeStreamsAndSocket();
			connectionState.setState(ConnectionState.IDLE);
		}
		// A new connection is only made from IDLE; in any other state open() returns whether the
		// state is already CONNECTED.
		if (connectionState.stateEquals(ConnectionState.IDLE)) {
			// Handle connection establishment in a separate thread
			openThreadRunning = true;
			Thread openThread = new Thread(new OpenThread());
			setThreadName(openThread, "Open");
			// This overwrites the "Open" name just set by setThreadName.
			openThread.setName(THREAD_NAME_PREFIX + "." + "Send " + openThread.getId());
			openThread.start();
			synchronized (ioSyncObj) {
			    if (openThreadRunning) {
				try {
				    // Untimed wait; the open is bounded only by connectionTimeoutPeriod inside
				    // OpenThread's connect call.
				    ioSyncObj.wait(); // Wait for connection to be established
				    }
				catch (InterruptedException ie) {
					epsLogger.error(LOG_PREFIX + "open: ioSyncObj.wait() interrupted. openThreadRunning=" + openThreadRunning);
					}
				}
			    }
			if (!connectionState.stateEquals(ConnectionState.CONNECTED)) {
				epsLogger.error(LOG_PREFIX + "open: " + sendingSocketID(remoteSocket) + " open failed. Not in Connected state (Current state=" + connectionState + ").");
				}
			}
		else {
			if (!connectionState.stateEquals(ConnectionState.CONNECTED)) {
				epsLogger.error(LOG_PREFIX + "open: " + sendingSocketID(remoteSocket) + " open failed. Not in Idle or Connected state (Current State=" + connectionState + ").");
				}
			}
	// The result is read from the shared state, so a change by another thread after OpenThread
	// finishes can affect what is returned.
	return connectionState.stateEquals(ConnectionState.CONNECTED);
	}
	
	/**
	 * Checks for connected state and sends the data, waiting until it is sent or the send times out
	 * @param data - zero length data is not sent
	 * @return true if successful, false failure
	 */
	@Override
	public boolean send(byte[] data) {
		// Nothing is sent unless the state is exactly CONNECTED, so a second send() after a
		// successful one (state DATA_SENT) fails until the state is set back to CONNECTED.
		if (!connectionState.stateEquals(ConnectionState.CONNECTED)) {
			epsLogger.error(LOG_PREFIX + "SyncSocketConnection.send. Cannot send. Socket not connected (Current state=" + connectionState + ").");
			}
		else {
			if (data.length < 1) {
				epsLogger.error(LOG_PREFIX + "send. Zero length data!");
				}
			else {
				// The payload is passed to SendThread through this field, so only one send may be
				// in progress at a time.
				outputData = data;
				sendThreadRunning = true;
				Thread sendThread = new Thread(new SendThread());
				setThreadName(sendThread, "Send");
				sendThread.start();
				synchronized (ioSyncObj) {
					if (sendThreadRunning) {
						try {
							// Timed wait: if the write blocks past sendTimeoutPeriod the method
							// returns while SendThread is still running, and the state may still
							// read SENDING.
							ioSyncObj.wait(sendTimeoutPeriod); // Wait for data to be sent
							}
						catch (InterruptedException ie) {
							epsLogger.error(LOG_PREFIX + "sent: ioSyncObj.wait() interrupted.");
							}
						}
					}
				}
			}
		// Success is judged only by the DATA_SENT state, so the rejected cases above (not
		// connected, zero length) also return false here.
		if(!connectionState.stateEquals(ConnectionState.DATA_SENT)) {
			epsLogger.error(LOG_PREFIX + "send: " + sendingSocketID(remoteSocket) + " failed. Current state=" + connectionState + ". Data (length=" + data.length + ")\n" + printableData(data));	
		}
		return connectionState.stateEquals(ConnectionState.DATA_SENT);
		}
		
	
	/**
	 * @return true if socket open, false otherwise.
	 */
	@Override
	public boolean isOpen() {
		// DATA_SENT and RESPONSE_RECEIVED do not count as open here, although the socket is still
		// connected in those states.
		return (connectionState.stateEquals(ConnectionState.CONNECTING)
				|| connectionState.stateEquals(ConnectionState.CONNECTED)
				|| connectionState.stateEquals(ConnectionState.SENDING));
	}
	
	
	
	/**
	 * Closes the connection.
	 * We are no longer expecting data to be delivered on this socket.
	 */
	@Override
	public boolean close() {
		if (this.remoteSocket == null) 
			epsLogger.error(LOG_PREFIX + "close: " + sendingSocketID(remoteSocket) + " remoteSocket == null.");
		else 
			epsLogger.error(LOG_PREFIX + "close: " + sendingSocketID(remoteSocket) + " closed=" + (remoteSocket.isClosed()?"Yes":"No"));
		// IDLE or DISCONNECTING means another path already owns the teardown, so nothing is closed
		// here; the method returns true in every case.
		if (connectionState.stateEquals(ConnectionState.IDLE) || connectionState.stateEquals(ConnectionState.DISCONNECTING)) {
			if (this.remoteSocket == null)
				epsLogger.debug(LOG_PREFIX + "close: No action required. Current state '" + connectionState + "'. Socket closed");
			else
				epsLogger.debug(LOG_PREFIX + "close: No action required. Current state '" + connectionState + "'. " + socketID(remoteSocket) + " (closed=" + (remoteSocket.isClosed()?"yes":"no") + ")");
			}
		else {
			if (remoteSocket == null) { 
				epsLogger.error(LOG_PREFIX + "sendAndCtrlThread.run: IO_ACTION_DISCONNECT. " + "remoteSocket == null.");
				}
			else {
				// DISCONNECTING is set first so the receive thread's failing read is not reported
				// as an error.
				connectionState.setState(ConnectionState.DISCONNECTING);
				epsLogger.debug(LOG_PREFIX + "close: Interrupting 'receiveThread' & closing socket. " + socketID(remoteSocket) + " (closed=" + (remoteSocket.isClosed()?"Yes":"No") + ")");
				// The socket is closed first, which unblocks the receive thread's pending read (an
				// interrupt does not), so the wait for the thread (up to
				// threadTerminatationWaitPeriod) ends at once. The streams are closed after it.
				try {
					remoteSocket.close();
					}
				catch (IOException ioe) {
					epsLogger.error(LOG_PREFIX + "close: Exception " + ioe);
					}
				stopReceiveThread();
				closeStreamsAndSocket();
				}
			// Reaches IDLE even when remoteSocket was null, so the state is always reset.
			connectionState.setState(ConnectionState.IDLE);
			}
		return true;
		}
	
	
	@Override
	public void setAutoDisable(boolean autoDisable) {
		this.autoDisable = autoDisable;
	}
	
	@Override
	public boolean getAutoDisable() {
		return autoDisable;
	}
	
	@Override
	public void setDeviceEnabled(boolean deviceEnabled) {
		epsLogger.debug(LOG_PREFIX + "setDeviceEnabled: deviceEnabled=" + deviceEnabled + ", this.deviceEnabled=" + this.deviceEnabled + ", autoDisable=" + this.autoDisable);
		// Only on a false-to-true change of deviceEnabled while autoDisable is set: exactly one
		// queued message, the oldest, is delivered; any others stay queued until the next enable
		// or the next arrival.
		if (this.autoDisable && deviceEnabled && !this.deviceEnabled) {
			synchronized (receivedDataQueue) {
				if (!receivedDataQueue.isEmpty()) {
					// The listener is called while the queue lock is held, so a listener that
					// blocks also blocks enqueueAvailableData on the receive thread.
					raiseDataAvailableEvent(receivedDataQueue.removeFirst().getData());
					}
				}
			}
		this.deviceEnabled = deviceEnabled;
	}
	
	
	@Override
	public boolean getDeviceEnabled() {
		return deviceEnabled;
	}

	
   /*=======================   Protected Methods and Helper Classes ===========================*/
	
	/**Interrupt reception thread. 
	 * Cannot assume that interrupting receive thread will cause it to terminate. 
	 * Called when socket is closed, but receive thread may still be running
	 */
	protected void stopReceiveThread() {
		if (receiveThread == null) {
			epsLogger.error(LOG_PREFIX + "stopReceiveThread: receiveThread reference is null.");
			}
		else {
			epsLogger.debug(LOG_PREFIX + "stopReceiveThread: receiveThreadRunning=" + receiveThreadRunning + ", " + receiveThread.getName());
			receiveThread.interrupt();
			synchronized (receiveThreadSyncObj) {
				 // Waits only when the flag says the thread is still running; the flag is cleared
				 // under the same lock as the notify, so the notify cannot be missed.
				 if (receiveThreadRunning) {
					 try {
						 receiveThreadSyncObj.wait(threadTerminatationWaitPeriod);
						}
					 catch (InterruptedException ie) {
						 epsLogger.error(LOG_PREFIX + "stopReceiveThread: receiveThreadSyncObj.wait()", ie);
						}
					}
				}
			}
		}
	/**
	 * Call the specified connection event
	 * @param connectionEvent
	 */
	protected void raiseConnectionStatusEvent(int connectionEvent) {
		if (syncSocketConnectionListener != null)
			syncSocketConnectionListener.onStatusEvent(connectionEvent);
	}
	
	/**
	 * call the registered listener's data event when the socket receives data
	 * @param data
	 * @return return true if the event is handled, false otherwise
	 */
	protected boolean raiseDataAvailableEvent(byte[] data) {
		// Returns false when no listener is set; callers here ignore the result, so data already
		// dequeued is dropped.
		if (syncSocketConnectionListener == null)return false; //not handled
		syncSocketConnectionListener.onDataEvent(data);
		return true;	//handled
	}
	
	/**
	 * Invoked every time data is sent or received
	 * @param data - the original data
	 * @return - the printable buffer string
	 */
	protected String printableData(byte[] data) {
		// Write data to the log as a string
		try {
			// Uses the platform default charset; anything FormattedXML cannot format falls through
			// to the byte-wise rendering below.
			return FormattedXML.prettyPrint(new String(data)); // Format XML for printing
			}
		catch (Exception e) {
			StringBuffer printable = new StringBuffer("");
			for (int byteIndex = 0; byteIndex < data.length; byteIndex++) {
				// Keeps printable ASCII (32 to 126) and line feed, drops carriage return (13), and
				// writes '.' for every other byte, so "A\r\nB" becomes "A\nB".
				if ((data[byteIndex] >= 32 && data[byteIndex] <= 126)
				    || data[byteIndex] == 10) {
					printable.append((char)data[byteIndex]); // Pass printable data without transformation
					}
				else if (data[byteIndex] != 13){
					// The condition is always false on this branch, so the byte is always replaced
					// with '.'.
					printable.append((char)(data[byteIndex] >= 32 && data[byteIndex] <= 126 ? data[byteIndex]:'.')); // Replace non-printable data with '.'
					}
				}
			// Trimming also strips leading and trailing line feeds.
			return printable.toString().trim();
			}
		}
	
	/**
	 * Close the data streams (when the connection is closed)
	 * as well as the Socket object
	 */
	protected void closeStreamsAndSocket() {
		try {
			epsLogger.debug(LOG_PREFIX + "closeStreamsAndSocket: Closing streams & socket. " + socketID(remoteSocket) + " (Socket already closed=" + (remoteSocket == null?"Unknown":remoteSocket.isClosed()?"yes":"no") + ")");
			// The streams are closed before the socket, and each field is set to null so a
			// repeated call does nothing. An IOException from an earlier close skips the later
			// ones.
			if (socketOutputStream != null) { 
				socketOutputStream.close(); 
				socketOutputStream = null;
				}
			if (socketInputStream != null) { 
				socketInputStream.close(); 
				socketInputStream = null; 
				}
			if (remoteSocket != null) {     
				remoteSocket.close();         
				remoteSocket = null;            
				}
			} 
		catch (IOException ioe) {
			epsLogger.error(LOG_PREFIX + "sendAndCtrlThread.run: IO_ACTION_DISCONNECT. Exception " + ioe);
			}
		}
	

	/**
	 * Clear all data in the queue
	 * @return true always
	 */
	protected boolean clearAvailableDataQueue() {
		synchronized (receivedDataQueue) {
			receivedDataQueue.clear();
			}
		return true;
		}
	
	/**
	 * Add data to the received data queue. If the deviceEnabled
	 * flag is ON then the first item in the queue is dequeued and
	 * the DataAvailableEvent is raised for it
	 * @param receivedData
	 * @return true always
	 */
	protected boolean enqueueAvailableData(byte[] receivedData) {
		// Add received data to the data queue
		synchronized (receivedDataQueue) {
			// Each message is tagged with a sequence number; after Integer.MAX_VALUE the numbering
			// restarts at 1, not 0, so 0 is only used for the very first message.
			receivedDataQueue.add(new ReceivedData(dataIndexNext, receivedData));
			if (dataIndexNext == Integer.MAX_VALUE) {
				dataIndexNext = 1;
				}
			else {
				dataIndexNext++;
				}
			}
		
		// Raise data available event, if device enabled
		if (this.deviceEnabled) {
			// Dequeue first item from data queue and notify it's arrival
			byte[] data = null;
			// The lock is released before the listener is called, so listener code does not run
			// while the queue is locked.
			synchronized (receivedDataQueue) {
				if (!receivedDataQueue.isEmpty()) {
					data = receivedDataQueue.removeFirst().getData();
				}
			}
			// Raise even to handle the received data
			if (data != null) {
				raiseDataAvailableEvent(data);
			}
		}
		
		epsLogger.debug(LOG_PREFIX + "enqueueAvailableData: Exit. deviceEnabled=" + this.deviceEnabled + ", dataIndexNext=" + this.dataIndexNext);
		return true;
	}

	/**
	 * @param theThread - thread to rename
	 * @param name - name to set
	 */
	protected void setThreadName(Thread theThread, String name) {
		// Produces names such as "SyncSocketConnectionRecv[42]", with no separator after the
		// prefix.
		StringBuffer newName = new StringBuffer(THREAD_NAME_PREFIX);
		newName.append(name);
		newName.append("[");
		newName.append(theThread.getId());
		newName.append("]");
		theThread.setName(newName.toString());
	}
	
	/**
	 * Display the socket Remote info in text
	 * @param socket - socket to format
	 * @return text with socket info
	 */
	public static String socketID(Socket socket) {
		String result = "Local: (null)";
		if (socket != null){
			InetAddress inetAddr = socket.getInetAddress();
			result = "Local:" + socket.getLocalPort() + " Remote:" + socket.getPort() + "/" + (inetAddr == null?"(null)":inetAddr.toString());
		}
		return result;
	}	
	
	public static String sendingSocketID(Socket socket) {
		String result = "Send from: (null)";
		if (socket != null){
			InetAddress inetAddr = socket.getInetAddress();
			result = "Send from " + socket.getLocalPort() + " to " + socket.getPort() + "/" + (inetAddr == null?"(null)":inetAddr.toString());
		}
		return result;
	}
	
	public static String receivingSocketID(Socket socket) {
		String result = "Recvd on: (null)";
		if (socket != null){
			InetAddress inetAddr = socket.getInetAddress();
			result = "Recvd on " + socket.getLocalPort() + " from " + socket.getPort() + "/" + (inetAddr == null?"(null)":inetAddr.toString());
		}
		return result;
	}
	
	
	
	/*-----------Inner Classes --------------*/
	/**
	 * This class holds on to the data received on a socket
	 */
	protected class ReceivedData {
		protected int dataIndex;
		protected byte[] data;
		
		public ReceivedData(int dataIndex, byte[] data) {
			this.dataIndex = dataIndex;
			this.data = data;
		}
		public int getDataIndex() {
			return dataIndex;
		}
		public byte[] getData() {
			return data;
		}
	}
	
	
	/**
	 * This thread handles the open action to connect to an IP Server.
	 */
	protected class OpenThread implements Runnable {		
		@Override
		public void run () {
			// The state reads CONNECTING during the DNS lookup and connect, so isOpen() is true
			// even before the connect succeeds.
			connectionState.setState(ConnectionState.CONNECTING);
			boolean connected = false;
			try {
				SocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(ipAddress), ipPort);
				if (remoteSocket != null) {
					epsLogger.warn(LOG_PREFIX + "OpenThread.run: remoteSocket not null.");
					}
				// A fresh Socket replaces any leftover one without closing it; the warning above
				// only logs that one existed.
				remoteSocket = new Socket();
				remoteSocket.connect(socketAddress, connectionTimeoutPeriod);
				}
			catch (IOException ioe) {
				epsLogger.error(LOG_PREFIX + "OpenThread.run: IOException. Failed to create new client socket connection to " + ipAddress + "/" + ipPort + " - " + ioe.getMessage());
				}
			catch (Exception ex) {
				epsLogger.error(LOG_PREFIX + "OpenThread.run: Exception. Failed to create new client socket connection to " + ipAddress + "/" + ipPort + " - " + ex, ex);
				}
			// If the lookup or connect throws, remoteSocket may be a new unconnected Socket or a
			// leftover one, so the connected test decides success rather than the exception.
			connected = remoteSocket != null && remoteSocket.isConnected();
			if (connected) {
				epsLogger.debug(LOG_PREFIX + "OpenThread.run: Connected " + socketID(remoteSocket));
				try {
					socketOutputStream = new DataOutputStream(remoteSocket.getOutputStream());
					}
				catch (IOException ioe) {
					epsLogger.error(LOG_PREFIX + "OpenThread.run: IOException. Failed to create DataOutputStream", ioe);
					}
				// The flag is set before the thread starts so stopReceiveThread() waits even if it
				// runs before the thread does.
				receiveThreadRunning = true;
				receiveThread = new Thread(new ReceiveThread());
				setThreadName(receiveThread, "Recv");
				receiveThread.start();
				// CONNECTED is set only after the output stream exists and the receive thread has
				// started, so a caller woken by the notify below can send straight away.
				connectionState.setState(ConnectionState.CONNECTED);
				}
			else {
				epsLogger.error(LOG_PREFIX + "OpenThread.run: Failed to connected to " + ipAddress + "/" + ipPort);
				connectionState.setState(ConnectionState.IDLE);
				}
			// The flag is cleared and the notify sent under the same lock open() waits on, which
			// rules out a lost wake-up.
			synchronized (ioSyncObj) {
				openThreadRunning = false;
				ioSyncObj.notifyAll();
				}
			}
		}
	
	/**
	 * This thread handles sending data to the IP Server
	 */
	protected class SendThread implements Runnable {		
		@Override
		public void run () {
			sendThreadRunning = true;
			connectionState.setState(ConnectionState.SENDING);
			if (outputData == null) {
				connectionState.setState(ConnectionState.DATA_SEND_FAILED);
				epsLogger.error(LOG_PREFIX + "SendThread.run: outputData == null.");
				}
			else if (outputData.length < 1) {
				connectionState.setState(ConnectionState.DATA_SEND_FAILED);
				outputData = null;
				epsLogger.error(LOG_PREFIX + "SendThread.run: outputData.length < 1.");
				}
			else {
				try {
					socketOutputStream.write(outputData);
					socketOutputStream.flush();
					connectionState.setState(ConnectionState.DATA_SENT);
					epsLogger.debug(LOG_PREFIX + "SendThread.run: " + sendingSocketID(remoteSocket) + " output data (length=" + outputData.length + ")");
					epsLogger.info(sendingSocketID(remoteSocket) + "\n" + printableData(outputData));
					}
				catch (IOException ioe) {
					epsLogger.error(LOG_PREFIX + "SendThread.run: IOException " + ioe);
					connectionState.setState(ConnectionState.DATA_SEND_FAILED);
					}
				catch (Exception ex) {
					epsLogger.error(LOG_PREFIX + "SendThread.run: Exception " + ex, ex);
					connectionState.setState(ConnectionState.DATA_SEND_FAILED);
					}
				finally {
					// The shared buffer is cleared after every write attempt so a later SendThread
					// cannot resend stale data.
					outputData = null; // Clear data
					}
				}
			synchronized (ioSyncObj) {
				sendThreadRunning = false;
				ioSyncObj.notifyAll();
				}
			}
		}
	

	/**The Connection has one of the following ten values of state:
	IDLE (No Connection) -> Open -> CONNECTING -> CONNECTED -> send message
	-> SENDING -> DATA_SENT or DATA_SEND_FAILED -> RESPONSE_RECEIVED or ERROR
	-> close socket -> DISCONNECTING -> IDLE.
	Data received is buffered until DeviceEnabled is set to true.
	*/
	protected static class ConnectionState {
		public static final int UNKNOWN = 0;
		public static final int IDLE = 1;
		public static final int CONNECTING = 2;
		public static final int CONNECTED = 3;
		public static final int SENDING = 4;
		public static final int DISCONNECTING = 5;
		public static final int DATA_SEND_FAILED = 6;
		public static final int DATA_SENT = 7;
		public static final int RESPONSE_RECEIVED = 8;
		public static final int ERROR = 9;

		protected int currentState = IDLE;
		private static final Map<Integer, String> StateText = new HashMap<Integer, String>();
		
		static {
			StateText.put(new Integer(UNKNOWN),"Unknown");
			StateText.put(new Integer(IDLE),"Idle");
			StateText.put(new Integer(CONNECTING),"Connecting");
			StateText.put(new Integer(CONNECTED),"Connected");
			StateText.put(new Integer(SENDING),"Sending");
			StateText.put(new Integer(DISCONNECTING),"Disconnecting");
			StateText.put(new Integer(DATA_SEND_FAILED),"DateSendFailed");
			StateText.put(new Integer(DATA_SENT),"DataSent");
			StateText.put(new Integer(RESPONSE_RECEIVED),"ResponseReceived");
			StateText.put(new Integer(ERROR),"Error");
		}
		
		public ConnectionState() {
		}

		public void setState(int newState) {
			epsLogger.debug(LOG_PREFIX + "SyncSocketConnection. setState: Changing state from " + stateAsText(currentState) + " to " + stateAsText(newState) + ".");
			currentState = newState;
		}	
		
		public int getState() {
			return currentState;
		}

		public boolean stateEquals(final int state) {
			return state == currentState;
		}

		@Override
		public String toString() {
			return stateAsText(currentState);
		}
		
		

		private static String stateAsText(final int state) {
			String result = StateText.get(new Integer(state));
			return result!=null?result:"Unrecognised (" + Integer.toString(state) + ")";
		}

	}
	


	/**
	 * This thread should run all the time, consuming byte from the socket
	 * any time it receives a message its sent to the device
	 */
	protected class ReceiveThread implements Runnable {
		/**
		 * Called when the thread starts running, reads from the data until 
		 * the connection is closed
		 */
		@Override
		public void run () {
			// Leftover messages from an earlier connection are discarded before reading begins.
			clearAvailableDataQueue();
			boolean keepReading = true;
			try {
				socketInputStream = new DataInputStream(remoteSocket.getInputStream());
				}
			catch (Exception ioe) {
				epsLogger.error(LOG_PREFIX + "ReceiveThread.run: Failed to instantiate socketInputStream ", ioe);
				}
			if (socketInputStream != null) {
				byte[] msgBuf = new byte[RECV_BUF_SIZE];
				int bytesRead = 0;
				while (keepReading) {
					try {
						bytesRead = socketInputStream.read(msgBuf);
						epsLogger.debug(LOG_PREFIX + "ReceiveThread.run: " + receivingSocketID(remoteSocket) + " read(recvdMsg) completed. Len=" + bytesRead);
						}
					catch (IOException ioe) {
						if (!connectionState.stateEquals(ConnectionState.DISCONNECTING)) {
							// Only a "socket closed" message is logged as info; any other read
							// failure is logged as an error. Both are silenced while
							// DISCONNECTING.
							if(ioe.getMessage().equalsIgnoreCase("socket closed")) {
								epsLogger.info(LOG_PREFIX + ioe.getMessage() + " " + socketID(remoteSocket));
							} else {
								epsLogger.error(LOG_PREFIX + "ReceiveThread.run: Failed to read from socketInputStream. " + socketID(remoteSocket), ioe);
							}
						}
						// Any read exception ends the thread but does not change the connection
						// state, unlike end of stream below.
						keepReading = false; // Terminate thread on Exception
						
						}
					// A read that returns 0 bytes is skipped and reading continues.
					if(bytesRead >0 && keepReading) {
						// Each read is queued as its own message, so one protocol message may
						// arrive split across several chunks of up to RECV_BUF_SIZE bytes, or
						// merged with the next.
						byte[] recvdMsg = new byte[bytesRead];   // Length of data in this line
						System.arraycopy(msgBuf,0,recvdMsg,0,bytesRead);
						epsLogger.debug(LOG_PREFIX + "ReceiveThread.run: receivedData (length=" + bytesRead + ")");
						epsLogger.info(receivingSocketID(remoteSocket) + "\n" + printableData(recvdMsg));
						enqueueAvailableData(recvdMsg); // Add data to queue to be written
						//reset byte count
						bytesRead = 0;
					} else if (bytesRead < 0) {	
						// End of stream: socket closed on the other side
						keepReading = false;
						// End of stream after a response has arrived, or during our own close, is
						// expected; any other peer close sets ERROR and raises status event 4.
						if (!connectionState.stateEquals(ConnectionState.DISCONNECTING) 
								&& !connectionState.stateEquals(ConnectionState.RESPONSE_RECEIVED)) {
							connectionState.setState(ConnectionState.ERROR);
							raiseConnectionStatusEvent(SocketStatusConstants.STATUSUPDATE_READ_FAILURE);
						}
						epsLogger.debug(LOG_PREFIX + "ReceiveThread.run: Termimating (bytesRead < 0).");
					}
				}
				}
			epsLogger.debug(LOG_PREFIX + "ReceiveThread.run: Calling receiveThreadSyncObj.notify().");
			// Always reached, even if the input stream was never created, so stopReceiveThread()
			// is woken in every case.
			synchronized (receiveThreadSyncObj) {
				receiveThreadRunning = false;
				receiveThreadSyncObj.notifyAll();
				}	
			}
		}
	}
