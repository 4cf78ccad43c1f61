/*
 * Connects to the printer at a fixed host and port with a zero password, requests its long device
 * status and prints the result to standard output.
 */
package ru.seltevo.frk.driver.starrus;

import org.apache.log4j.Logger;

import ru.seltevo.frk.server.PrinterConnectException;

public class Test {

	private static String host = "203.0.113.10";
	private static int port = 4444;
	private static int password = 0; 

	private static final Logger log = Logger.getLogger(Driver.class);
	
	public static void main(String[] args) throws PrinterStarrusException, PrinterConnectException {
    	StarrusPrinter printer = new StarrusPrinter(host, port, password);

    	DeviceStatus ds = printer.LongDeviceStatus();
    	System.out.println(ds);
	}
}
