/*
 * A JAX-WS SOAP handler that turns each message or fault it is given into text, writes that text
 * to a java.util.logging logger at a chosen level, and keeps the latest inbound and outbound text.
 * Both handleMessage and handleFault call logToSystemOut, which uses the context's outbound flag
 * to pick which of the two fields to update. Any exception thrown while logging is caught and
 * logged as a warning. The static factories hand out one shared cached instance.
 */
package com.nortetix.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * This class is a <code>SOAPHandler</code> implementation that logs each SOAP message to the logger.
 * <p>
 * By default the logging level has been set to FINE. You can change the logging level by using
 * the {@link #newInstance(Level loggingLevel)} factory method.
 * </p>
 *
 */
public class SOAPLoggingHandler implements SOAPHandler<SOAPMessageContext> {
    private static final Logger log = Logger.getLogger(SOAPLoggingHandler.class.getName());

    /**
     * Each field holds the full text of the most recent message in that direction and is
     * overwritten by the next one.
     */
    private String lastInboundMsg;
    private String lastOutboundMsg;

    private Level loggingLevel;

    private static SOAPLoggingHandler handler;

    /**
     * Only the first factory call creates the instance, so the level passed on any later call has
     * no effect.
     */
    public static SOAPLoggingHandler newInstance(Level loggingLevel) {
        if (handler == null)
            handler = new SOAPLoggingHandler(loggingLevel);

        return handler;
    }

    public static SOAPLoggingHandler newInstance() {
        if (handler == null)
            handler = new SOAPLoggingHandler();

        return handler;
    }

    /**
     * Creates a new SOAP message logging handler with logging level FINE.
     */
    public SOAPLoggingHandler() {
        this(Level.FINE);
    }

    /**
     * Creates a new SOAP message logging handler with a specified logging level.
     */
    public SOAPLoggingHandler(Level loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

    public Set<QName> getHeaders() {
        return null;
    }

    public boolean handleMessage(SOAPMessageContext smc) {
        try {
            logToSystemOut(smc);
        } catch (Exception e) {
            log.log(Level.WARNING, "An error occurred while logging a SOAP message", e);
        }

        // Returning true lets the handler chain carry on, even when logging failed.
        return true;
    }

    public boolean handleFault(SOAPMessageContext smc) {
        try {
            logToSystemOut(smc);
        } catch (Exception e) {
            log.log(Level.WARNING, "An error occurred while logging a SOAP fault", e);
        }
        return true;
    }

    public void close(MessageContext messageContext) {
    }

    public String getLastInboundMsg() {
        return lastInboundMsg;
    }

    public void setLastInboundMsg(String lastInboundMsg) {
        this.lastInboundMsg = lastInboundMsg;
    }

    public String getLastOutboundMsg() {
        return lastOutboundMsg;
    }

    public void setLastOutboundMsg(String lastOutboundMsg) {
        this.lastOutboundMsg = lastOutboundMsg;
    }

    protected void logToSystemOut(SOAPMessageContext smc) throws XMLStreamException, IOException, SOAPException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Per JAX-WS, true means the message is leaving this endpoint and false means it is
        // arriving.
        Boolean outboundProperty = (Boolean) smc.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        PrintStream outputStream = new PrintStream(byteArrayOutputStream);

        try {

            SOAPMessage m = smc.getMessage();
            m.writeTo(outputStream);

            // The bytes are decoded with the message's declared character set, or UTF-8 when none
            // is set, so the text matches the bytes that writeTo produced.
            String messageAsString = byteArrayOutputStream.toString(
                    Objects.toString(m.getProperty(SOAPMessage.CHARACTER_SET_ENCODING), "UTF-8"));
            log.log(loggingLevel, messageAsString);

            if (!outboundProperty) {
                this.setLastInboundMsg(messageAsString);
            }
            else {
                this.setLastOutboundMsg(messageAsString);
            }

        }
        finally {
            // Runs in finally, so the stream is closed even when writeTo or decoding throws.
            outputStream.close();
        }
    }

}
