/*
 * Lets the user pick one Sound from a list, preview it with the Play sound button, and confirm
 * with OK or the Enter key. The list holds every Sound constant except the first, so list index i
 * stands for Sound.values()[i + 1], and both the constructor and buttonPressed apply this one-step
 * shift. Every button, and Enter inside the list, goes through buttonPressed, which records the
 * highlighted sound before acting on the button id. Callers read getSound after the dialog closes.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.utils.Sound;
import com.braterio.logfaces.client.utils.Utils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * A sound selection dialog.
 *
 */
public class SoundDlg extends Dialog {

        /** The list of sounds. */
        private List list;

        /** The sound. */
        private Sound sound;

        /** The list index to select initially. */
        private int selected;

        /**
         * Constructs a new sound selection dialog.
         *
         * @param parentShell the shell
         * @param selected the selected sound
         */
        public SoundDlg(Shell parentShell, int selected) {

                super(parentShell);
                // Callers pass a Sound ordinal; the list lacks Sound.none, so ordinal n is list index n - 1.
                this.selected = Math.max(selected - 1, 0);
                // Gives close box, title bar and border only; with no RESIZE flag the size is
                // fixed, and APPLICATION_MODAL blocks the application's other windows until this
                // one closes.
                setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
        }

        /**
         * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
         */
        protected Control createDialogArea(Composite parent) {

                Composite container = (Composite) super.createDialogArea(parent);
                GridLayout gridLayout = new GridLayout();
                // Three columns, with the list spanning all three.
                gridLayout.numColumns = 3;
                container.setLayout(gridLayout);

                // SINGLE allows at most one highlighted row, so getSelectionIndex describes the
                // whole selection, and -1 means nothing is highlighted.
                list = new List(container, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
                list.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

                for (Sound s : Sound.values()) {
                        list.add(s.toString());
                }

                // The first sound is not offered for selection
                list.remove(0);
                // selected is already a list index. For example, ordinal 3 becomes index 2, which
                // shows Sound.values()[3]; ordinals 0 and 1 both land on index 0.
                list.select(selected);
                // Focus on the list lets the arrow keys and Enter work at once.
                list.setFocus();

                // Keeps sound in step as the user moves through the list. On any button press,
                // buttonPressed recomputes sound from the selection with the +1 shift, replacing
                // whatever value was set here.
                list.addSelectionListener(new SelectionListener() {
                        public void widgetDefaultSelected(SelectionEvent e) {
                                if (list.getSelectionIndex() > 0) {
                                        sound = Sound.values()[list.getSelectionIndex()];
                                }
                        }

                        public void widgetSelected(SelectionEvent e) {
                                if (list.getSelectionIndex() > 0) {
                                        sound = Sound.values()[list.getSelectionIndex()];
                                }
                        }
                });
                list.addKeyListener(new KeyListener() {
                        public void keyPressed(KeyEvent e) {
                                // Key code 13 is the main Return key and KEYPAD_CR is keypad
                                // Enter. Either one confirms through buttonPressed exactly like
                                // clicking OK, including its empty-selection check.
                                if (e.keyCode == 13 || e.keyCode == SWT.KEYPAD_CR) {
                                        buttonPressed(IDialogConstants.OK_ID);
                                }
                        }

                        public void keyReleased(KeyEvent e) {
                        }
                });

                return container;
        }

        /**
         * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
         */
        protected void createButtonsForButtonBar(Composite parent) {

                // OK is the default button. IGNORE_ID is reused as the id of the Play sound
                // button, which buttonPressed handles by playing instead of closing.
                createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
                createButton(parent, IDialogConstants.IGNORE_ID, "Play sound", false);
                createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }

        /**
         * @see org.eclipse.jface.dialogs.Dialog#getInitialLocation(org.eclipse.swt.graphics.Point)
         */
        protected Point getInitialLocation(Point initialSize) {

                // Puts the dialog's top-left corner at the mouse pointer instead of centring it on
                // the parent.
                return Display.getCurrent().getCursorLocation();
        }

        /**
         * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
         */
        protected void configureShell(Shell newShell) {

                super.configureShell(newShell);
                newShell.setText("Select sound");
                newShell.setImage(ImageHolder.getInstance().getImage("/icons/play.gif"));
        }

        /**
         * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
         */
        protected void buttonPressed(int buttonId) {

                // With no highlighted row, every button does nothing, Cancel included, and the
                // dialog stays open.
                if (list.getSelectionIndex() < 0) {
                        return;
                }

                // Adds one to undo the removed first entry, so list index 0 gives
                // Sound.values()[1]. Because sound is set before the switch, it also holds the
                // highlighted sound after Cancel; the dialog's return code, not getSound, tells
                // whether the user confirmed.
                sound = Sound.values()[list.getSelectionIndex() + 1];

                switch (buttonId) {
                case IDialogConstants.OK_ID:
                        super.okPressed();
                        break;
                case IDialogConstants.CANCEL_ID:
                        super.cancelPressed();
                        break;
                case IDialogConstants.IGNORE_ID:
                        // Plays by ordinal, which equals the list index plus one, and leaves the
                        // dialog open for more previews.
                        Utils.playSound(sound.ordinal());
                        break;
                default:
                        break;
                }
        }

        /**
         * Gets the sound.
         *
         * @return the sound
         */
        public Sound getSound() {

                // Null until a list selection event or a button press with a row highlighted sets
                // it.
                return sound;
        }
}
