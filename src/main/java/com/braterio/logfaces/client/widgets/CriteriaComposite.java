/*
 * Edits a CriteriaFilter in a scrollable SWT panel: a button bar sits above one RuleComposite per
 * rule, and its buttons add an OR rule set, copy or paste the criteria as XML through the system
 * clipboard, clear all rules, toggle SQL escaping or load a tag's criteria from a popup menu. The
 * composites list follows the filter's rules in the order they were added. The populate method
 * builds a composite for each rule, and getCriteria writes each composite's edits back into its
 * rule through apply. Any change to the rules has to update both the widgets and the filter, which
 * is why clear, removeRule and setCriteria dispose composites and also empty or replace the
 * filter.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.net.ConnectionProfile;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.Rule;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.XMLMemento;
import org.jfree.util.Log;

public class CriteriaComposite extends ScrolledComposite
{
   private Composite content;
   /**
    * Null when built with the parent-only constructor; populate then adds nothing and the Clear
    * button starts disabled.
    */
   private CriteriaFilter criteria;
   private Button clearButton;
   private Button copyButton;
   private Button pasteButton;
   private Button tagsButton;
   private MenuManager tagsMenuMgr;
   /**
    * Mirrors the Escape SQL checkbox and is read by callers through isEscape.
    */
   private boolean escape;
   /**
    * Only the QueryVO constructor can make this true, and it copies the connection profile's
    * escape setting.
    */
   private boolean escapeVisible;
   /**
    * Index 0 is the composite flagged as first; addRule appends and removeRule promotes the new
    * head.
    */
   private List<RuleComposite> composites = new ArrayList<RuleComposite>();

   public CriteriaComposite(Composite parent)
   {
      super(parent, SWT.V_SCROLL | SWT.H_SCROLL);
      this.criteria = null;
      this.escape = false;
      this.escapeVisible = false;
      create();
   }

   public CriteriaComposite(Composite parent, CriteriaFilter criteria)
   {
      super(parent, SWT.V_SCROLL | SWT.H_SCROLL);
      this.criteria = criteria;
      this.escape = false;
      this.escapeVisible = false;
      create();
   }

   /**
    * The escape state comes from the query itself, while the checkbox is only shown if the current
    * connection profile has database escaping turned on.
    */
   public CriteriaComposite(Composite parent, QueryVO query)
   {
      super(parent, SWT.V_SCROLL | SWT.H_SCROLL);
      this.criteria = query.getCriteria();
      this.escape = query.isEscapeSql();
      this.escapeVisible = ConnectionProfile.getInstance().isDbEscapeSql();
      create();
   }

   /**
    * Runs after the constructors set criteria and the escape flags, because the Clear button, the
    * checkbox and populate all read them. Populate must come after the buttons exist since it
    * enables them, and setContent comes last so the scroller wraps the filled content.
    */
   private void create()
   {
      ImageHolder images = ImageHolder.getInstance();
      this.setLayout(new FillLayout());

      this.content = new Composite(this, SWT.NONE);
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      gridLayout.horizontalSpacing = 5;
      gridLayout.verticalSpacing = 0;
      this.content.setLayout(gridLayout);
      content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

      gridLayout = new GridLayout();
      // Six columns give one grid cell to each button in the bar.
      gridLayout.numColumns = 6;
      Composite bbar = new Composite(content, SWT.NONE);
      bbar.setLayout(gridLayout);
      bbar.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
      Button addRuleSet = new Button(bbar, SWT.NONE);
      addRuleSet.setText("Add OR set");
      addRuleSet.setImage(images.getButtonImage("icons/add.gif"));
      addRuleSet.setToolTipText("Create OR rule set");
      addRuleSet.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
      addRuleSet.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            // The new rule gets one empty condition before its composite is built, so the prompt
            // has something to edit.
            Rule rule = criteria.addRule();
            rule.newCondition();
            RuleComposite rc = addRule(rule);
            rc.prompt();

            clearButton.setEnabled(true);
            copyButton.setEnabled(true);
         }
      });

      copyButton = new Button(bbar, SWT.NONE);
      copyButton.setText("Copy");
      copyButton.setImage(images.getButtonImage("/icons/copy.gif"));
      copyButton.setToolTipText("Copy this criteria to clipboard");
      copyButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
      copyButton.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            copy();
         }
      });

      pasteButton = new Button(bbar, SWT.NONE);
      pasteButton.setText("Paste");
      pasteButton.setImage(images.getButtonImage("/icons/copy2.gif"));
      pasteButton.setToolTipText("Paste criteria from clipboard");
      pasteButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
      pasteButton.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            paste();
         }
      });

      clearButton = new Button(bbar, SWT.NONE);
      clearButton.setText("Clear");
      // Starts enabled only when the initial filter already holds at least one rule.
      clearButton.setEnabled(criteria != null && criteria.getRules().size() > 0);
      clearButton.setImage(images.getButtonImage("icons/eclipse3_clear.gif"));
      clearButton.setToolTipText("Remove all criteria rules");
      clearButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
      clearButton.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            clear();
         }
      });

      final Button escapeButton = new Button(bbar, SWT.CHECK);
      escapeButton.setText("Escape SQL");
      escapeButton.setVisible(this.escapeVisible);
      escapeButton.setSelection(this.escape);
      escapeButton.setToolTipText("Force server to escape special characters\nin SQL statements when using LIKE clause");
      escapeButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
      escapeButton.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            escape = escapeButton.getSelection();
         }
      });

      tagsButton = new Button(bbar, SWT.NONE);
      tagsButton.setText("Use tag...");
      // Checked once at creation; tags added later do not re-enable it here.
      tagsButton.setEnabled(TagsModel.getInstance().size() > 0);
      tagsButton.setImage(images.getButtonImage("icons/tag.gif"));
      tagsButton.setToolTipText("Use criteria from one of the tags");
      // Grabbing the spare horizontal space pushes this button to the right end of the bar.
      tagsButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false, 1, 1));
      tagsButton.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            hookTagsMenu();
         }
      });

      populate();

      this.setContent(content);
      // Initial scroll minimum only; layout replaces it with a height derived from the rule
      // composites.
      this.setMinSize(500, 500);
      this.setExpandHorizontal(true);
      this.setExpandVertical(true);
   }

   public boolean isEscape()
   {
      return escape;
   }

   /**
    * Empties the existing filter object in place rather than replacing it, so any other holder of
    * that filter also sees no rules. The Copy and Paste buttons keep their state.
    */
   private void clear()
   {
      for (RuleComposite rc : this.composites)
         rc.dispose();
      if (this.criteria != null)
         this.criteria.clear();
      this.composites.clear();

      this.clearButton.setEnabled(false);
      getParent().layout(true);
      this.layout(true);
   }

   /**
    * Calls getCriteria first so edits still sitting in the rule widgets are applied before
    * serialising under a "query" root. Any exception is logged and leaves the clipboard untouched.
    */
   private void copy()
   {
      try
      {
         this.getCriteria();

         StringWriter writer = new StringWriter();
         XMLMemento memento = XMLMemento.createWriteRoot("query");
         Utils.serializeCriteria(memento, this.criteria);
         memento.save(writer);
         String copy = writer.toString();

         Clipboard cb = new Clipboard(Display.getDefault());
         try
         {
            cb.setContents(new Object[] { copy }, new Transfer[] { TextTransfer.getInstance() });
         }
         finally
         {
            // The clipboard holds native resources, so it is disposed even if setting the contents
            // fails.
            cb.dispose();
         }
      }
      catch (Exception e)
      {
         Log.error(e);
      }
   }

   /**
    * The text is parsed into a temporary filter before clear runs, so clipboard text that fails to
    * parse leaves the current rules and widgets as they were.
    */
   private void paste()
   {
      Clipboard cb = new Clipboard(Display.getDefault());
      Object object;
      try
      {
         object = cb.getContents(TextTransfer.getInstance());
      }
      finally
      {
         cb.dispose();
      }
      // getContents yields null when the clipboard has no text.
      if (object == null)
         return;

      try
      {
         StringReader reader = new StringReader(object.toString());
         XMLMemento memento = XMLMemento.createReadRoot(reader);
         CriteriaFilter temp = Utils.unserializeCriteria(memento);
         this.clear();
         this.criteria = temp;
         this.populate();
      }
      catch (Exception e)
      {
         // clipboard text that is not a serialized criteria is ignored
      }
   }

   /**
    * Adds composites without disposing existing ones, so callers must clear the list first. The
    * buttons are enabled even when the filter has zero rules.
    */
   private void populate()
   {
      if (this.criteria != null)
      {
         for (Rule rule : this.criteria.getRules())
            this.addRule(rule);

         this.clearButton.setEnabled(true);
         this.copyButton.setEnabled(true);
         this.pasteButton.setEnabled(true);
      }
   }

   /**
    * Each click disposes the previous menu manager and builds a fresh one. Because of
    * setRemoveAllWhenShown, the menu is refilled from the current tags every time it appears.
    */
   private void hookTagsMenu()
   {
      if (tagsMenuMgr != null)
         tagsMenuMgr.dispose();
      MenuManager menuMgr = new MenuManager("tagsPopup");
      tagsMenuMgr = menuMgr;
      menuMgr.setRemoveAllWhenShown(true);
      menuMgr.addMenuListener(new IMenuListener()
      {
         public void menuAboutToShow(IMenuManager manager)
         {
            for (TagVO tag : TagsModel.getInstance().getTags())
               manager.add(new TagAction(tag));
         }
      });

      // Places the menu below the button with an 8-pixel gap; a button at display y 100 that is 24
      // pixels high opens the menu at y 132.
      Point point = tagsButton.getParent().toDisplay(tagsButton.getLocation());
      point.y += tagsButton.getSize().y;
      point.y += 8;
      Menu menu = menuMgr.createContextMenu(tagsButton);
      menu.setLocation(point);
      menu.setVisible(true);
   }

   /**
    * One action per tag, and all of them share the same id.
    */
   class TagAction extends Action
   {
      TagVO tag;

      public TagAction(TagVO tag)
      {
         this.setText(tag.getName());
         this.setToolTipText("Use this tag criteria");
         this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/tag.gif"));
         this.setId(getClass().getName());

         this.tag = tag;
      }

      public void run()
      {
         // The tag's criteria are cloned so later edits do not change the tag's stored copy. A tag
         // without criteria does nothing.
         if (this.tag.getCriteria() != null)
            setCriteria(this.tag.getCriteria().clone());
      }
   }

   public RuleComposite addRule(Rule rule)
   {
      RuleComposite composite;
      composite = new RuleComposite(CriteriaComposite.this, rule);
      composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
      // True only while the list is empty, so only the first composite added after a clear is
      // flagged.
      composite.setFirst(this.composites.size() == 0);
      this.composites.add(composite);

      this.layout(true);
      // Layout runs first so the new composite has its size before the scroller moves it into
      // view.
      this.showControl(composite);
      return composite;
   }

   public void removeRule(RuleComposite composite)
   {
      // Removes the rule from the filter as well as the widget, keeping both in step.
      this.criteria.removeRule(composite.getRule());
      this.composites.remove(composite);
      composite.dispose();
      if (this.composites.size() != 0)
         this.composites.get(0).setFirst(true);
      this.clearButton.setEnabled(this.composites.size() > 0);
      getParent().layout(true);
      this.layout(true);
   }

   /**
    * The minimum width is fixed at 500, and the minimum height is the sum of the rule heights plus
    * 50; three rules of 40 pixels give a 500 by 170 minimum. Heights are read before content is
    * laid out again, so they come from the previous layout pass.
    */
   public void layout(boolean changed)
   {
      int h = 0;
      for (RuleComposite rc : this.composites)
         h += rc.getSize().y;
      this.setMinSize(500, h + 50);
      this.content.layout(true);

      super.layout(changed);
   }

   public Composite getContent()
   {
      return this.content;
   }

   /**
    * Each apply writes its composite's edits into its rule. The result is null if no filter was
    * ever supplied.
    */
   public CriteriaFilter getCriteria()
   {
      for (RuleComposite rc : this.composites)
         rc.apply();

      return this.criteria;
   }

   /**
    * A null filter is ignored. Unlike clear, the old filter is not emptied; it is simply replaced,
    * and populate re-enables the buttons.
    */
   public void setCriteria(CriteriaFilter criteria)
   {
      if (criteria == null)
         return;

      this.criteria = criteria;
      for (RuleComposite rc : this.composites)
         rc.dispose();
      this.composites.clear();
      populate();
   }
}
