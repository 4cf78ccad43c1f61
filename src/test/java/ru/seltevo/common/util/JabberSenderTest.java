/*
 * Sends one message through a running XMPP server and receives it on a second account. The
 * receiver logs in and registers a message collector before JabberSender connects and sends, so
 * the message cannot arrive before it is being watched. The domain comes from the xmpp.domain
 * system property and defaults to localhost.
 */
package ru.seltevo.common.util;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/**
 * Needs the XMPP server (prosody) on 127.0.0.1 for domain localhost with users test/test and
 * test2/test2, as .ci/run sets it up.
 */
public class JabberSenderTest {

    @Test
    public void messageIsDeliveredThroughTheServer() throws Exception {
        String domain = System.getProperty("xmpp.domain", "localhost");
        XMPPConnection receiver = new XMPPConnection(domain);
        receiver.connect();
        try {
            receiver.login("test2", "test2", "receiver");
            // The collector gathers Message packets only and ignores other traffic.
            PacketCollector collector = receiver.createPacketCollector(new PacketTypeFilter(Message.class));
            JabberSender sender = new JabberSender("test@" + domain + "/sender", "test");
            sender.connect();
            try {
                // The recipient's full address uses the resource receiver, matching the resource
                // given at login.
                sender.send("test2@" + domain + "/receiver", "Тема", "Привет");
            } finally {
                sender.disconnect();
            }
            // nextResult returns null if no message arrives within 10 s, which makes the getBody
            // call below throw.
            Message message = (Message) collector.nextResult(10000);
            assertEquals("Привет", message.getBody());
            assertEquals("Тема", message.getSubject());
            // The sender's full address, including /sender, is expected as the from value.
            assertEquals("test@" + domain + "/sender", message.getFrom());
        } finally {
            receiver.disconnect();
        }
    }
}
