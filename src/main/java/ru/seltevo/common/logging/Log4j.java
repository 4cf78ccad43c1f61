/*
 * Configures log4j once, when this class is first initialized, which calling the empty init method
 * triggers: it sets the XSLT transformer factory property, defaults log.dir.path to an existing
 * log directory, then loads the configuration file and raises one ActiveMQ logger to INFO.
 */
package ru.seltevo.common.logging;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4j {

	static {
        System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");


        try {

			if (System.getProperty("log.dir.path", null) == null) {
                File logDir = new File("log");
                if (logDir.exists() && logDir.isDirectory()) {
                    System.setProperty("log.dir.path", logDir.getAbsolutePath() + File.separator);
                }
            }
            String log4jConfiguration = System.getProperty("log4j.configuration", "log4j.xml");
            // Names not ending in xml are read as a properties file; either file is checked for
            // changes every 10000 milliseconds.
            if (log4jConfiguration.endsWith("xml")) {
                DOMConfigurator.configureAndWatch(log4jConfiguration, 10000);
            } else {
                PropertyConfigurator.configureAndWatch(log4jConfiguration, 10000);
            }

            Logger.getLogger("org.apache.activemq.transport.AbstractInactivityMonitor").setLevel(Level.INFO);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void init() {
		
	}

}
