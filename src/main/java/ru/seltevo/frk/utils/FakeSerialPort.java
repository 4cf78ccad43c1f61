package ru.seltevo.frk.utils;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import ru.seltevo.common.Utils;

/** мок-реализация последовательного порта
 * для работы необходимо заранее задать массив байт, которые будут представлять
 * собой входящие данные ( в виде строки вида 0A010304)
 *
 */
public class FakeSerialPort extends SerialPort {
    private byte[] data = null;
    private int readPos = 0;
    public FakeSerialPort(String data) {
        // No real port name is given. Only readBytes, writeByte and writeBytes are overridden
        // here.
        super(null);
        this.data = Utils.hexStringToBytes(data);
    }
    // приём необходимого числа байт
    @Override
    public byte[] readBytes(int size, int timeout) throws SerialPortException, SerialPortTimeoutException {
        // timeout is ignored. Reading past the end of data throws SerialPortTimeoutException.
        if (readPos + size > data.length) {
            throw new SerialPortTimeoutException(getPortName(), "readBytes()", timeout);
        }
        byte[] b = new byte[size];
        System.arraycopy(data, readPos, b, 0, size);
        System.out.println("FakeSerialPort:readBytes("+size+"):"+Utils.bytesToHexString(b));
        readPos +=size;
        return b;
    }
    // отправка байта
    @Override
    public boolean writeByte(byte arg0) throws SerialPortException {
        // Written bytes are only printed and never stored, and the call always reports success.
        System.out.println("FakeSerialPort:writeByte:"+Utils.bytesToHexString(new byte[] {arg0}));
        return true;
    }
    // отправка массива байт
    @Override
    public boolean writeBytes(byte[] arg0) throws SerialPortException {
        System.out.println("FakeSerialPort:writeBytes:"+Utils.bytesToHexString(arg0));
        return true;
    }
    
}
