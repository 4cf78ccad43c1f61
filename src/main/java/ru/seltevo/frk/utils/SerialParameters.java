/*
 * Holds serial port settings as jssc.SerialPort constant values, defaulting to 9600 baud, 8 data
 * bits, 1 stop bit, no parity and no flow control. Each String setter trims its input, accepts a
 * known name or a number and stores the matching jssc constant; the String getters turn stop bits
 * and parity back into names. Text that matches no name and is not a number makes the setter throw
 * NumberFormatException, and null text fails on trim.
 */
package ru.seltevo.frk.utils;

import jssc.SerialPort;

/**
 * Параметры последовательного порта (значения - константы jssc.SerialPort).
 * Строковые сеттеры принимают число или имя (None/Odd/Even/Mark/Space, 1.5, RTS/CTS, Xon/Xoff).
 */
public class SerialParameters {
    /**
     * The array index equals the jssc parity constant, which both setParity(String) and
     * getParityString rely on.
     */
    private static final String[] PARITY_NAMES = { "None", "Odd", "Even", "Mark", "Space" };

    /**
     * Empty until set; no port is named by default.
     */
    private String portName = "";
    private int baudRate = SerialPort.BAUDRATE_9600;
    private int databits = SerialPort.DATABITS_8;
    private int stopbits = SerialPort.STOPBITS_1;
    private int parity = SerialPort.PARITY_NONE;
    private int flowControlIn = SerialPort.FLOWCONTROL_NONE;
    private int flowControlOut = SerialPort.FLOWCONTROL_NONE;

    public SerialParameters() {
    }

    public String getPortName() { return portName; }
    public void setPortName(String portName) { this.portName = portName; }

    public int getBaudRate() { return baudRate; }
    public void setBaudRate(int baudRate) { this.baudRate = baudRate; }
    /**
     * Surrounding spaces are ignored, so " 115200 " gives 115200.
     */
    public void setBaudRate(String baudRate) { this.baudRate = Integer.parseInt(baudRate.trim()); }
    public String getBaudRateString() { return String.valueOf(baudRate); }

    public int getDatabits() { return databits; }
    public void setDatabits(int databits) { this.databits = databits; }
    public void setDatabits(String databits) { this.databits = Integer.parseInt(databits.trim()); }
    public String getDatabitsString() { return String.valueOf(databits); }

    public int getStopbits() { return stopbits; }
    public void setStopbits(int stopbits) { this.stopbits = stopbits; }
    public void setStopbits(String stopbits) {
        // "1.5" maps to STOPBITS_1_5; any other text is parsed as the numeric constant, so "2"
        // gives 2.
        this.stopbits = "1.5".equals(stopbits.trim()) ? SerialPort.STOPBITS_1_5 : Integer.parseInt(stopbits.trim());
    }
    /**
     * Reverses setStopbits(String), so the 1.5 setting reads back as "1.5" instead of its constant
     * number.
     */
    public String getStopbitsString() { return stopbits == SerialPort.STOPBITS_1_5 ? "1.5" : String.valueOf(stopbits); }

    public int getParity() { return parity; }
    public void setParity(int parity) { this.parity = parity; }
    public void setParity(String parity) {
        // Names match case-insensitively and the matching index becomes the value, e.g. "even"
        // gives 2; text matching no name is parsed as a number.
        for (int i = 0; i < PARITY_NAMES.length; i++) {
            if (PARITY_NAMES[i].equalsIgnoreCase(parity.trim())) {
                this.parity = i;
                return;
            }
        }
        this.parity = Integer.parseInt(parity.trim());
    }
    /**
     * Values outside the name table are shown as their number.
     */
    public String getParityString() { return parity >= 0 && parity < PARITY_NAMES.length ? PARITY_NAMES[parity] : String.valueOf(parity); }

    public void setFlowControlIn(int flowControlIn) { this.flowControlIn = flowControlIn; }
    public void setFlowControlIn(String flowControlIn) {
        this.flowControlIn = flowControl(flowControlIn, SerialPort.FLOWCONTROL_RTSCTS_IN, SerialPort.FLOWCONTROL_XONXOFF_IN);
    }

    public void setFlowControlOut(int flowControlOut) { this.flowControlOut = flowControlOut; }
    public void setFlowControlOut(String flowControlOut) {
        this.flowControlOut = flowControl(flowControlOut, SerialPort.FLOWCONTROL_RTSCTS_OUT, SerialPort.FLOWCONTROL_XONXOFF_OUT);
    }

    /**
     * Checks only the prefix after upper-casing: "rts/cts" and "CTS" both give the RTS/CTS
     * constant, "xon/xoff" gives the Xon/Xoff one, "none" gives FLOWCONTROL_NONE, and other text
     * must be a number; the caller's constants choose input or output direction.
     */
    private static int flowControl(String value, int rtscts, int xonxoff) {
        String v = value.trim().toUpperCase();
        if (v.startsWith("RTS") || v.startsWith("CTS")) return rtscts;
        if (v.startsWith("XON") || v.startsWith("XOFF")) return xonxoff;
        return "NONE".equals(v) ? SerialPort.FLOWCONTROL_NONE : Integer.parseInt(v);
    }

    /**
     * Covers port, speed, data bits, stop bits and parity; flow control is not included.
     */
    public String getStringStatus() {
        return "portName=" + portName + ", baudRate=" + baudRate + ", databits=" + getDatabitsString()
            + ", stopbits=" + getStopbitsString() + ", parity=" + getParityString();
    }
}
