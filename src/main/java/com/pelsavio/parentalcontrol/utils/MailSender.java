package com.pelsavio.parentalcontrol.utils;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail over SMTP (JavaMail).
 * 
 * The SMTP server is a setting: the system properties "mail.smtp.host" and
 * "mail.smtp.port"; without them the mail goes to "smtp." + the user's mail
 * domain on port 25.
 */
public class MailSender {

    public static final String PROP_HOST = "mail.smtp.host";
    public static final String PROP_PORT = "mail.smtp.port";

    private String mUser;

    public MailSender(String user) {
        mUser = user;
    }

    /**
     * @param recipients one address or several, separated by commas
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients)
            throws MessagingException {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty(PROP_HOST, System.getProperty(PROP_HOST,
                "smtp." + mUser.substring(mUser.indexOf('@') + 1)));
        props.setProperty(PROP_PORT, System.getProperty(PROP_PORT, "25"));
        props.setProperty("mail.smtp.user", mUser);
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        message.setSentDate(new Date());
        Transport.send(message);
    }
}
