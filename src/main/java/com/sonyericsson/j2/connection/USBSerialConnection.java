/*
 * Adapts a USB serial driver to the Connection interface through blocking streams. The constructor
 * picks FtdiSerialDriver or CdcAcmSerialDriver from the device's vendor and product ids, sizes its
 * buffers and wraps it in an input stream and an output stream; open must be called before any
 * traffic. The isClosed flag set by close is shared with both streams: reads stop and throw once
 * it is set, and a failed write closes the connection. close notifies the single registered
 * observer on the calling thread.
 */
package com.sonyericsson.j2.connection;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class USBSerialConnection implements Connection {
    private static final int READ_BUFFER_SIZE = 16384;
    private static final int WRITE_BUFFER_SIZE = 16384;
    private ConnectionObserver observer;
    private UsbSerialDriver usbSerialDriver;
    private UsbDevice device;
    private USBSerialInputStream inputStream;
    private USBSerialOutputStream outputStream;
    
    /**
     * Read by both inner streams; once set true it is never reset.
     */
    boolean isClosed;
    
    public USBSerialConnection(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        
        if (USBConnectionController.FTDI_VENDOR_ID == device.getVendorId()
        		&& USBConnectionController.FTDI_PRODUCT_ID == device.getProductId()) {
            usbSerialDriver = new FtdiSerialDriver(device, connection);
        } else if (USBConnectionController.STM_VENDOR_ID == device.getVendorId()
        		&& USBConnectionController.STM_PRODUCT_ID == device.getProductId()) {
        	usbSerialDriver = new CdcAcmSerialDriver(device, connection);
        }
        
        usbSerialDriver.setReadBufferSize(READ_BUFFER_SIZE);
        usbSerialDriver.setWriteBufferSize(WRITE_BUFFER_SIZE );
        inputStream = new USBSerialInputStream(usbSerialDriver);
        outputStream = new USBSerialOutputStream(usbSerialDriver);
        AhaLog.d("USBSerialConnection created");
        isClosed=false;
    }
    
    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#getOutputStream()
     */
    @Override
	public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#getInputStream()
     */
    @Override
	public InputStream getInputStream() throws IOException {
        return inputStream;
    }
    
    public void open() throws IOException {
    	// USBConnector.connect calls this right after construction; before that the streams exist
    	// but the driver is not open.
    	usbSerialDriver.open();
    	AhaLog.d("USBSerialConnection.open() executed");
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#close()
     */
    @Override
	public void close() {
    	// Set before the driver is closed, so a read loop that keeps getting zero bytes exits and
    	// later reads throw.
    	isClosed=true;
        try {
            usbSerialDriver.close();
            AhaLog.d("USB Serial connection to device (0x%x:0x%x) has been closed.",device.getVendorId(),device.getProductId());
        } catch (IOException e) {
        	AhaLog.d("Exception when closing usbSerialDriver");
        }
        // The observer runs on the caller's thread after the driver is closed, even if closing
        // failed; a repeated close notifies it again.
        if (observer != null) {
            observer.onDisconnected();
        }
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#addObserver(com.sonyericsson.j2.connection.ConnectionObserver)
     */
    @Override
	public void addObserver(ConnectionObserver observer) {
        this.observer = observer;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#clearObserver()
     */
    @Override
	public void clearObserver() {
        this.observer = null;
    }
    
    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#getRemoteAddress()
     */
    @Override
	public String getRemoteAddress() {
        // Every USB serial connection reports this same address, which the controller stores for
        // reconnect.
        return "USBSerial";
    }    
    
    /* (non-Javadoc)
     * @see com.sonyericsson.j2.connection.Connection#isSameEndpoint(com.sonyericsson.j2.connection.Connection)
     */
    @Override
	public boolean isSameEndpoint(Connection c) {
    	// Returns false for any connection, so ControllerAcceptorObserver rejects a second
    	// connection while one is open.
    	return false;
    }
    
    private class USBSerialInputStream extends InputStream {

        /**
         * Passed as the driver's read timeout on every call.
         */
        private static final int TIMEOUT = 0;
        
        private final UsbSerialDriver driver;

        public USBSerialInputStream(UsbSerialDriver driver) {
            this.driver = driver;
        }

        @Override
        public void close() throws IOException {
            //See USBSerialConnection.close()
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {

        	if (isClosed) {
        		throw new IOException("read call on closed stream");
        	}
        	
            // Only the bounds are checked: the driver gets the whole array and fills it from index
            // 0, which matches the controller's calls with offset 0 and the full length.
            if ((offset < 0) || (count < 0) || ((offset + count) > buffer.length)) {
                throw new IndexOutOfBoundsException();
            }

            int byteCount = 0;            
            // Zero-byte results are retried until data arrives or close sets the flag, in which
            // case 0 is returned.
            while (!isClosed && (byteCount == 0)) {
                byteCount = driver.read(buffer, TIMEOUT);
            }

            if (byteCount < 0) {
                throw new IOException("USB read failed.");
            }
            
            return byteCount;
            
        }

        @Override
        public int read() throws IOException {
            final byte[] buffer = new byte[1];

            int byteCount = 0;            
            // If close happens during a read, the next pass throws IOException instead of looping
            // forever.
            while (byteCount == 0) {
                byteCount = read(buffer, 0, 1);
            }
            // Masks the byte to 0..255, so 0xFF returns 255 rather than -1, which would mean end
            // of stream.
            return buffer[0] & 0xFF;
        }
    }

	private class USBSerialOutputStream extends OutputStream {
		
        private final UsbSerialDriver driver;

        public USBSerialOutputStream(UsbSerialDriver driver) {
            this.driver = driver;
        }

        @Override
        public void close() throws IOException {
            //See USBSerialConnection.close()
        }
        
		/**
		 * Nothing is buffered here, because each write goes straight to the driver.
		 */
		@Override
		public void flush() throws IOException {
		}
		
		@Override
		public void write(byte[] buffer, int offset, int count) { 
			if ((offset < 0) || (count < 0) || ((offset + count) > buffer.length)) {
                throw new IndexOutOfBoundsException();
			}
			try {
				// The driver writes a whole array, so pass only the requested range
				byte[] data = buffer;
				// Example: a 10-byte buffer with offset 2 and count 3 sends a 3-byte copy of
				// indices 2 to 4, while a full-range call sends the array itself.
				if (offset != 0 || count != buffer.length) {
					data = Arrays.copyOfRange(buffer, offset, offset + count);
				}
				if (AhaLog.isLoggable()) {
					AhaLog.d("Writing %d bytes to serial.",data.length);
				}
				// The second argument is the driver's write timeout.
				driver.write(data,0);
			} catch (IOException e) {
				// Failures are printed, not thrown, so callers never see an IOException from this
				// method; the connection is closed instead and the observer is notified.
				e.printStackTrace();
				// Skips the close when the connection is already closed, which avoids a second
				// onDisconnected.
				if (!isClosed) {
					USBSerialConnection.this.close();
				}
			}
		}
		
		@Override
		public void write(int oneByte) throws IOException {
			// Only the low 8 bits are sent, so 0x1FF goes out as 0xFF.
			write(new byte[] { (byte) oneByte }, 0, 1);
		}
	}
}
