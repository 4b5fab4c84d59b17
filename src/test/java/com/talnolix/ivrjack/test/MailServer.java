/*
 * Starts a GreenMail SMTP server through reflection, in a URLClassLoader built from the jars that
 * hold GreenMail, javax.mail, activation and slf4j, so none of those classes are shared with the
 * test's own copies. The constructor binds, adds the user and starts the server, and it must
 * finish before messages() or close() are called. messages() turns each received message into
 * bytes and parses them again as this side's MimeMessage, and close() stops the server.
 */
package com.talnolix.ivrjack.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * GreenMail's SMTP server on loopback, in a class loader of its own: it takes javax.mail's default
 * session without an authenticator, which ReportSender's default session (made with one) refuses
 * to share within one class loader.
 */
class MailServer implements AutoCloseable {
    private final Class<?> type;
    private final Object greenMail;

    MailServer(int port, String user, String password) throws Exception {
        // The platform loader is the parent, so the application classpath stays out and this
        // loader defines its own javax.mail classes.
        ClassLoader loader = new URLClassLoader(new URL[] {jarOf("com/icegreen/greenmail/util/GreenMail.class"),
                jarOf("javax/mail/Session.class"), jarOf("javax/activation/DataHandler.class"),
                jarOf("org/slf4j/Logger.class")}, ClassLoader.getPlatformClassLoader());
        Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
        type = loader.loadClass("com.icegreen.greenmail.util.GreenMail");
        // ServerSetup takes the port, the bind address and the protocol.
        greenMail = type.getConstructor(setup).newInstance(
                setup.getConstructor(int.class, String.class, String.class).newInstance(port, "127.0.0.1", "smtp"));
        // GreenMail's setUser takes email, login and password; the address doubles as the login.
        type.getMethod("setUser", String.class, String.class, String.class).invoke(greenMail, user, user, password);
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);     // the server's threads take it on
        try {
            type.getMethod("start").invoke(greenMail);
        } finally {
            // The old context loader comes back even when start throws.
            thread.setContextClassLoader(old);
        }
    }

    /** The messages received, read back through this side's javax.mail. */
    List<MimeMessage> messages() throws Exception {
        List<MimeMessage> messages = new ArrayList<>();
        // The array holds the other loader's MimeMessage objects, which can't be cast to this
        // side's class, so they are handled as Object.
        for (Object message : (Object[]) type.getMethod("getReceivedMessages").invoke(greenMail)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            message.getClass().getMethod("writeTo", OutputStream.class).invoke(message, bytes);
            // The bytes written by writeTo are parsed in a fresh session rather than the default
            // one, whose settings the sender under test already holds.
            messages.add(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes.toByteArray())));
        }
        return messages;
    }

    @Override
    public void close() throws Exception {
        type.getMethod("stop").invoke(greenMail);
    }

    private static URL jarOf(String resource) throws Exception {
        String url = ClassLoader.getSystemResource(resource).toString();     // jar:file:...!/resource
        // For example, "jar:file:/lib/mail.jar!/javax/mail/Session.class" becomes
        // "file:/lib/mail.jar". This requires the resource to sit inside a jar on the system
        // classpath.
        return new URL(url.substring("jar:".length(), url.indexOf("!/")));
    }
}
