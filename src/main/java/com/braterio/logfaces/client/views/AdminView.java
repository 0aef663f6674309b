/*
 * Builds an Eclipse workbench view that lays out a server administration form in four collapsible
 * sections: log receivers, database, licensing and users. The workbench calls createPartControl,
 * which creates everything in one pass. It first registers an italic description font, then
 * creates the form toolkit and form, then builds each section with its own inner grid. Only the
 * sections and the three domain, host and logger labels are kept in fields; every other control
 * lives in a local variable. The three hyperlink listeners are inner classes, so they can reach
 * the view's fields.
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
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;

public class AdminView extends ViewPart {
	
	/**
	 * Initial text of the domain, host and logger labels in the database section.
	 */
	public static final String ANY = "Any";

	private FormToolkit toolkit;
	private Form form;
	
	/**
	 * Created per call of createPartControl, and holds the "description" font used for every
	 * section's intro text.
	 */
	private FontRegistry fontRegistry;
	
	private Section secReceiver;
	private Section secDatabase;
	private Section secLicense;
	private Section secUsers;
	
	/**
	 * Each label sits beside its selector link and starts out showing ANY.
	 */
	private Label listDomains, listHosts, listLoggers;
	
	/**
	 * Foreground for the disabled intro hyperlinks, which act as static captions rather than
	 * clickable links.
	 */
	private Color BLACK = new Color(null, 0, 0, 0);
	
	public AdminView() {
	}
	
	public static final String ID = "com.braterio.logfaces.client.AdminView";

	public void createPartControl(Composite parent) {
		
		fontRegistry = new FontRegistry(getSite().getShell().getDisplay());
		// The key "description" is looked up again by each section's intro hyperlink, so it must
		// be registered before any section is built.
		fontRegistry.put("description", new FontData[]{new FontData("Tahoma", 8, SWT.ITALIC)});
		
		toolkit = new FormToolkit(parent.getDisplay());
		form = toolkit.createForm(parent);
		form.setText("logFaces Server Administration");
		// With two equal-width columns and each section spanning one cell, the sections fill row
		// by row: receivers and database share the first row, licensing and users the second.
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		layout.horizontalSpacing = 10;
		layout.numColumns = 2;
		form.getBody().setLayout(layout);
		
		// receivers
		
		secReceiver = toolkit.createSection(form.getBody(), ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
		secReceiver.setText("Log Receivers");
		// The client composite holds the section's controls, and setClient lets the twistie show
		// and hide it.
		Composite sectionClient = toolkit.createComposite(secReceiver);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		gd.verticalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		secReceiver.setLayoutData(gd);
		GridLayout clientLayout = new GridLayout();
		// Two columns pair each receiver checkbox with the port field to its right.
		clientLayout.numColumns = 2;
		sectionClient.setLayout(clientLayout);
		secReceiver.setClient(sectionClient);
		// Disabling the link, removing the underline and forcing black turn it into an
		// icon-plus-text description rather than a link.
		ImageHyperlink ih = toolkit.createImageHyperlink(sectionClient, SWT.WRAP);
		ih.setImage(MainPlugin.getImageDescriptor("icons/receivers.gif").createImage());
		ih.setText("Receivers are used to accept log information from log sources. LogFaces server can use several receivers simultaneously.");
		ih.setFont(fontRegistry.get("description"));
		ih.setForeground(BLACK);
		ih.setUnderlined(false);
		ih.setEnabled(false);
		// Spans both columns so the description takes its own row above the checkbox rows.
		ih.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 2));
		// The same local variable is reused for every button in this method, so none of these
		// controls can be reached after it returns.
		Button check = toolkit.createButton(sectionClient, "Enable XML TCP Receiver on port :", SWT.CHECK);
		check.setLayoutData(new GridData());
		// Port field for the checkbox created just before it; unlike the retention field below, it
		// has no verify listener.
		Text text = toolkit.createText(sectionClient, "", SWT.BORDER);
		text.setLayoutData(new GridData());
		check = toolkit.createButton(sectionClient, "Enable XML UDP Receiver on port :", SWT.CHECK);
		check.setLayoutData(new GridData());
		text = toolkit.createText(sectionClient, "", SWT.BORDER);
		text.setLayoutData(new GridData());
		check = toolkit.createButton(sectionClient, "Enable Native Java Receiver on port :", SWT.CHECK);
		check.setLayoutData(new GridData());
		text = toolkit.createText(sectionClient, "", SWT.BORDER);
		text.setLayoutData(new GridData());
		check = toolkit.createButton(sectionClient, "Save changes", SWT.PUSH);
		check.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 3, 1));
		
		// database
		
		secDatabase = toolkit.createSection(form.getBody(), ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
		secDatabase.setText("Database");
		sectionClient = toolkit.createComposite(secDatabase);
		gd = new GridData();
		gd.horizontalSpan = 1;
		gd.verticalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		secDatabase.setLayoutData(gd);
		clientLayout = new GridLayout();
		// Three columns, so the three radio buttons Embedded, External and None share one row.
		clientLayout.numColumns = 3;
		sectionClient.setLayout(clientLayout);
		secDatabase.setClient(sectionClient);
		ih = toolkit.createImageHyperlink(sectionClient, SWT.WRAP);
		ih.setImage(MainPlugin.getImageDescriptor("icons/database_wiz.gif").createImage());
		ih.setText("LogFaces server can save data which is sent to it into the database. There are options to use embedded or external database.");
		ih.setFont(fontRegistry.get("description"));
		ih.setForeground(BLACK);
		ih.setUnderlined(false);
		ih.setEnabled(false);
		ih.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		// Radio buttons created in the same composite form one group, in which only one can be
		// selected at a time.
		check = toolkit.createButton(sectionClient, "Embedded", SWT.RADIO);
		check.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		check = toolkit.createButton(sectionClient, "External", SWT.RADIO);
		check.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		check = toolkit.createButton(sectionClient, "None", SWT.RADIO);
		check.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		// Spans all three columns to divide the storage choice from the retention settings.
		Label sep = toolkit.createSeparator(sectionClient, SWT.HORIZONTAL);
		sep.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		// The label, number field and unit combo together fill one three-column row, for example
		// "Keep only last : 1 Weeks".
		Label label = toolkit.createLabel(sectionClient, "Keep only last : ");
		label.setLayoutData(new GridData(GridData.END, SWT.FILL, true, false));
		text = toolkit.createText(sectionClient, "1", SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The verifier sees each edit through SWT.Verify before it is applied to the field, which
		// starts at "1".
		text.addListener(SWT.Verify, new NumericTextVerifier());
		// Read-only, so only the three listed units can be chosen; no item is selected at
		// creation.
		Combo combo = new Combo(sectionClient, SWT.READ_ONLY);
		combo.add("Days");
		combo.add("Weeks");
		combo.add("Month");
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Each filter row is a clickable link in the first column and a label spanning the other
		// two, so the three rows stay aligned with the retention row.
		ih = toolkit.createImageHyperlink(sectionClient, SWT.WRAP);
		ih.setImage(MainPlugin.getImageDescriptor("icons/domain.gif").createImage());
		ih.setText("From selected domains :");
		ih.setLayoutData(new GridData());
		// Unlike the intro links, these stay enabled so clicks reach the listener.
		ih.addHyperlinkListener(new DomainSelector());
		listDomains = toolkit.createLabel(sectionClient, ANY);
		listDomains.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		ih = toolkit.createImageHyperlink(sectionClient, SWT.WRAP);
		ih.setImage(MainPlugin.getImageDescriptor("icons/host.gif").createImage());
		ih.setText("From selected hosts :");
		ih.setLayoutData(new GridData());
		ih.addHyperlinkListener(new HostSelector());
		listHosts = toolkit.createLabel(sectionClient, ANY);
		listHosts.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		ih = toolkit.createImageHyperlink(sectionClient, SWT.WRAP);
		ih.setImage(MainPlugin.getImageDescriptor("icons/class.gif").createImage());
		ih.setText("From selected loggers :");
		ih.setLayoutData(new GridData());
		ih.addHyperlinkListener(new LoggerSelector());
		listLoggers = toolkit.createLabel(sectionClient, ANY);
		listLoggers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		check = toolkit.createButton(sectionClient, "Save changes", SWT.PUSH);
		check.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 3, 1));
		
		
		// licensing
		
		secLicense = toolkit.createSection(form.getBody(), ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
		secLicense.setText("Licensing");
		sectionClient = toolkit.createComposite(secLicense);
		gd = new GridData();
		gd.horizontalSpan = 1;
		gd.verticalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		secLicense.setLayoutData(gd);
		clientLayout = new GridLayout();
		// One column, so the intro text and the license button stack vertically.
		clientLayout.numColumns = 1;
		sectionClient.setLayout(clientLayout);
		secLicense.setClient(sectionClient);
		ih = toolkit.createImageHyperlink(sectionClient, SWT.WRAP);
		ih.setImage(MainPlugin.getImageDescriptor("icons/license.gif").createImage());
		ih.setText("The product was licensed to the following user (organization)");
		ih.setFont(fontRegistry.get("description"));
		ih.setForeground(BLACK);
		ih.setUnderlined(false);
		ih.setEnabled(false);
		ih.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		check = toolkit.createButton(sectionClient, "Submit license", SWT.PUSH);
		check.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 3, 1));
		
		// users
		
		secUsers = toolkit.createSection(form.getBody(), ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
		secUsers.setText("Users");
		sectionClient = toolkit.createComposite(secUsers);
		gd = new GridData();
		gd.horizontalSpan = 1;
		gd.verticalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		secUsers.setLayoutData(gd);
		clientLayout = new GridLayout();
		// Same single-column layout as licensing, with the description above the password button.
		clientLayout.numColumns = 1;
		sectionClient.setLayout(clientLayout);
		secUsers.setClient(sectionClient);
		ih = toolkit.createImageHyperlink(sectionClient, SWT.WRAP);
		ih.setImage(MainPlugin.getImageDescriptor("icons/users.gif").createImage());
		ih.setText("There is no restriction on user access to the LogFaces except the administration tasks. You can specify new admin password here, the changes will take affect next time it's used.");
		ih.setFont(fontRegistry.get("description"));
		ih.setForeground(BLACK);
		ih.setUnderlined(false);
		ih.setEnabled(false);
		ih.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		check = toolkit.createButton(sectionClient, "Set Administrator password", SWT.PUSH);
		check.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 3, 1));
	}

	public void setFocus() {
		
	}
	
	/**
	 * Listens on the "From selected domains" link; as a non-static inner class it can reach
	 * listDomains.
	 */
	class DomainSelector implements IHyperlinkListener {

		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Called when the domains link is clicked.
		 */
		public void linkActivated(HyperlinkEvent e) {
			
		}
		
	}
	
	/**
	 * Listens on the "From selected hosts" link, paired with listHosts.
	 */
	class HostSelector implements IHyperlinkListener {

		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Called when the hosts link is clicked.
		 */
		public void linkActivated(HyperlinkEvent e) {
		}
		
	}
	
	/**
	 * Listens on the "From selected loggers" link, paired with listLoggers.
	 */
	class LoggerSelector implements IHyperlinkListener {

		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Called when the loggers link is clicked.
		 */
		public void linkActivated(HyperlinkEvent e) {
		}
		
	}

}
