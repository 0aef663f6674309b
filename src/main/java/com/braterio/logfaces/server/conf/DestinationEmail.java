/*
 * Sends an HTML e-mail built by MiscUtils to a recipient list, with an optional file attachment
 * that attach stages for the next send. The settings are the recipients, the priority text, a
 * layout and an attachment flag, and they round-trip through a destination XML element as
 * name/value property children. Send itself uses neither the layout nor the attachment flag, and
 * attach fills the pending attachment regardless of the flag.
 */
package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.Priority;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.HtmlEmail;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

/**
 * E-mail destination.
 */
public class DestinationEmail implements Destination {

    private static Logger log = LogManager.getLogger(DestinationEmail.class.getName());
    /**
     * Initial recipients come from the configured e-mail account, read from ConfigManager each
     * time an instance is created, including by clone.
     */
    private String recipients = ConfigManager.getInstance().getEmailAccount();
    private String priority = "normal";
    private String layout = "%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n";
    private boolean attachment;
    /**
     * Pending attachment set by attach and cleared after a successful send; clone does not copy
     * it.
     */
    private EmailAttachment emailAttachment;

    @Override
    public Destination clone() {
        DestinationEmail x = new DestinationEmail();
        x.recipients = this.recipients;
        x.priority = this.priority;
        x.layout = this.layout;
        x.attachment = this.attachment;
        return x;
    }

    @Override
    public void load(Element xml) {
        // A null element leaves every setting as it is, and each absent property likewise keeps
        // its current value.
        if (xml == null) {
            return;
        }

        Element d1 = (Element) xml.selectSingleNode("property[@name='recipients']");
        if (d1 != null) {
            recipients = d1.attributeValue("value");
        }

        Element d2 = (Element) xml.selectSingleNode("property[@name='priority']");
        if (d2 != null) {
            priority = d2.attributeValue("value");
        }

        Element d3 = (Element) xml.selectSingleNode("property[@name='layout']");
        if (d3 != null) {
            layout = d3.attributeValue("value");
        }

        Element d4 = (Element) xml.selectSingleNode("property[@name='attachment']");
        if (d4 != null) {
            // Boolean.parseBoolean treats anything but true, in any case, as false, so a value
            // like yes reads as false.
            attachment = Boolean.parseBoolean(d4.attributeValue("value"));
        }
    }

    @Override
    public void save(Element xml) {
        Element x = xml.addElement("destination").addAttribute("type", DestinationType.email.name());
        x.addElement("property").addAttribute("name", "recipients").addAttribute("value", recipients);
        x.addElement("property").addAttribute("name", "priority").addAttribute("value", priority);
        x.addElement("property").addAttribute("name", "layout").addAttribute("value", layout);
        x.addElement("property").addAttribute("name", "attachment").addAttribute("value", Boolean.toString(attachment));

    }

    @Override
    @SneakyThrows
    public void send(String content, String subject, List eventsList, Object obj) {
        // The stored priority text is turned into a Priority here, on every send.
        HtmlEmail email = MiscUtils.createEmail(subject, content, recipients, Priority.fromName(priority));
        // The attachment is used once: it is cleared only after send succeeds, so a failed send
        // keeps it for the next attempt.
        if (emailAttachment != null) {
            email.attach(emailAttachment);
        }
        email.send();
        emailAttachment = null;

        // Only the start of the recipients is logged: abbreviate to width 4 turns "abcdef" into
        // "a...".
        log.info("email sent to {}", StringUtils.abbreviate(recipients, 4));
    }

    @Override
    public void attach(final File logFile, final String fileName) {
        emailAttachment = new EmailAttachment();
        emailAttachment.setDisposition(EmailAttachment.ATTACHMENT);
        emailAttachment.setDescription("logFaces attachment");
        emailAttachment.setPath(logFile.getPath());
        emailAttachment.setName(fileName);

    }

    @Override
    public boolean isValid() {
        // Any error from validateEmails, of any type, counts as invalid; validity is judged on the
        // recipients alone.
        try {
            MiscUtils.validateEmails(recipients);
            return true;
        } catch (Throwable err) {
            return false;
        }
    }

    @Override
    public DestinationType getType() {
        return DestinationType.email;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        // A null or empty priority falls back to normal.
        this.priority = StringUtils.isEmpty(priority) ? "normal" : priority;
    }

    public void setLayout(final String layout) {
        this.layout = layout;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public String getLayout() {
        return layout;
    }
}
