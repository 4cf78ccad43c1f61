// Stand-in for the billing server's event bus (EventProcessor): no listeners, events are logged.
package ru.seltevo.bgbilling.kernel.event;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

public class EventProcessor
{
    private static final Logger logger = Logger.getLogger( EventProcessor.class );
    private static final EventProcessor instance = new EventProcessor();

    public static EventProcessor getInstance()
    {
        return instance;
    }

    public void request( Object event )
        throws BGException
    {
        logger.info( "event " + event );
    }
}
