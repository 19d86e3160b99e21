/*
 * Contract for a socket connection set up by host and port that reports to an attached listener
 * and offers open, send, close and abort calls, along with device-enable and auto-disable flags.
 */
package valrorel.eft.solveconnect.connection;

public interface ISyncSocketConnection
{
    public void setServiceHost( String host );
    public void setServicePort( int port );
    
    public void addSocketConnectionListener( ISocketConnectionListener newSocketConnectionListener );
    public void removeSocketConnectionListener();

    public boolean open();
    public boolean send( byte[] data );
    public boolean isOpen();
    public boolean close();
    public void abort();

    public void setAutoDisable( boolean autoDisable );
    public boolean getAutoDisable();

    public void setDeviceEnabled( boolean deviceEnabled );
    public boolean getDeviceEnabled();

    public void setResponseReceived(); 
}
