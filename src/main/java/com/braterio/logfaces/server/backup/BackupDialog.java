/*
 * Provides the Swing window of the backup tool: it explains the operation and offers one start
 * button. The button starts out disabled with a "please wait" label, and BackupDialogLauncher
 * enables and relabels it after showing the dialog. Clicking it disables it again and runs a
 * BackupTask for this dialog on a new thread. Closing the window exits the process with 0.
 * chooseBackupFile asks for a target path and makes sure it ends in ".lfb".
 */
package com.braterio.logfaces.server.backup;

import com.jgoodies.forms.factories.Paddings;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * GUI for the backup utility.
 * 
 */
public class BackupDialog extends JDialog {

	/**
	 * Set only by the Backup constructor; the Dialog-owner constructor leaves it null.
	 */
	Backup backup;

	/**
	 * Ask for file name and return selected file as string.
	 */
	final String chooseBackupFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setDialogTitle("Specify backup file name");
		// Cancel or closing the chooser returns null, so no file is chosen.
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		String fileName = chooser.getSelectedFile().getPath();
		// The check is case-sensitive: "data" becomes "data.lfb", and "data.LFB" becomes
		// "data.LFB.lfb".
		if (!fileName.endsWith(".lfb")) {
			fileName += ".lfb";
		}
		return fileName;
	}

	public BackupDialog(Backup b) {
		// A null Frame owner makes this an unowned top-level dialog.
		super((Frame) null);
		backup = b;
		initComponents();
	}

	public BackupDialog(Dialog owner) {
		super(owner);
		initComponents();
	}

	private void onStartClicked(ActionEvent e) {
		// Disabled before the task thread starts, so further clicks cannot start a second backup.
		startButton.setEnabled(false);
		new Thread(new BackupTask(this)).start();
	}

	private void onWindowClosing(WindowEvent e) {
		// Closing the window ends the whole process with exit code 0, even while a backup thread
		// may be running.
		System.exit(0);
	}

	private void initComponents() {
		contentPanel = new JPanel();
		formPanel = new JPanel();
		infoPanel = new JPanel();
		iconLabel = new JLabel();
		messagePanel = new JPanel();
		messageLabel = new JLabel();
		startButton = new JButton();
		buttonBar = new JPanel();
		CellConstraints cc = new CellConstraints();

		// ======== this ========
		setTitle("logFaces database backup");
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onWindowClosing(e);
			}
		});
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		// ======== contentPanel ========
		{
			contentPanel.setBorder(Paddings.DIALOG);
			contentPanel.setLayout(new BorderLayout());

			// ======== formPanel ========
			{
				formPanel.setLayout(new FormLayout("default:grow", "fill:default:grow"));

				// ======== infoPanel ========
				{
					// Three columns (icon, related-component gap, growing message) and three rows;
					// only row 1 receives components.
					infoPanel.setLayout(new FormLayout("left:default, $lcgap, default:grow", "fill:default, top:10dlu, 20dlu"));

					// ---- iconLabel ----
					iconLabel.setIcon(new ImageIcon(getClass().getResource(
							"/com/braterio/logfaces/server/backup/lf-about.gif")));
					// The icon sits in column 1, row 1, aligned to the top.
					infoPanel.add(iconLabel, cc.xywh(1, 1, 1, 1, CellConstraints.DEFAULT, CellConstraints.TOP));

					// ======== messagePanel ========
					{
						// One column at least 150dlu wide that grows with the dialog; the rows are
						// message, paragraph gap and a 25dlu button row.
						messagePanel.setLayout(new FormLayout("150dlu:grow", "fill:default:grow, $pgap, 25dlu"));

						// ---- messageLabel ----
						messageLabel
								.setText("<html><body><p>This utility performs complete backup of data managed by logFaces server. Depending on the size of your database, this operation may take several minutes.</p> <p> <br> <strong>IMPORTANT:</strong> Please make sure that logFaces server is currently NOT running.</p></body></html>");
						messagePanel.add(messageLabel, cc.xy(1, 1));

						// ---- startButton ----
						startButton.setText("initializing, please wait...");
						// Stays disabled until the launcher has shown the dialog, so no click can
						// arrive during initialization.
						startButton.setEnabled(false);
						startButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								onStartClicked(e);
							}
						});
						// The button goes in row 3, centered horizontally and filling the row
						// height.
						messagePanel.add(startButton, cc.xywh(1, 3, 1, 1, CellConstraints.CENTER, CellConstraints.FILL));
					}
					// The message panel takes column 3 of the info panel, next to the icon.
					infoPanel.add(messagePanel, cc.xy(3, 1));
				}
				formPanel.add(infoPanel, cc.xy(1, 1));
			}
			contentPanel.add(formPanel, BorderLayout.CENTER);

			// ======== buttonBar ========
			{
				buttonBar.setBorder(Paddings.BUTTON_BAR_PAD);
				buttonBar.setLayout(new FormLayout("$glue, $button, $rgap, $button", ""));
			}
			contentPanel.add(buttonBar, BorderLayout.SOUTH);
		}
		contentPane.add(contentPanel, BorderLayout.CENTER);
		// Packing first sets the final size, so the positioning on the next line uses it.
		pack();
		setLocationRelativeTo(getOwner());
	}

	private JPanel contentPanel;
	private JPanel formPanel;
	private JPanel infoPanel;
	private JLabel iconLabel;
	private JPanel messagePanel;
	private JLabel messageLabel;
	/**
	 * Public so BackupDialogLauncher can enable it and change its label after showing the dialog.
	 */
	public JButton startButton;
	private JPanel buttonBar;
}
