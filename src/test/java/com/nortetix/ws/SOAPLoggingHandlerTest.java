/*
 * Publishes one Example endpoint on a free port for the whole class and catches every record from
 * SOAPLoggingHandler's logger in a shared list, which is emptied before each test. The tests check
 * the level and order of those records, the last outbound and inbound messages the handler keeps,
 * the fault path, and that newInstance hands back one instance. A final test drives handleMessage
 * with a context that has no direction.
 */
package com.nortetix.ws;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.*;

import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SOAPLoggingHandlerTest {
    /**
     * Shared by all tests; indexes such as get(0) hold only because clearRecords runs first.
     */
    private static final List<LogRecord> records = new ArrayList<>();
    private static String address;
    private static Endpoint endpoint;

    @BeforeClass
    public static void publish() throws Exception {
        Logger log = Logger.getLogger(SOAPLoggingHandler.class.getName());
        // ALL lets the FINE records of a default handler reach the capturing Handler.
        log.setLevel(Level.ALL);
        log.addHandler(new Handler() {
            public void publish(LogRecord logRecord) {
                records.add(logRecord);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // Port 0 asks the OS for a free port; the socket is closed before publishing so the
        // endpoint can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            address = "http://localhost:" + socket.getLocalPort() + "/echo";
        }
        endpoint = Endpoint.publish(address, new Example());
    }

    @AfterClass
    public static void stop() {
        endpoint.stop();
    }

    @Before
    public void clearRecords() {
        records.clear();
    }

    @Test
    public void logsAndKeepsEachMessage() throws Exception {
        SOAPLoggingHandler handler = new SOAPLoggingHandler();
        var client = Example.client(address, handler);

        assertEquals("café", Example.echo(client, "café"));
        // Index 0 is the outbound request and index 1 the inbound response, each logged with the
        // same text the handler keeps.
        assertEquals(Level.FINE, records.get(0).getLevel());
        assertEquals(handler.getLastOutboundMsg(), records.get(0).getMessage());
        assertEquals(Level.FINE, records.get(1).getLevel());
        assertEquals(handler.getLastInboundMsg(), records.get(1).getMessage());
        // The non-ASCII "café" must survive both the wire and the logged text.
        assertTrue(handler.getLastOutboundMsg().contains(">café</e:echo>"));
        assertTrue(handler.getLastInboundMsg().contains(">café</e:echoResponse>"));

        // A second call must replace the kept messages, not keep the first pair.
        Example.echo(client, "naïve");
        assertTrue(handler.getLastOutboundMsg().contains(">naïve</e:echo>"));
        assertTrue(handler.getLastInboundMsg().contains(">naïve</e:echoResponse>"));
    }

    @Test
    public void logsAndKeepsTheFault() {
        SOAPLoggingHandler handler = new SOAPLoggingHandler();

        assertThrows(SOAPFaultException.class, () -> Example.echo(Example.client(address, handler), ""));
        // The fault response arrives as the inbound message, the second record.
        assertEquals(handler.getLastInboundMsg(), records.get(1).getMessage());
        assertTrue(handler.getLastInboundMsg().contains("<faultstring>Empty text</faultstring>"));
    }

    @Test
    public void newInstanceKeepsTheFirstLevel() throws Exception {
        SOAPLoggingHandler handler = SOAPLoggingHandler.newInstance(Level.INFO);
        // newInstance() returns the instance already made by newInstance(Level.INFO), so the first
        // level stays in force.
        assertSame(handler, SOAPLoggingHandler.newInstance());

        Example.echo(Example.client(address, handler), "hello");
        // INFO here, against FINE for a handler built with the constructor.
        assertEquals(Level.INFO, records.get(0).getLevel());
    }

    @Test
    public void warnsAndGoesOnWithoutDirection() throws Exception {
        SOAPMessage message = Example.message("echo", "hello");
        // The proxy answers getMessage with the message and every other call with null, so the
        // context carries no direction.
        SOAPMessageContext context = (SOAPMessageContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SOAPMessageContext.class},
                (proxy, method, args) -> method.getName().equals("getMessage") ? message : null);

        // handleMessage still returns true, so processing goes on.
        assertTrue(new SOAPLoggingHandler().handleMessage(context));
        // The last record is taken because earlier records may come before the warning.
        LogRecord warning = records.get(records.size() - 1);
        assertEquals(Level.WARNING, warning.getLevel());
        assertTrue(warning.getThrown() instanceof NullPointerException);
    }
}
