/*
 * Eclipse view that builds a server administration form with four collapsible sections: log
 * receivers, database, licensing and users. createPartControl builds everything in one pass with a
 * FormToolkit, and each section gets its own client composite and grid. Most controls are held
 * only in local variables, so no other method can read them later; only the sections and the three
 * selection labels for domains, hosts and loggers are kept in fields. Those three labels start as
 * "Any", and three inner listener classes are attached to the hyperlinks beside them.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.NumericTextVerifier;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;

public class AdminView extends ViewPart
{
    /**
     * Placeholder text for the domain, host and logger labels, shown while no selection has been
     * made.
     */
    public static final String ANY = "Any";

    private FormToolkit toolkit;

    private Form form;
    /**
     * Created per view in createPartControl; it holds the italic "description" font used by the
     * hint texts.
     */
    private FontRegistry fontRegistry;

    private Section secReceiver;
    private Section secDatabase;
    private Section secLicense;
    private Section secUsers;

    private Label listDomains;
    private Label listHosts;
    private Label listLoggers;

    /**
     * Foreground for the disabled hint links, so they read as plain description text rather than
     * links.
     */
    private Color BLACK = new Color(null, 0, 0, 0);

    public static final String ID = "com.braterio.logfaces.client.AdminView";

    public void createPartControl(Composite parent)
    {
        // The registry is bound to the shell's display; the font under "description" is built from
        // this FontData when it is first fetched.
        fontRegistry = new FontRegistry(getSite().getShell().getDisplay());
        fontRegistry.put("description", new FontData[]{new FontData("Tahoma", 8, SWT.ITALIC)});

        toolkit = new FormToolkit(parent.getDisplay());
        form = toolkit.createForm(parent);
        form.setText("logFaces Server Administration");

        // Two equal columns with each section spanning one, so the four sections fill two rows:
        // Receivers and Database on the first, Licensing and Users on the second.
        GridLayout layout = new GridLayout();
        layout.makeColumnsEqualWidth = true;
        layout.horizontalSpacing = 10;
        layout.numColumns = 2;
        form.getBody().setLayout(layout);

        // Receivers Section
        secReceiver = toolkit.createSection(form.getBody(), Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR);
        secReceiver.setText("Log Receivers");

        // The client has to be a child of the section before setClient, which makes it the content
        // that collapses with the twistie.
        Composite client = toolkit.createComposite(secReceiver);
        GridData rcData = new GridData();
        rcData.horizontalSpan = 1;
        rcData.verticalSpan = 1;
        rcData.grabExcessHorizontalSpace = true;
        rcData.horizontalAlignment = SWT.FILL;
        rcData.verticalAlignment = SWT.FILL;
        secReceiver.setLayoutData(rcData);

        // Two columns give one row per receiver: a checkbox, then its port field.
        GridLayout lt = new GridLayout();
        lt.numColumns = 2;
        client.setLayout(lt);
        secReceiver.setClient(client);

        ImageHyperlink hint = toolkit.createImageHyperlink(client, SWT.WRAP);
        hint.setImage(MainPlugin.getImageDescriptor("icons/receivers.gif").createImage());
        hint.setText("Receivers are used to accept log information from log sources. LogFaces server can use several receivers simultaneously.");
        hint.setFont(fontRegistry.get("description"));
        hint.setForeground(BLACK);
        hint.setUnderlined(false);
        hint.setEnabled(false);
        // Spans both columns and 2 rows so the description sits above the receiver rows.
        hint.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 2));

        // cb and txt are reused for each row, so only the last widget of each kind is still
        // referenced when the method ends.
        Button cb = toolkit.createButton(client, "Enable XML TCP Receiver on port :", SWT.CHECK);
        cb.setLayoutData(new GridData());

        Text txt = toolkit.createText(client, "", SWT.BORDER);
        txt.setLayoutData(new GridData());

        cb = toolkit.createButton(client, "Enable XML UDP Receiver on port :", SWT.CHECK);
        cb.setLayoutData(new GridData());

        txt = toolkit.createText(client, "", SWT.BORDER);
        txt.setLayoutData(new GridData());

        cb = toolkit.createButton(client, "Enable Native Java Receiver on port :", SWT.CHECK);
        cb.setLayoutData(new GridData());

        txt = toolkit.createText(client, "", SWT.BORDER);
        txt.setLayoutData(new GridData());

        // Buttons
        cb = toolkit.createButton(client, "Save changes", SWT.PUSH);
        // GridLayout clamps a span of 3 to the 2 available columns, so the button takes the whole
        // row and is aligned to its right end.
        cb.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 3, 1));

        // Database Section
        secDatabase = toolkit.createSection(form.getBody(), Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR);
        secDatabase.setText("Database");
        client = toolkit.createComposite(secDatabase);
        GridData dbData = new GridData();
        dbData.horizontalSpan = 1;
        dbData.verticalSpan = 1;
        dbData.grabExcessHorizontalSpace = true;
        dbData.horizontalAlignment = SWT.FILL;
        dbData.verticalAlignment = SWT.FILL;
        secDatabase.setLayoutData(dbData);

        lt = new GridLayout();
        // Three columns: the three radio buttons share one row, then come label, text and combo,
        // then each link with a label spanning the other two columns.
        lt.numColumns = 3;
        client.setLayout(lt);
        secDatabase.setClient(client);

        hint = toolkit.createImageHyperlink(client, SWT.WRAP);
        hint.setImage(MainPlugin.getImageDescriptor("icons/database_wiz.gif").createImage());
        hint.setText("LogFaces server can save data which is sent to it into the database. There are options to use embedded or external database.");
        hint.setFont(fontRegistry.get("description"));
        hint.setForeground(BLACK);
        hint.setUnderlined(false);
        hint.setEnabled(false);
        hint.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

        // The three radios share one parent, so SWT lets only one be selected at a time; none is
        // selected at first.
        toolkit.createButton(client, "Embedded", SWT.RADIO).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        toolkit.createButton(client, "External", SWT.RADIO).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        toolkit.createButton(client, "None", SWT.RADIO).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        Label sep = toolkit.createSeparator(client, SWT.HORIZONTAL);
        // Spans all three columns and grabs spare vertical space, dividing the storage choice from
        // the retention settings.
        sep.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

        Label lbl = toolkit.createLabel(client, "Keep only last : ");
        lbl.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));

        // Starts at "1"; the verifier listens to SWT.Verify, which fires before each edit and lets
        // the listener cancel it.
        Text keepText = toolkit.createText(client, "1", SWT.BORDER);
        keepText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        keepText.addListener(SWT.Verify, new NumericTextVerifier());

        // Built directly rather than through the toolkit, and with no selection, so it starts
        // empty.
        Combo period = new Combo(client, SWT.READ_ONLY);
        period.add("Days");
        period.add("Weeks");
        period.add("Month");
        period.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        hint = toolkit.createImageHyperlink(client, SWT.WRAP);
        hint.setImage(MainPlugin.getImageDescriptor("icons/domain.gif").createImage());
        hint.setText("From selected domains :");
        hint.setLayoutData(new GridData());
        // This link stays enabled, unlike the description hints, so activating it reaches the
        // DomainSelector listener.
        hint.addHyperlinkListener(new DomainSelector());

        // Kept in a field and spans the two remaining columns; it shows ANY until something
        // replaces its text.
        listDomains = toolkit.createLabel(client, ANY);
        listDomains.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        hint = toolkit.createImageHyperlink(client, SWT.WRAP);
        hint.setImage(MainPlugin.getImageDescriptor("icons/host.gif").createImage());
        hint.setText("From selected hosts :");
        hint.setLayoutData(new GridData());
        hint.addHyperlinkListener(new HostSelector());

        listHosts = toolkit.createLabel(client, ANY);
        listHosts.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        hint = toolkit.createImageHyperlink(client, SWT.WRAP);
        hint.setImage(MainPlugin.getImageDescriptor("icons/category.gif").createImage());
        hint.setText("From selected loggers :");
        hint.setLayoutData(new GridData());
        hint.addHyperlinkListener(new LoggerSelector());

        listLoggers = toolkit.createLabel(client, ANY);
        listLoggers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        // Buttons
        cb = toolkit.createButton(client, "Save changes", SWT.PUSH);
        cb.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 3, 1));

        // License Section
        secLicense = toolkit.createSection(form.getBody(), Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR);
        secLicense.setText("Licensing");
        client = toolkit.createComposite(secLicense);
        GridData licenseData = new GridData();
        licenseData.horizontalSpan = 1;
        licenseData.verticalSpan = 1;
        licenseData.grabExcessHorizontalSpace = true;
        licenseData.horizontalAlignment = SWT.FILL;
        licenseData.verticalAlignment = SWT.FILL;
        secLicense.setLayoutData(licenseData);

        lt = new GridLayout();
        // A single column, so the span of 3 on the submit button below is clamped to 1.
        lt.numColumns = 1;
        client.setLayout(lt);
        secLicense.setClient(client);

        hint = toolkit.createImageHyperlink(client, SWT.WRAP);
        hint.setImage(MainPlugin.getImageDescriptor("icons/license.gif").createImage());
        hint.setText("The product was licensed to the following user (organization)");
        hint.setFont(fontRegistry.get("description"));
        hint.setForeground(BLACK);
        hint.setUnderlined(false);
        hint.setEnabled(false);
        hint.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // The Submit license button has no listener attached.
        toolkit.createButton(client, "Submit license", SWT.PUSH).setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 3, 1));

        // Users Section
        secUsers = toolkit.createSection(form.getBody(), Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR);
        secUsers.setText("Users");
        client = toolkit.createComposite(secUsers);
        GridData usersData = new GridData();
        usersData.horizontalSpan = 1;
        usersData.verticalSpan = 1;
        usersData.grabExcessHorizontalSpace = true;
        usersData.horizontalAlignment = SWT.FILL;
        usersData.verticalAlignment = SWT.FILL;
        secUsers.setLayoutData(usersData);

        lt = new GridLayout();
        lt.numColumns = 1;
        client.setLayout(lt);
        secUsers.setClient(client);

        // Same hint pattern as the other sections: italic font, black, not underlined and disabled
        // so it cannot be clicked.
        hint = toolkit.createImageHyperlink(client, SWT.WRAP);
        hint.setImage(MainPlugin.getImageDescriptor("icons/users.gif").createImage());
        hint.setText("There is no restriction on user access to the LogFaces except the administration tasks. You can specify new admin password here, the changes will take affect next time it's used.");
        hint.setFont(fontRegistry.get("description"));
        hint.setForeground(BLACK);
        hint.setUnderlined(false);
        hint.setEnabled(false);
        hint.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // This push button has no listener, so pressing it does nothing.
        toolkit.createButton(client, "Set Administrator password", SWT.PUSH).setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 3, 1));
    }

    /**
     * Non-static inner class, so it can reach the view's fields such as listDomains; all three
     * callbacks have empty bodies, so activating the link has no effect.
     */
    class DomainSelector implements IHyperlinkListener
    {
        public void linkEntered(HyperlinkEvent hyperlinkEvent)
        {

        }

        public void linkExited(HyperlinkEvent hyperlinkEvent)
        {

        }

        public void linkActivated(HyperlinkEvent hyperlinkEvent)
        {

        }
    }

    /**
     * Listener for the hosts link; its callbacks have empty bodies, like DomainSelector.
     */
    class HostSelector implements IHyperlinkListener
    {
        public void linkEntered(HyperlinkEvent hyperlinkEvent)
        {

        }

        public void linkExited(HyperlinkEvent hyperlinkEvent)
        {

        }

        public void linkActivated(HyperlinkEvent hyperlinkEvent)
        {

        }
    }

    /**
     * Listener for the loggers link; its callbacks have empty bodies, like DomainSelector.
     */
    class LoggerSelector implements IHyperlinkListener
    {
        public void linkEntered(HyperlinkEvent hyperlinkEvent)
        {

        }

        public void linkExited(HyperlinkEvent hyperlinkEvent)
        {

        }

        public void linkActivated(HyperlinkEvent hyperlinkEvent)
        {

        }
    }

    /**
     * Gives focus to no control, so focus stays wherever the workbench puts it.
     */
    public void setFocus()
    {
    }
}
