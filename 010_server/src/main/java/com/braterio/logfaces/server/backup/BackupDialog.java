/*
 * Shows the Swing window from which a user starts a full database backup and watches its progress.
 * The start button stays disabled until Backup.main's init thread enables and relabels it.
 * Clicking it disables the button again and runs a Worker on a new thread. The Worker asks for a
 * target file and reads the record count from Backup. It then opens a modal progress monitor sized
 * to that count, registers itself as the CountListener and calls Backup.backup, whose export
 * reports progress through countUpdate. The button is re-enabled after success, failure or a
 * cancelled file choice.
 */
package com.braterio.logfaces.server.backup;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.FormSpec;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.braterio.logfaces.server.util.CountListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The Swing backup dialog.<br>
 */
public class BackupDialog extends JDialog {

    /**
     * Set only by the constructor that takes a Backup; Worker reads the record count from it and
     * runs the export through it.
     */
    Backup backuper;
    //------------------------------------------------------------
    //
    // Background backup worker
    //
    //------------------------------------------------------------
    class Worker implements Runnable, CountListener {

        /**
         * Created in run() before the export starts, so countUpdate, which writes to it, is only
         * reached once it exists.
         */
        ProgressMonitor monitor;

        public void run() {

            // Null means the chooser was dismissed; otherwise the path ends in .lfb.
            String fileName = selectFile();

            if (fileName == null) {

                // The click handler already disabled the button, so a cancelled choice must
                // re-enable it or the dialog could not start another backup.
                startBackup.setEnabled(true);
                return;
            }


            // Read before the export from the database manager's record counter, cast to int; it
            // sizes the progress monitor and appears in both messages.
            int nofRecords = backuper.getNofRecords();

            startBackup.setEnabled(false);

            monitor = ProgressUtil.createModalProgressMonitor(
                BackupDialog.this, nofRecords, false, 0);

            monitor.start("Backing up " + nofRecords + " from logFaces database");

            try {

                // Must come before backup() so the export reports each count through countUpdate
                // on this Worker.
                backuper.setCountListener(this);
                // Backup.backup shows its own error dialog and rethrows, so a failed export ends
                // in the catch below and no success message appears.
                backuper.backup(fileName);
                JOptionPane.showMessageDialog(null, "Successfully backed up " +
                        nofRecords + " records", "Backup is complete",
                        JOptionPane.INFORMATION_MESSAGE);

            } catch (Exception e) {

                ErrorDialog.showErrorDialog(e);
                // Returning from the catch still runs the finally block, which re-enables the
                // button and settles the monitor.
                return;

            } finally {

                startBackup.setEnabled(true);

                // If the reported count fell short of the total, the monitor is set to its total
                // so it ends full; for example total 500 with current 320 becomes 500.
                if (monitor.getCurrent() != monitor.getTotal()) {

                    monitor.setCurrent(null, monitor.getTotal());
                }
            }
        }

        public void countUpdate(int count) {

            // The count is the running number of records saved so far and becomes the monitor's
            // current value.
            monitor.setCurrent("Saved so far " + count + " records", count);
        }
    }

    private String selectFile() {

        JFileChooser chooser = new JFileChooser();

        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setDialogTitle("Specify backup file name");

        // A single-file chooser; anything but an approved selection returns null.
        int returnVal = chooser.showOpenDialog(null);

        if (returnVal != JFileChooser.APPROVE_OPTION) {

            return null;
        }

        String fileName = chooser.getSelectedFile().getPath();

        // The suffix check is case-sensitive: "nightly" becomes "nightly.lfb", "nightly.lfb"
        // stays, and "nightly.LFB" becomes "nightly.LFB.lfb".
        if (!fileName.endsWith(".lfb")) {

            fileName += ".lfb";
        }

        return fileName;
    }

    public BackupDialog(Backup backuper) {

        // No owner frame, so the dialog stands alone as the utility's top window.
        super((Frame) null);
        this.backuper = backuper;
        initComponents();
    }

    public BackupDialog(Dialog owner) {

        // Builds only the layout; backuper stays unset with this constructor.
        super(owner);
        initComponents();
    }

    private void startBackupActionPerformed(ActionEvent e) {

        // Disabled at once so a second click cannot start a parallel Worker while the first is
        // still choosing a file or exporting.
        startBackup.setEnabled(false);
        // The export runs off the event thread so the dialog and progress monitor can keep
        // repainting.
        new Thread(new Worker()).start();
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        panel1 = new JPanel();
        logo = new JLabel();
        panel2 = new JPanel();
        label1 = new JLabel();
        startBackup = new JButton();
        buttonBar = new JPanel();
        CellConstraints cc = new CellConstraints();

        //======== this ========
        setTitle("Database backup");
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(Borders.DIALOG_BORDER);
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                contentPanel.setLayout(new FormLayout(
                    "default:grow",
                    "fill:default:grow"));

                //======== panel1 ========
                {
                    panel1.setLayout(new FormLayout(
                        new ColumnSpec[]{
                            new ColumnSpec(ColumnSpec.LEFT, Sizes.DEFAULT, FormSpec.NO_GROW),
                            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                            new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, FormSpec.DEFAULT_GROW)
                        },
                        RowSpec.decodeSpecs("fill:default, top:10dlu, 20dlu")));

                    //---- logo ----
                    logo.setIcon(new ImageIcon(getClass().getResource("/com/braterio/logfaces/server/backup/lf-about.gif")));
                    panel1.add(logo, cc.xywh(1, 1, 1, 1, CellConstraints.DEFAULT, CellConstraints.TOP));

                    //======== panel2 ========
                    {
                        panel2.setLayout(new FormLayout(
                            ColumnSpec.decodeSpecs("150dlu:grow"),
                            new RowSpec[]{
                                new RowSpec(RowSpec.FILL, Sizes.DEFAULT, FormSpec.DEFAULT_GROW),
                                FormFactory.PARAGRAPH_GAP_ROWSPEC,
                                new RowSpec(Sizes.dluY(25))
                            }));

                        //---- label1 ----
                        label1.setText("<html><body><p>This utility performs complete backup of data managed by logFaces server. Depending on the size of your database, this operation may take several minutes.</p>\n<p>\n<br>\n<strong>IMPORTANT:</strong> Please make sure that logFaces server is currently NOT running.</p></body></html>");
                        panel2.add(label1, cc.xy(1, 1));

                        //---- startBackup ----
                        startBackup.setText("initializing, please wait...");
                        // Starts disabled with waiting text until init() succeeds in Backup.main,
                        // so a backup cannot begin before the database manager is prepared.
                        startBackup.setEnabled(false);
                        startBackup.addActionListener(new ActionListener() {

                            public void actionPerformed(ActionEvent e) {

                                startBackupActionPerformed(e);
                            }
                        });
                        panel2.add(startBackup, cc.xywh(1, 3, 1, 1, CellConstraints.CENTER, CellConstraints.FILL));
                    }
                    panel1.add(panel2, cc.xy(3, 1));
                }
                contentPanel.add(panel1, cc.xy(1, 1));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
                buttonBar.setLayout(new FormLayout(
                    new ColumnSpec[]{
                        FormFactory.GLUE_COLSPEC,
                        FormFactory.BUTTON_COLSPEC,
                        FormFactory.RELATED_GAP_COLSPEC,
                        FormFactory.BUTTON_COLSPEC
                    },
                    RowSpec.decodeSpecs("")));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        pack();
        // pack() has to run first so the size is known; with a null owner Swing centers the dialog
        // on the screen.
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JPanel panel1;
    private JLabel logo;
    private JPanel panel2;
    private JLabel label1;
    /**
     * Public so Backup.main can enable and relabel it from its init thread.
     */
    public JButton startBackup;
    private JPanel buttonBar;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
