package com.sonyericsson.j2.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

	/**
	 * @return the output stream for the connection. 
	 */
	public OutputStream getOutputStream() throws IOException;
	
	/**
	 * @return the input stream for the connection. 
	 */
	public InputStream getInputStream() throws IOException;
	
	public void close();

	public void addObserver(ConnectionObserver observer);

	public void clearObserver();
	
	public String getRemoteAddress();
	/**
	 * @return True if connection is possibly by the same end point.
	 */
	public boolean isSameEndpoint(Connection btConnection);
}
