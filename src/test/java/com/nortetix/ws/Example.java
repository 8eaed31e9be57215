/*
 * Runs a message-mode SOAP provider that answers with the text of the request body, and gives
 * helpers that build a one-element message and a SOAP 1.1 Dispatch client carrying a single
 * handler. main publishes the provider, sends each argument through that client and prints the
 * answer or the fault string. It then prints the handler's last messages and stops the endpoint.
 */
package com.nortetix.ws;

import java.util.List;
import java.util.logging.Level;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * Publishes an echo service on localhost (port <code>-Dexample.port</code>, 8085 by default) and
 * sends it each argument through a client that logs with a {@link SOAPLoggingHandler} at INFO.
 */
@WebServiceProvider
@ServiceMode(Service.Mode.MESSAGE)
public class Example implements Provider<SOAPMessage> {
    private static final String NS = "urn:nortetix:echo";

    /**
     * Answers the request's text, or a SOAP fault where it is empty.
     */
    public SOAPMessage invoke(SOAPMessage request) {
        try {
            // getTextContent joins the text of all body descendants, so the element's name does
            // not matter: an "echo" element holding "café" yields "café".
            String text = request.getSOAPBody().getTextContent();
            // An empty argument gives an empty body text; the runtime turns this exception into a
            // SOAP fault whose faultstring is "Empty text", as the test checks.
            if (text.isEmpty())
                throw new IllegalArgumentException("Empty text");
            return message("echoResponse", text);
        }
        catch (SOAPException e) {
            // invoke cannot declare checked exceptions, so SOAPException is wrapped.
            throw new WebServiceException(e);
        }
    }

    static SOAPMessage message(String name, String text) throws SOAPException {
        SOAPMessage m = MessageFactory.newInstance().createMessage();
        // The "e" prefix is what the tests match, as in "</e:echo>".
        m.getSOAPBody().addChildElement(name, "e", NS).addTextNode(text);
        return m;
    }

    static Dispatch<SOAPMessage> client(String address, Handler<?> handler) {
        QName port = new QName(NS, "EchoPort");
        Service service = Service.create(new QName(NS, "EchoService"));
        // The SOAP 1.1 binding makes faults carry a plain faultstring element.
        service.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, address);
        Dispatch<SOAPMessage> dispatch = service.createDispatch(port, SOAPMessage.class, Service.Mode.MESSAGE);
        // Replaces the binding's handler chain with this one handler; the raw Handler list matches
        // setHandlerChain's parameter type.
        dispatch.getBinding().setHandlerChain(List.<Handler>of(handler));
        return dispatch;
    }

    static String echo(Dispatch<SOAPMessage> client, String text) throws SOAPException {
        // A fault response is thrown as SOAPFaultException rather than returned.
        return client.invoke(message("echo", text)).getSOAPBody().getTextContent();
    }

    public static void main(String[] args) throws SOAPException {
        // Integer.getInteger falls back to 8085 when the property is missing or not an integer.
        String address = "http://localhost:" + Integer.getInteger("example.port", 8085) + "/echo";
        Endpoint endpoint = Endpoint.publish(address, new Example());
        SOAPLoggingHandler handler = SOAPLoggingHandler.newInstance(Level.INFO);
        var client = client(address, handler);
        for (String arg : args) {
            try {
                System.out.println("Answer: " + echo(client, arg));
            }
            catch (SOAPFaultException e) {
                System.out.println("Fault: " + e.getFault().getFaultString());
            }
        }
        System.out.println("Last outbound message: " + handler.getLastOutboundMsg());
        System.out.println("Last inbound message: " + handler.getLastInboundMsg());
        // Stopping releases the port.
        endpoint.stop();
    }
}
