/*
 * Shows a dialog that either connects to a remote logFaces server as a client or runs a local
 * compact server, and records the choice in a shared ConnectionDetails object. createDialogArea
 * reads the saved server_mode preference and builds one of two panels. The radio buttons dispose
 * the current panel and build the other, and each panel builder sets serverMode and the details'
 * server flag, so the panel built last decides what okPressed validates. okPressed checks the
 * visible fields, writes them into ConnectionDetails and saves it; in client mode it also updates
 * the chosen workspace. configureShell loads the window icons named by the product, and close
 * frees them.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.net.ConnectionDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Callers read the result through getConnectionDetails; it is the same object passed to the
 * constructor, changed in place both by okPressed and, at once, by the checkbox listeners.
 */
public class ConnectionDialog extends Dialog
{
   public ConnectionDialog( Shell parentShell, ConnectionDetails connectionDetails )
   {
      super( parentShell );
      this.connectionDetails = connectionDetails;
      // Preferences are read here because the panels need them when JFace later builds the dialog
      // area during open.
      prefs = Application.getPrefs();
   }
   
   @Override
   protected void configureShell( Shell newShell )
   {
      super.configureShell( newShell );
      newShell.setText( "Connect to logFaces Server" );
      
      // set icon
      IProduct product = Platform.getProduct();
      
      if( product != null )
      {
         // windowImages holds comma-separated image paths inside the product's bundle; if the
         // property is absent, parseCSL returns null and no icons are set.
         String[] imageURLs = parseCSL( product.getProperty( "windowImages" ) );
         
         if( imageURLs != null && imageURLs.length > 0 )
         {
            images = new Image[imageURLs.length];
            
            for( int i = 0; i < imageURLs.length; i++ )
            {
               String url = imageURLs[i];
               ImageDescriptor descriptor;
               descriptor = AbstractUIPlugin.imageDescriptorFromPlugin( product.getDefiningBundle().getSymbolicName(), url );   
               // Passing true makes JFace return a default missing-image picture instead of null
               // when loading fails; each image is owned by this dialog until close disposes it.
               images[i] = descriptor.createImage( true );   
            }
            
            newShell.setImages( images );
         }
      }  
   }
   
   
   /**
    * Splits on commas and trims each piece, and StringTokenizer skips empty pieces, so " a.png,
    * b.png,,c.png" gives {"a.png", "b.png", "c.png"}. Null gives null and an empty string gives a
    * zero-length array.
    */
   public static String[] parseCSL( String csl )
   {
      if( csl == null )
         return null;
      
      StringTokenizer tokens = new StringTokenizer( csl, "," ); 
      ArrayList array = new ArrayList( 10 );
      while( tokens.hasMoreTokens() )
      {
         array.add( tokens.nextToken().trim() );
      }
      
      return (String[])array.toArray( new String[array.size()]);
   }
   
   
   @Override
   public boolean close()
   {
      // images stays null when there is no product or no windowImages property, so there is
      // nothing to free.
      if( images != null )
      {
         for( int i = 0; i < images.length; i++ )
            images[i].dispose();
      }
      
      return super.close();
   }
   

   protected Control createDialogArea( Composite parent )
   {
      // With no stored value the default is false, so the dialog opens in client mode.
      serverMode = prefs.getBoolean( "server_mode", false );
      
      composite = new Composite( parent, SWT.NONE );
      composite.setLayout( new GridLayout( 2, false ) );

      // radio button for client mode 
      final Button clientModeButton = new Button( composite, SWT.RADIO );
      clientModeButton.setSelection( !serverMode );
      clientModeButton.setText( "Client mode" );
      clientModeButton.setLayoutData( new GridData( GridData.BEGINNING, GridData.CENTER, false, false, 1, 10 ));
      clientModeButton.addSelectionListener( new SelectionAdapter() {
         public void widgetSelected( SelectionEvent e )
         {
            // SWT sends selection events to both the radio button being turned on and the one
            // being turned off, so only the button that is now selected rebuilds the panel.
            if( clientModeButton.getSelection() )
            {
               // Disposing the panel also disposes its child widgets, so the fields for that panel
               // point to disposed controls until it is built again.
               serverPanel.dispose();
               serverPanel = null;
               
               createClientPanel();

               // The new panel is added after the composite was laid out, so layout must run again
               // or the panel gets no size and stays hidden.
               composite.layout();
               composite.redraw();
            }
         }
      } );
      
      // radio button for server mode         
      final Button serverModeButton = new Button( composite, SWT.RADIO );
      serverModeButton.setSelection( serverMode );
      serverModeButton.setText( "Server mode" );
      serverModeButton.setLayoutData( new GridData( GridData.BEGINNING, GridData.CENTER, false, false, 1, 10 ));
      serverModeButton.addSelectionListener( new SelectionAdapter() {
         public void widgetSelected( SelectionEvent e )
         {
            if( serverModeButton.getSelection() )
            {
               clientPanel.dispose();
               clientPanel = null;
               
               createServerPanel();
               
               composite.layout();
               composite.redraw();
            }
         }
      } );
      
      if( serverMode )
         createServerPanel();
      else 
         createClientPanel();
      
      return composite;
   }
   
   
   /**
    * Builds a three-column grid: the workspace label with a combo spanning two columns, then the
    * host label, host combo and port field, then the auto-login checkbox.
    */
   private void createClientPanel()
   {
      getShell().setText( "Connect to remote logFaces server" );
      
      clientPanel = new Composite( composite, SWT.NONE );
      clientPanel.setLayout( new GridLayout( 3, false ) );
      clientPanel.setLayoutData( new GridData( GridData.FILL, GridData.FILL, false, false, 2, 1 ) );
      
      // choose workspace
      workspaceLabel = new Label( clientPanel, SWT.NONE );
      workspaceLabel.setText( "&Use workspace :" );
      workspaceLabel.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ));
      workspace = new CCombo( clientPanel, SWT.BORDER );
      workspace.setBackground( workspace.getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
      workspace.setEditable( false );
      workspace.select( 0 );
      workspace.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false, 2, 1 ) );
      workspace.addSelectionListener( new SelectionListener() 
      {
         public void widgetSelected( SelectionEvent e )
         {
            // Choosing a workspace replaces the host and port fields with the values stored in
            // that workspace.
            Workspace ws = workspaces.getWorkspace( workspace.getText() );
            serverHost.setText( ws.getServerHost() );
            serverPort.setText( Integer.toString( ws.getServerPort() ) );
         }
         public void widgetDefaultSelected( SelectionEvent e ) {}
      });
      
      Collection<String> names = workspaces.getNames();
      for( String name : names )
         workspace.add( name );
      
      // The workspace name comes from connectionDetails, and the host and port fields below are
      // also filled from connectionDetails, not from this workspace.
      workspace.setText( connectionDetails.getCurrentWorkspace() );

      
      hostLabel = new Label( clientPanel, SWT.NONE );
      hostLabel.setText( "&Server host|port :" );
      hostLabel.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ));
      serverHost = new CCombo( clientPanel, SWT.BORDER );
      serverHost.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false ) );
      serverPort = new Text( clientPanel, SWT.BORDER );
      serverPort.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false ) );
      
      autoLogin = new Button( clientPanel, SWT.CHECK );
      autoLogin.setText( "Use these settings automatically and don't ask me again" );
      autoLogin.setLayoutData( new GridData( GridData.BEGINNING, SWT.CENTER, true, true, 2, 10 ) );
      autoLogin.addSelectionListener( new SelectionAdapter() {
         public void widgetSelected( SelectionEvent e )
         {
            // This writes into connectionDetails as soon as the box is clicked, so the flag holds
            // even if the dialog is then cancelled.
            connectionDetails.setAutoLogin( autoLogin.getSelection() );
         }
      });
      
      // The last host is shown as text, and the remembered host names fill the drop-down list.
      serverHost.setText( connectionDetails.getLfsHost() );      
      for( String host : connectionDetails.getHostNames() )
         serverHost.add( host);
      
      serverPort.setText( Integer.toString( connectionDetails.getLfsPort() ) );
      // The checkbox starts from the lfs_auto_connect preference. SWT setSelection sends no event,
      // so connectionDetails only changes when the user clicks.
      autoLogin.setSelection( prefs.getBoolean( "lfs_auto_connect", false ) );
      
      // okPressed reads this flag to choose which fields to validate.
      serverMode = false;
      connectionDetails.setServerMode( false );
   }
   
   /**
    * Builds a two-column grid with a checkbox and a port field for TCP, the same for UDP, and the
    * auto-login checkbox.
    */
   private void createServerPanel()
   {
      getShell().setText( "Run as compact logFaces server" );

      serverPanel = new Composite( composite, SWT.NONE );
      serverPanel.setLayout( new GridLayout( 2, false ) );
      serverPanel.setLayoutData( new GridData( GridData.FILL, GridData.FILL, false, false, 2, 1 ) );
      
      // tcp
      tcpEnabled = new Button( serverPanel, SWT.CHECK );
      tcpEnabled.setText( "Enable TCP reception using port: " );
      tcpEnabled.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
      tcpEnabled.addSelectionListener( new SelectionAdapter() {
         public void widgetSelected( SelectionEvent e )
         {
            connectionDetails.setTcpEnabled( tcpEnabled.getSelection() );
            // A port field is editable only while its checkbox is ticked.
            tcpPort.setEnabled( tcpEnabled.getSelection() );
         }
      } );
      tcpPort = new Text( serverPanel, SWT.BORDER );
      tcpPort.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false ) );
      
      // udp
      udpEnabled = new Button( serverPanel, SWT.CHECK );
      udpEnabled.setText( "Enable UDP reception using port: " );
      udpEnabled.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
      udpEnabled.addSelectionListener( new SelectionAdapter() {
         public void widgetSelected( SelectionEvent e )
         {
            connectionDetails.setUdpEnabled( udpEnabled.getSelection() );
            udpPort.setEnabled( udpEnabled.getSelection() );
         }
      } );
      udpPort = new Text( serverPanel, SWT.BORDER );
      udpPort.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false ) );
      
      // auto-connect
      autoLogin = new Button( serverPanel, SWT.CHECK );
      autoLogin.setText( "Use these settings automatically and don't ask me again" );
      autoLogin.setLayoutData( new GridData( GridData.BEGINNING, SWT.CENTER, true, true, 2, 10 ) );
      autoLogin.addSelectionListener( new SelectionAdapter() {
         public void widgetSelected( SelectionEvent e )
         {
            connectionDetails.setAutoLogin( autoLogin.getSelection() );
         }
      });
      
      tcpEnabled.setSelection( prefs.getBoolean( "tcp_enabled", false ) );
      udpEnabled.setSelection( prefs.getBoolean( "udp_enabled", false ) );
      tcpPort.setText( Integer.toString( connectionDetails.getTcpPort() ) );
      // setSelection above fires no listener, so the port fields' enabled state must be copied
      // here by hand.
      tcpPort.setEnabled( tcpEnabled.getSelection() );
      udpPort.setText( Integer.toString( connectionDetails.getUdpPort() ) );
      udpPort.setEnabled( udpEnabled.getSelection() );      
      
      autoLogin.setSelection( prefs.getBoolean( "lfs_auto_connect", false ) );
      
      serverMode = true;
      connectionDetails.setServerMode( true );
   }
   
   protected void createButtonsForButtonBar( Composite parent )
   {
      createButton( parent, IDialogConstants.OK_ID, "&Connect", true );
      createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false );
   }
   
   @Override
   protected void okPressed()
   {
      if( !serverMode ) // client
      {
         // Validation runs before anything is written, so an early return leaves connectionDetails
         // and the workspace as they were and keeps the dialog open.
         if( serverHost.getText().length() == 0 )
         {
            MessageDialog.openError( getShell(), "Invalid host name", "Host name field must not be blank." );
            return;
         }
         
         if( !validatePortNumber( serverPort.getText() ) )
         {
            MessageDialog.openError( getShell(), "Invalid port number", "Port number field must be positive numeric value in range of 1-65000" );
            return;            
         }

         // Both fields passed validation, so parseInt cannot throw here.
         connectionDetails.setCurrentWorkspace( workspace.getText() );
         connectionDetails.setLfsHost( serverHost.getText() );
         connectionDetails.setLfsPort( Integer.parseInt( serverPort.getText() ) );
         connectionDetails.save();
         
         // The chosen workspace takes the new host and port and becomes the current workspace in
         // the shared holder.
         Workspace ws = workspaces.getWorkspace( workspace.getText() );
         ws.setServerHost( connectionDetails.getLfsHost() );
         ws.setServerPort( connectionDetails.getLfsPort() );
         workspaces.setCurrentWorkspace( ws );
      }
      else
      {
         // At least one way of receiving must be on, or the server would have no port to listen
         // on.
         if( !tcpEnabled.getSelection() && !udpEnabled.getSelection() )
         {
            MessageDialog.openError( getShell(), "Missing input", "Please specify at least one listening port." );
            return;            
         }
         
         // Only enabled ports are checked, so a disabled field with invalid text does not stop the
         // dialog.
         if( tcpEnabled.getSelection() && !validatePortNumber( tcpPort.getText() ) )
         {
            MessageDialog.openError( getShell(), "Invalid TCP port number", "Port number field must be positive numeric value in range of 1-65000" );
            return;            
         }
         
         if( udpEnabled.getSelection() && !validatePortNumber( udpPort.getText() ) )
         {
            MessageDialog.openError( getShell(), "Invalid UDP port number", "Port number field must be positive numeric value in range of 1-65000" );
            return;            
         }
         
         // a disabled port field may hold anything, so only valid numbers are stored
         connectionDetails.setTcpEnabled( tcpEnabled.getSelection() );
         // For example, TCP off with "abc" in its field saves TCP as disabled and leaves the
         // stored TCP port unchanged.
         if( validatePortNumber( tcpPort.getText() ) )
            connectionDetails.setTcpPort( Integer.parseInt( tcpPort.getText() ) );
         connectionDetails.setUdpEnabled( udpEnabled.getSelection() );
         if( validatePortNumber( udpPort.getText() ) )
            connectionDetails.setUdpPort( Integer.parseInt( udpPort.getText() ) );
         connectionDetails.save();
      }
      
      // The parent sets the OK return code and closes the dialog, which runs close and frees the
      // icons.
      super.okPressed();
   }
   

   public ConnectionDetails getConnectionDetails()
   {
      return connectionDetails;
   }
   
   /**
    * Accepts whole numbers from 1 through 65535 only. Empty, null or non-numeric text makes
    * parseInt throw, and that is caught and reported as false.
    */
   private boolean validatePortNumber( String text )
   {
      try
      {
         int num = Integer.parseInt( text );
         
         if( num <= 0 || num > 65535 )
            return false;
         else
            return true;
      }
      catch( Exception e )
      {
      }
      
      // Reached only when parseInt threw; the empty catch turns any parse failure into false.
      return false;
   }
   
   
   /**
    * The widget fields belong to whichever panel exists; after a mode switch the old panel's
    * fields point to disposed controls.
    */
   private Text serverPort;
   private Text udpPort;
   private Text tcpPort;
   private CCombo serverHost;
   private CCombo workspace;
   private Button tcpEnabled;
   private Button udpEnabled;
   private Button autoLogin;
   private Label hostLabel;
   private Label workspaceLabel;

   private Composite composite;
   /**
    * At most one of clientPanel and serverPanel is live; a switch disposes one and sets it to null
    * before the other is built.
    */
   private Composite clientPanel;
   private Composite serverPanel;
   
   /**
    * True while the server panel is shown; set by the panel builders, not by the radio buttons.
    */
   private boolean serverMode;
   /**
    * Shared instance from getInstance; it supplies the workspace names and lookups and is updated
    * on OK in client mode.
    */
   private WorkspaceHolder workspaces = WorkspaceHolder.getInstance();
   private ConnectionDetails connectionDetails;
   /**
    * Stays null when no icons were loaded; otherwise holds images created in configureShell.
    */
   private Image[] images;

   private IEclipsePreferences prefs;
}
