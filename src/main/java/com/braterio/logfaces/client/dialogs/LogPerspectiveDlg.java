/*
 * Edits a PerspectiveVO in a modal, resizable dialog covering its name, problem sound, tray
 * balloon, display time zone, wake-up sound and filter criteria. The sound, balloon and time zone
 * controls write straight into the shared vo from their selection listeners as the user clicks, so
 * those changes stay in the object even when the dialog is cancelled. The name and criteria are
 * copied back only in okPressed. Sound choices are stored as Sound ordinals, and a checkbox starts
 * checked when its stored value is above zero. getResult hands back the same vo instance the
 * constructor received.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.utils.Sound;
import com.braterio.logfaces.client.widgets.CriteriaComposite;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.TimeZone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogPerspectiveDlg extends Dialog
{
   /**
    * Perspective being edited, held by reference and mutated in place by the listeners and by
    * okPressed.
    */
   private PerspectiveVO vo;
   private Text perspNameText;
   private CriteriaComposite criteriaComposite;
   /**
    * Read once in createDialogArea, so setRenameAllowed must be called before open() to have any
    * effect.
    */
   private boolean renameAllowed = true;

   public LogPerspectiveDlg(Shell parent, PerspectiveVO vo)
   {
      super(parent);
      this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
      this.vo = vo;
   }

   public void setRenameAllowed(boolean allowed)
   {
      this.renameAllowed = allowed;
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      // The standard dialog area gets a 4-column grid: the name row is a label of 1 cell plus a
      // text of 3 cells, each option button takes 1 cell, and the separator and criteria span all
      // 4.
      Composite container = (Composite) super.createDialogArea(parent);

      final GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 4;
      container.setLayout(gridLayout);

      Label label = new Label(container, SWT.NONE);
      label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
      label.setText("Perspective name :");
      
      perspNameText = new Text(container, SWT.BORDER);
      perspNameText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
      perspNameText.setText(vo.getName());
      // A disabled field still shows the name, and okPressed reads it back, so the stored name
      // stays as it was.
      if (!renameAllowed) { perspNameText.setEnabled(false); }
      
      final Button nudgeButton = new Button(container, SWT.CHECK);
      nudgeButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
      nudgeButton.setText("Sound on problems");
      nudgeButton.setToolTipText("Will make a sound when events with WARN+ severity or thrown exceptions received");
      // For example, a stored nudge of 0 starts unchecked, and any positive ordinal starts
      // checked.
      nudgeButton.setSelection(vo.getNudge() > 0);
      nudgeButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Unchecking stores the none ordinal at once. Checking opens SoundDlg seeded with the
            // current value. Cancelling it clears the checkbox again, so the box never shows
            // checked while the stored value is unchanged.
            if (!nudgeButton.getSelection()) { vo.setNudge(Sound.none.ordinal()); }
            else
            {
               SoundDlg dlg = new SoundDlg(getShell(), vo.getNudge());
               if (dlg.open() == Dialog.OK) { vo.setNudge(dlg.getSound().ordinal()); }
               else { nudgeButton.setSelection(false); }
            }
         }
      });

      final Button baloonButton = new Button(container, SWT.CHECK);
      baloonButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
      baloonButton.setText("Balloon on problems");
      baloonButton.setToolTipText("Will display tray popup when events with WARN+ severity or thrown exceptions received");
      baloonButton.setSelection(vo.isBaloon());
      baloonButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // The balloon flag mirrors the checkbox on every toggle, with no confirmation step.
            vo.setBaloon(baloonButton.getSelection());
         }
      });
      
      // vo.getTimeZone() must be non-null here. A zone equal to the JVM default selects the first
      // radio, and any other zone selects the second.
      boolean defaultTimeZone = vo.getTimeZone().equals(TimeZone.getDefault());
      
      // Both radios share one composite, so SWT treats them as a group: selecting one deselects
      // the other, and both receive a selection event.
      final Button useMyTimezone = new Button(container, SWT.RADIO);
      useMyTimezone.setSelection(defaultTimeZone);
      useMyTimezone.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
      useMyTimezone.setText("Use my time zone");
      useMyTimezone.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Deselection events arrive here too, so the default zone is stored only when this
            // radio becomes selected.
            if (useMyTimezone.getSelection()) { vo.setTimeZone(TimeZone.getDefault()); }
         }
      });
      
      final Button otherTimezone = new Button(container, SWT.RADIO);
      otherTimezone.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
      otherTimezone.setSelection(!defaultTimeZone);
      // A non-default zone shows its ID in the label, for example "Use UTC time zone".
      if (defaultTimeZone) { otherTimezone.setText("Select other time zone"); }
      else { otherTimezone.setText("Use " + vo.getTimeZone().getID() + " time zone"); }
      
      otherTimezone.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Deselection means the user picked the first radio, whose listener has already stored
            // the default zone, so only the label needs resetting.
            if (!otherTimezone.getSelection()) { otherTimezone.setText("Select other time zone"); }
            else
            {
               //Open dialog to select time zone
               TimeZoneSelectionDialog dlg = new TimeZoneSelectionDialog(getShell());
               if (dlg.open() == Dialog.OK)
               {
                  TimeZone tz = dlg.getSelectedTimeZone();
                  vo.setTimeZone(tz);
                  otherTimezone.setText("Use " + tz.getID() + " time zone");
               }
               else
               {
                  // On cancel with the default zone still stored, the selection returns to the
                  // first radio. If a non-default zone was stored before, the second radio stays
                  // selected and keeps its earlier label.
                  if (vo.getTimeZone().equals(TimeZone.getDefault()))
                  {
                     otherTimezone.setSelection(false);
                     otherTimezone.setText("Select other time zone");
                     useMyTimezone.setSelection(true);
                  }
               }
            }
         }
      });   
      
      final Button wakeupButton = new Button(container, SWT.CHECK);
      wakeupButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
      wakeupButton.setText("Wake up sound");
      wakeupButton.setToolTipText("Quiet perspective can make a wake up sound to draw attention.\nWill sound when events arrive after at least 2 minutes of silence.\nDo not use with frequently updated perspectives.");
      wakeupButton.setSelection(vo.getWakeSound() > 0);
      wakeupButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Same flow as the problem-sound checkbox, but it works on the wake-up sound value.
            if (!wakeupButton.getSelection()) { vo.setWakeSound(Sound.none.ordinal()); }
            else
            {
               SoundDlg dlg = new SoundDlg(getShell(), vo.getWakeSound());
               if (dlg.open() == Dialog.OK) { vo.setWakeSound(dlg.getSound().ordinal()); }
               else { wakeupButton.setSelection(false); }
            }
         }
      });
      
      
      label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
      label.setText("Filters");
      label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 4, 5));

      // Criteria edits stay inside the composite until okPressed pulls them out with getCriteria.
      criteriaComposite = new CriteriaComposite(container, vo.getCriteria());
      criteriaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

      this.getShell().setMinimumSize(600, 400);

      return container;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent)
   {
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
            false);
   }

   @Override
   protected Point getInitialLocation(Point initialSize)
   {
      // Opens the dialog at the mouse pointer instead of the default position.
      return Display.getCurrent().getCursorLocation();
   }

   @Override
   protected void configureShell(Shell newShell)
   {
      super.configureShell(newShell);
      newShell.setText("Log perspective settings");
      newShell.setImage(ImageHolder.getInstance().getImage("icons/filter.gif"));
   }

   @Override
   protected void okPressed()
   {
      // Name and criteria are committed only on OK. Cancel discards them, while the values set by
      // the listeners stay in vo.
      vo.setName(perspNameText.getText());
      CriteriaFilter criteria = criteriaComposite.getCriteria();
      vo.setCriteria(criteria);
      super.okPressed();
   }

   public PerspectiveVO getResult()
   {
      // Returns the constructor's vo, which is modified whether or not OK was pressed.
      return vo;
   }
}
