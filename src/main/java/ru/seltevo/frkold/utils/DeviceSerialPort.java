/*
 * Wraps a serial port opened by name with the baud rate, data bits, stop bits and parity taken
 * from SerialParameters, and gives buffered byte send and receive. _open must come first, since
 * every other method except _close uses the port and streams it sets. The receive timeout set
 * through _setTimeout decides when _recv_all stops reading.
 */
package ru.seltevo.frkold.utils;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceSerialPort {
    private SerialParameters portParam;
    private SerialPort serialPort;
    private InputStream in;
    private OutputStream out;

    public DeviceSerialPort(SerialParameters portParam) {
        this.portParam = portParam;
    }

    protected void _open() throws PortInUseException, IOException, NoSuchPortException, UnsupportedCommOperationException {
        CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portParam.getPortName());
        // The class name is registered as the port owner, and the call waits up to 2000 ms for
        // another owner to release the port.
        CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);

        if (commPort instanceof SerialPort) {
            serialPort = (SerialPort) commPort;
            serialPort.setSerialPortParams(portParam.getBaudRate(), portParam.getDatabits(),
                                           portParam.getStopbits(), portParam.getParity());

            in = new BufferedInputStream(serialPort.getInputStream());
            // Writes are buffered, so each _send flushes to push the bytes onto the line.
            out = new BufferedOutputStream(serialPort.getOutputStream());
        } else
            throw new UnsupportedCommOperationException("Error: class DeviceSerialPort only serial ports support.");
    }

    /**
     * Only eoi is applied; any failure, such as a port that does not support it, is ignored.
     */
    protected void _setChars(byte eoi, byte pe) {
        try {
            serialPort.setEndOfInputChar(eoi);
        } catch (Throwable t) {}
    }
    
    protected void _close() throws IOException {
        if (in != null)
            in.close();
        if (out != null)
            out.close();
        if (serialPort != null)
            serialPort.close();
    }

    protected void _send(BGByteBuffer buffer) throws IOException {
        // A null or empty buffer sends nothing and does not flush.
        if (buffer != null && buffer.getBytes().length > 0) {
            out.write(buffer.getBytes(), 0, buffer.getBytes().length);
            out.flush();
        }
    }

    protected void _send(byte b) throws IOException {
        out.write(b);
        out.flush();
    }

    protected void _setTimeout(int timeout) throws UnsupportedCommOperationException {
        // -1 disables the receive timeout so reads wait indefinitely; any other value is a timeout
        // in milliseconds.
        if (timeout == -1) {
            serialPort.disableReceiveTimeout();
        } else {
            serialPort.enableReceiveTimeout(timeout);
        }
    }

    /**
     * Reads in chunks of up to 1024 bytes until read returns -1 or no bytes (receive timeout), then
     * returns everything gathered.
     */
    protected BGByteBuffer _recv_all() throws IOException {
        final int BUF_LEN = 1024;
        byte[] buf = new byte[BUF_LEN];
        BGByteBuffer ret = new BGByteBuffer();

        while (true) {
            int bcnt = in.read(buf);
            if (bcnt <= 0)
                return ret;
            else
                ret.pushEnd(buf, bcnt);
        }
    }

    /**
     * Returns one byte as 0 to 255, or -1 at end of stream.
     */
    protected int _recv() throws IOException {
        return in.read();
    }    
    
    protected BGByteBuffer _recv(int len) throws IOException {
        byte[] buf = new byte[len];

        // Reads exactly len bytes one at a time; e.g. with len 3 and a stream that ends after 2
        // bytes, it throws with "receive 2 bytes from 3".
        for (int offset = 0; offset < len; offset++) {
            int bret = in.read();
            if (bret == -1)
                throw new IOException("the end of the stream is reached (receive "+offset+
                                      " bytes from "+len+" and now -1 returned)");
            else 
                buf[offset] = (byte)bret;
        }

        return new BGByteBuffer(buf, len);
    }
}
