/*
 * JAX-WS SOAP handler that logs a client's traffic at a configured level. For outgoing messages it
 * logs a line with the WSDL location, service name and operation, then the serialized envelope.
 * For incoming messages it logs only the envelope. Messages with attachments are never dumped.
 * handleMessage always returns true, so the handler chain and the call go on whether logging
 * succeeds or not.
 */
package ru.seltevo.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.ws.Service;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingSOAPHandlerClient
    implements SOAPHandler<SOAPMessageContext>
{
    private final Service service;
    private final Logger logger;
    private final Level level;

    public LoggingSOAPHandlerClient( Service service, Logger logger, Level level )
    {
        this.service = service;
        this.logger = logger;
        this.level = level;
    }

    @Override
    public Set<QName> getHeaders()
    {
        return null;
    }

    @Override
    public void close( MessageContext context )
    {
    }

    @Override
    public boolean handleFault( SOAPMessageContext context )
    {
        return true;
    }

    @Override
    public boolean handleMessage( SOAPMessageContext context )
    {
        // Checking the level first avoids serializing every message when its output would be
        // discarded.
        if( !logger.isEnabledFor( level ) )
        {
            return true;
        }

        try
        {
            Boolean outboundProperty = (Boolean)context.get( MessageContext.MESSAGE_OUTBOUND_PROPERTY );

            if( outboundProperty.booleanValue() )
            {
                QName operation = (QName)context.get( MessageContext.WSDL_OPERATION );
                // The line reads like WSDL-URL -> {namespace}Service:operation, without the
                // operation part when the context has none. The body is then dumped unless there
                // are attachments or the operation name contains "File", matched case-sensitively:
                // getFileData is skipped, getProfile is logged.
                logger.log( level, service.getWSDLDocumentLocation() + " -> " + context.get( MessageContext.WSDL_SERVICE ) + (operation != null ? ":" + operation.getLocalPart() : "") );

                // не логируем запросы, содержащие вложения, а так же операции, качающие файлы
                if( context.getMessage().countAttachments() == 0 && (operation == null || !operation.getLocalPart().contains( "File" )) )
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream( 500 );
                    context.getMessage().writeTo( baos );
                    // The bytes from writeTo are decoded as UTF-8 whatever the message's own
                    // encoding.
                    logger.log( level, new String(baos.toByteArray(), "UTF-8") );
                }
            }
            else
            {
                // не логируем ответы, содержащие вложения
                if( context.getMessage().countAttachments() == 0 )
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream( 500 );
                    context.getMessage().writeTo( baos );
                    logger.log( level, new String(baos.toByteArray(), "UTF-8") );
                }
            }
        }
        catch( SOAPException e )
        {
            // Serialization failures are logged at error level but do not stop the message.
            logger.error( e.getMessage(), e );
        }
        catch( IOException e )
        {
            logger.error( e.getMessage(), e );
        }

        return true;
    }

}
