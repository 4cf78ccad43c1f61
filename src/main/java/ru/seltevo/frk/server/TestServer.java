/*
 * Command-line diagnostic that sets up log4j, reads flags, loads the "setupfrk.config" classpath
 * resource and then runs numbered check steps, logging each result. The constructor drives the
 * whole run: it parses the arguments, loads the config, always runs doCommon, then runs doTouch
 * and doTest if their flags were given, in that order. The field indexTest is shared by all steps,
 * so step numbers keep rising across methods in the order they are called. An empty argument list
 * or any unknown argument prints usage and runs nothing.
 */
package ru.seltevo.frk.server;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.RXTXVersion;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

import ru.seltevo.common.io.InputStreamUnicodeReader;
import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.utils.BGCfg;
import ru.seltevo.frk.utils.DeviceSerialPort;
import ru.seltevo.frk.utils.FrkUtils;

public class TestServer {
    private Logger log;
    private BGCfg cfg = null;
    private boolean isDoTest = false;
    private boolean isDoTouch = false;
    /**
     * Operator password passed to the local driver and to every remote command; stays 0 unless a
     * --password argument supplies a value.
     */
    private int operPassword = 0;
    /**
     * Pre-incremented before each step heading, so the first step is logged as "1)".
     */
    private int indexTest = 0;
    /**
     * Null means no filter, so doTouch touches every driver class it finds.
     */
    private Set<String> driversSet = null;
    
    public static void main(String[] args) {
        new TestServer(args);
    }
    
    public TestServer(String[] args) {
        // Start time is stored in whole seconds as a system property.
        System.setProperty("cashserver.start.timestamp", String.valueOf(System.currentTimeMillis()/1000));
        // log4j re-reads this file whenever it changes, checking every 10000 ms.
        DOMConfigurator.configureAndWatch("log4j-cashcheck.xml", 10000);  
        log = Logger.getLogger("ru.seltevo.frk.server.TestServer");        

        if (args.length > 0) {
            for (String arg: args) {
                if ("--dotest".equals(arg)) {
                    isDoTest = true;
                } else if ("--dotouch".equals(arg)) {
                    isDoTouch = true;
                } else if (arg.startsWith("--password")) {
                    // The value is the text right after the prefix, e.g. "--password30" gives
                    // "30"; the current value is passed as the parse fallback.
                    operPassword = FrkUtils.parseInt(arg.substring("--password".length()), operPassword);
                } else if (arg.startsWith("--drivers")) {
                    // The list follows the prefix with no separator, e.g. "--driversa.B,c.D" gives
                    // {"a.B", "c.D"}; entries must match canonical class names exactly.
                    driversSet = new HashSet<>(Arrays.asList(arg.substring("--drivers".length()).split(",")));
                } else {
                    // Stops at the first unknown argument, before the config is loaded, so no step
                    // runs.
                    log.warn("unrecognized parameter "+arg);
                    showHelp();
                    return;
                }
            }

            try {
                // If the resource is absent, getSystemResource returns null and toURI throws; that
                // and any parse failure are caught below and end the run.
                cfg = new BGCfg(new InputStreamUnicodeReader(new FileInputStream(new File(ClassLoader.getSystemResource("setupfrk.config").toURI())), "UTF-8"));
            } catch (Exception e) {
                log.error("error parse config file", e);
                return;
            }
            
            // doCommon runs whatever flags were given.
            doCommon();

            if (isDoTouch) {
                doTouch();
            }
            if (isDoTest) {
                doTest();
            }
            
            log.info("TEST COMPLETED. THE END.");
        } else {
            showHelp();
        }
    }
        
    private void doCommon() {
        log.info((++indexTest)+") CASHSERVER VERSION GETTING (LOCAL)");
        log.info(CmdTcpServer.getVersion());

        log.info((++indexTest)+") logging level "+log.getLevel());
        
        log.info((++indexTest)+") CHECK gnu.io.* CLASS");
        // Loading the class by name first turns a missing RXTX library into a logged error and
        // skips the version calls; Throwable is caught because such failures arrive as Errors, not
        // Exceptions.
        try {
            Class.forName("gnu.io.RXTXVersion");
        } catch (Throwable t) {
            log.error("error get class", t);
            return;
        }

        log.info((++indexTest)+") RXTX VERSION GETTING");
        log.info("getVersion="+RXTXVersion.getVersion());
        log.info("nativeGetVersion="+RXTXVersion.nativeGetVersion());
  }
    
    /**
     * Runs four steps, each with its own catch, so a failure in one step is logged and the next
     * step still runs.
     */
    private void doTest() {
        log.info((++indexTest)+") PORT SCAN");
        Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
        log.info("Ports:");
        if (portEnum.hasMoreElements() == false) {
            log.warn("warning: no ports found!");
        }
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum.nextElement();
            String s = portIdentifier.getName() + " - " + DeviceSerialPort.getPortTypeName(portIdentifier.getPortType());
            // Only serial ports are probed by opening them; other port types are logged with name
            // and type only.
            switch (portIdentifier.getPortType()) {
            case CommPortIdentifier.PORT_SERIAL:
                try {
                    // Opening with a 50 ms timeout and closing at once shows whether the port can
                    // be taken; when it is held, PortInUseException carries the current owner's
                    // name.
                    CommPort thePort = portIdentifier.open("CommUtil", 50);
                    thePort.close();
                    s += " => available!";
                } catch (PortInUseException e) {
                    s += " => is in use (current owner is '"+e.currentOwner+"').";
                } catch (Exception e) {
                    s += " => failed to open!";
                    log.error("error port open", e);
                }
                break;
            }
            log.info(s);
        }
        
        log.info((++indexTest)+") LOCAL TEST (CURRENT DRIVER)");
        try {
            // The "driver" value is a class name, and the same name is the config key of that
            // driver's parameter map.
            String driver = cfg.getString("driver");
            log.debug("create driver '"+driver+"' instance...");
            IDeviceDriver device = (IDeviceDriver)Class.forName(driver).newInstance();
            log.debug("created driver: "+device);

            Map<String, String> config = new HashMap<String, String>();
            Map<String, Object> driverMap = cfg.getMap(driver);
            if (driverMap != null) {
                for (Map.Entry<String, Object> rec: driverMap.entrySet()) {
                    // Only String values reach init; other values are logged and dropped.
                    if (rec.getValue() instanceof String) {
                        config.put(rec.getKey(), (String)rec.getValue());
                        log.trace("config: "+rec.getKey()+"="+rec.getValue());
                    } else {
                        log.warn("config driver parameter '"+rec.getValue()+"' is not stringable, ignored");
                    }
                }
            }
            device.init(config);

            if (operPassword == 0) {
                log.warn("use DEFAULT oper password '0'");
            } else {
                log.debug("use oper password '"+operPassword+"'");
            }            
            Class<? extends IDeviceDriver> deviceClass = device.getClass();
            Class[] parametersClass = new Class[1];
            String[] parametersObject = new String[1];
            parametersClass[0] = String.class;
            parametersObject[0] = String.valueOf(operPassword);
            log.debug("get deviceMethod 'name'...");
            // The one-String "name" method is found and called reflectively, with the password as
            // a decimal string, e.g. 0 becomes "0"; the result is cast to String.
            Method deviceMethod = deviceClass.getMethod("name", parametersClass);
            log.debug("invoke '"+deviceMethod+"'...");
            Object ret = deviceMethod.invoke(device, parametersObject);
            log.info("getted device name: '"+((String)ret)+"'");            

            log.info("get device.getStatus(): "+device.getStatus());
        } catch (Exception e) {
            log.error("error local test", e);
        }
        
        CmdProtocolClient client = null;
        log.info((++indexTest)+") REMOTE SERVER PROTOCOL TEST");
        try {
            String serverPort = cfg.getString("port");
            // The server is reached on localhost at the config "port"; a non-numeric value throws
            // here and is logged by the catch.
            client = new CmdProtocolClient("127.0.0.1", Integer.parseInt(serverPort));
            log.debug("connecting (127.0.0.1:"+Integer.parseInt(serverPort)+")...");
            client.connect();
            log.debug("sending 'printtext'...");
            // Sends printtext with the password and three text lines, then logs the boolean result
            // and the raw reply.
            boolean result = client.send("printtext", operPassword,
                                         "тесттесттесттесттесттесттесттесттесттест",
                                         "тесттесттесттесттесттесттесттесттесттест",
                                         "тесттесттесттесттесттесттесттесттесттест");
            log.debug("OK, result="+result+", reply="+client.getReply());

            log.debug("sending 'name'...");
            result = client.send("name", operPassword);
            log.debug("OK, result="+result+", reply="+client.getReply());

            log.debug("sending 'status'...");
            // The boolean result of status is not kept; only the reply text is logged.
            client.send("status", operPassword);
            log.debug("OK: "+client.getReply());

            log.debug("sending 'buzzer'...");
            result = client.send("buzzer", operPassword);
            log.debug("OK, result="+result+", reply="+client.getReply());
        } catch (Exception e) {
            log.error("error remote server test", e);
        }

        // Runs even when the remote protocol step failed; the finally block disconnects the client
        // whenever one was created.
        log.info((++indexTest)+") GET SERVER STATUS");
        try {
            String serverStatus = client.getServerStatus();
            log.info("status: "+serverStatus);
        } catch (Exception e) {
            log.error("error get remote server status", e);
        } finally {
            if (client != null) {
                try {
                    client.disconnect();
                } catch (Exception e) {
                    log.error("error disconnect remote server", e);
                }
            }
        }
    }

    /**
     * Each class from FrkUtils.driversTouch that implements ICashCheckDriver and is not an
     * interface is created with its no-argument constructor and has touchDriver called on it. When
     * driversSet is set, classes not named in it are only counted. Any exception ends the whole
     * loop.
     */
    private void doTouch() {
        log.info((++indexTest)+") DRIVERS TOUCH");
        try {
            int skipedDriver = 0;
            for (Class<?> clazz: FrkUtils.driversTouch()) {
                if (ICashCheckDriver.class.isAssignableFrom(clazz) && !clazz.isInterface()) {
                    if (driversSet != null) {
                        if (!driversSet.contains(clazz.getCanonicalName())) {
                            skipedDriver++;
                            continue;
                        }
                    }
                    log.debug("[!]driver: '"+clazz.getCanonicalName()+"'");
                    ICashCheckDriver driver = ((ICashCheckDriver)clazz.newInstance());
                    driver.touchDriver();
                }
            }
            if (skipedDriver > 0) {
                log.debug(skipedDriver+" driver(s) skiped");                
            }
        } catch (Exception e) {
            log.error("error touch", e);
        }
    }

    /**
     * Prints usage to standard output rather than to the log.
     */
    private static void showHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("TestServer of ").append(CmdTcpServer.getVersion()).append("\n");
        sb.append("Usage: testserver[.bat|.sh] [--dotest] [--dotouch] [--passwordXXX] [--driversDRIVER1,DRIVER2,...]\n");
        sb.append("Parameters:\n");
        sb.append("\t--dotest\tdo test\n");
        sb.append("\t--dotouch\tdo drivers touch\n");
        sb.append("\t--passwordXXX\tset operator password XXX\n");
        sb.append("\t--driversDRIVER1,DRIVER2,...\tset driver(s) for touch\n");
        
        System.out.println(sb.toString());
    }
}
