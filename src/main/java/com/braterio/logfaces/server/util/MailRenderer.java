/*
 * Turns Markdown text into an HTML mail body and fills an HtmlEmail with it. One shared instance
 * holds a CommonMark parser and HTML renderer, both set up with the GFM tables extension.
 * populateEmail appends a signature made of Markdown code spans with host and revision details,
 * embedding the admin logo when it exists. renderHtml then turns the combined text into a full
 * HTML page and inlines the styles from mail.css.
 */
package com.braterio.logfaces.server.util;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.EnvironmentPaths;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MailRenderer {

    private static MailRenderer instance;
    private Parser parser;
    private HtmlRenderer htmlRenderer;

    /**
     * Created on the first call and reused afterwards.
     */
    public static MailRenderer getInstance() {

        if (instance == null) {
            instance = new MailRenderer();
        }
        return instance;
    }

    private MailRenderer() {
        ArrayList<Extension> extensions = Lists.newArrayList(TablesExtension.create());
        parser = Parser.builder().extensions(extensions).build();
        htmlRenderer = HtmlRenderer.builder().extensions(extensions).build();
    }

    /**
     * Guesses Markdown from a "#" or "**" anywhere in the text: "**error** at host" counts, while
     * plain text or null does not.
     */
    public static boolean isMarkdown(String text) {
        return text != null && (text.contains("#") || text.contains("**"));
    }

    public String renderHtml(String text) {

        Node document = parser.parse(text);
        String html = "<html><head><meta charset=\"UTF-8\"></head><body>" + htmlRenderer.render(document) + "</body></html>";

        // inline CSS
        try {
            // If mail.css can't be read or inlining throws, the page is returned without styles.
            String css = FileUtils.readFileToString(new File(String.format("%s%sstyles%smail.css", EnvironmentPaths.getAdminDir(), File.separator, File.separator)), Charset.defaultCharset());
            return CssInliner.inlineStyles(html, css);
        } catch (Exception ex) {
            // just ignore
        }

        return html;
    }

    public String buildSignature(String cid) {

        // Fallback without host details, used when the local address lookup throws.
        String serverSign = String.format("`logFaces server`%n`v%s`", Revision.getRevision());
        try {
            InetAddress local = MiscUtils.getLocalAddress();
            serverSign = String.format("`logFaces server`  %n`%s (%s)`  %n`v%s`", local.getHostAddress(), local.getHostName(), Revision.getRevision());
        } catch (Exception ex) {
            // just ignore
        }

        // A blank content id means no embedded logo, so only the text signature is returned.
        if (StringUtils.isBlank(cid)) {
            return String.format("<p>%s</p>", serverSign);
        }

        return String.format(
                "<p><table><tr><td><img src='cid:%s' alt='' style='width: 80px; height: auto;'></td><td>%s</td></tr></table></p>",
                cid,
                serverSign
        );
    }

    public void populateEmail(String content, HtmlEmail email) throws EmailException {

        // add logo to the message
        File logo = new File(String.format("%s%simages%sfaces.png", EnvironmentPaths.getAdminDir(), File.separator, File.separator));
        // embed returns the content id that the signature's img tag references; the signature is
        // appended before rendering, so it passes through Markdown too.
        content = renderHtml(content + buildSignature(!logo.exists() ? "" : email.embed(logo, "logo.png")));
        email.setHtmlMsg(content);
    }

}
