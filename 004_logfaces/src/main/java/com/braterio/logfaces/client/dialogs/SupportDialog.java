/*
 * Opens a top-level, modal, resizable dialog whose whole area is an embedded SWT browser loading
 * the URL given at construction. There is no button bar, the shell icon is disposed along with the
 * shell, and a cancel button id is swallowed without the default handling.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SupportDialog extends Dialog {

	/**
	 * URL passed to the browser when the dialog area is built.
	 */
	private String supportURL;

	/**
	 * Create.
	 * 
	 * @param url
	 */
	public SupportDialog(String url) {
		super((Shell) null);
		supportURL = url;
		setShellStyle( SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.MAX );
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea( parent );
		// FillLayout makes the single browser take the whole dialog area.
		composite.setLayout( new FillLayout() );

		Browser browser = new Browser( composite, SWT.NONE );
		browser.setUrl( supportURL );

		return composite;
	}

	/**
	 * No buttons.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// do nothing
	}

	protected void buttonPressed(int buttonId) {

		// A cancel id returns early; other ids fall through to Dialog's default handling.
		if( buttonId == IDialogConstants.CANCEL_ID ) {
			return;
		}
		super.buttonPressed( buttonId );
	}

	protected void configureShell(Shell shell) {
		// The icon image is disposed in the shell's dispose listener.
		final Image image = MainPlugin.getImageDescriptor( "icons/level_debug3.gif" ).createImage();
		shell.setImage( image );
		shell.addDisposeListener( new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		} );
		shell.setText( "logFaces Support" );
		super.configureShell( shell );
	}

}
