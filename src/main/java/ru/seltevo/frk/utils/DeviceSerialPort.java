package ru.seltevo.frk.utils;

import gnu.io.CommPortIdentifier;
import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/**
 * Класс - обёртка для работы с последовательным портом в режими приёма-передачи.
 *
 */
public class DeviceSerialPort {
    private SerialParameters params;
    private SerialPort port;
    /**
     * Passed unchanged to readBytes. It stays 0 until _setTimeout is called.
     */
    private int timeout;
    
    public DeviceSerialPort(SerialParameters params) {
        this.params = params;
    }
    
    /** открыть последовательный порт
     * @throws SerialPortException
     */
    protected void _open() throws SerialPortException {
        // port is set only here or in _open_fake, so send and receive calls before either one
        // throw NullPointerException.
        port = new SerialPort(params.getPortName());
        port.openPort();
        port.setParams(params.getBaudRate(),
                      params.getDatabits(),
                      params.getStopbits(),
                      params.getParity());
    }

    /** для отладки сделан мок для последовательного порта
     * @param data - заранее задан набор байт для имитации входящих сообщений
     */
    protected void _open_fake(String data) {
        port = new FakeSerialPort(data);
    }

    
    /** закрыть порт
     * @throws SerialPortException
     */
    protected void _close() throws SerialPortException {
        if (port != null) {
            port.closePort();
        }
    }

    /** отправить в порт набор байт
     * @param data
     * @throws SerialPortException
     */
    protected void _send(BGByteBuffer data) throws SerialPortException {
        // A null or empty buffer sends nothing.
        if (data != null && data.getBytes().length > 0) {
            port.writeBytes(data.getBytes());
        }
    }

    /** отправить в порт конкретный байт
     * @param data
     * @throws SerialPortException
     */
    protected void _send(byte data) throws SerialPortException {
        port.writeByte(data);
    }

    /** задержка ожидания приёма
     * @param timeout
     */
    protected void _setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    /** принять все байты до истечения задержки ожидания
     * @return
     * @throws SerialPortException
     */
     protected BGByteBuffer _recv_all() throws SerialPortException {
        // Reads one byte at a time until a timeout passes with no byte. This returns an empty
        // buffer if nothing arrives.
        BGByteBuffer out = new BGByteBuffer();
        while (true) { 
            try {
                byte[] data = port.readBytes(1,timeout);
                out.pushEnd(data, data.length);
            } catch (SerialPortTimeoutException e) {
                break;
            }
        }
        return out;
    }

    /**  принять 1 байт
     * @return
     * @throws SerialPortException
     */
    protected int _recv() throws SerialPortException {
        int rc = -1;
        try {
            byte[] data = port.readBytes(1,timeout);
            // The mask gives 0..255, which leaves -1 free to signal a timeout.
            rc = data[0] & 0xff;
        } catch (SerialPortTimeoutException e) {
            rc = -1;
        }
        return rc;
    }

    /** принять n байтов
     * @param len
     * @return
     * @throws SerialPortException
     */
    protected BGByteBuffer _recv(int len) throws SerialPortException {
        BGByteBuffer out = null;
        try {
            out = new BGByteBuffer(port.readBytes(len,timeout));
        } catch (SerialPortTimeoutException e) {
            // On a timeout any bytes already received are discarded and the caller gets null.
            out = null;
        }
        return out;
    }

    /**
     * Maps RXTX port-type constants to labels for the port scan.
     */
    public final static String getPortTypeName(int portType) {
        switch (portType) {
        case CommPortIdentifier.PORT_I2C:
                return "I2C";
        case CommPortIdentifier.PORT_PARALLEL:
                return "Parallel";
        case CommPortIdentifier.PORT_RAW:
                return "Raw";
        case CommPortIdentifier.PORT_RS485:
                return "RS485";
        case CommPortIdentifier.PORT_SERIAL:
                return "Serial";
        default:
                return "unknown type";
        }
    }
}
