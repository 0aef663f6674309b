/*
 * Creates, edits or removes a tag in the shared TagsModel. The view constructor builds a new tag
 * whose criteria match the message of the selected event, while the other constructor takes an
 * existing tag and a remove flag. On run, removal asks for confirmation, deletes the tag by name
 * and notifies listeners, while create and edit open a TagDialog on the held tag. Nothing happens
 * when there is no active workbench window.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.TagDialog;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class TagAction extends Action implements ActionFactory.IWorkbenchAction
{
	/**
	 * Tag the action works on: either freshly built here or the result of cloning the caller's
	 * tag.
	 */
	private TagVO tag;
	/**
	 * False for the view constructor, so run opens the dialog.
	 */
	private boolean remove;


	/**
	 * New tag and view.
	 * @param view Main table view.
	 */
	public TagAction(LogView view)
	{
		super("Create tag");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/tag.gif"));

		tag = new TagVO();
		tag.setName("tagName");
		// Display.getCurrent() is used, so this constructor runs on the UI thread.
		tag.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN));

		Table table = view.getTableViewer().getTable();
		// getSelectionIndex returns the first selected row, whose event seeds the tag's criteria.
		TableItem item = table.getItem(table.getSelectionIndex());
		LoggingEventVO event = (LoggingEventVO) item.getData();
		
		CriteriaFilter criteria = new JexlCriteria();
		// With no event attached to the row the criteria stay empty.
		if (event != null)
		{
			// One rule with one condition: the event message must contain the selected event's
			// message.
			criteria.addRule().addCondition(EventAttribute.message, Operation.contains, event.getMessage());
		}
		tag.setCriteria(criteria);
	}


	/**
	 * Edit/delete existing tag.
	 * @param tag Tag to work with.
	 * @param remove Whether to remove or edit.
	 */
	public TagAction(TagVO tag, boolean remove)
	{
		// Label follows the flag, e.g. a tag named errors gives "Remove tag 'errors'" or "Modify
		// tag 'errors'".
		super(String.format(remove ? "Remove tag '%s'" : "Modify tag '%s'", tag.getName()));
		this.remove = remove;
		// The action keeps tag.clone(), not the instance passed in; removal uses only its name.
		this.tag = tag.clone();
		setImageDescriptor(MainPlugin.getImageDescriptor(remove ? "icons/eclipse3_remove.gif" : "icons/tag.gif"));
	}


	@Override
	public void run()
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
		{
			return;
		}

		if (remove)
		{
			// Declining the confirmation leaves the model untouched.
			if (MessageDialog.openQuestion(window.getShell(), "Please confirm", String.format("Delete the '%s' tag ?", tag.getName())) == false)
			{
				return;
			}
			TagsModel model = TagsModel.getInstance();
			model.remove(tag.getName());
			// Listeners are notified only after the removal.
			model.fireContextChanged();
		}
		else
		{
			TagDialog dialog = new TagDialog(window.getShell(), tag);
			// The dialog's return value is not checked here; any saving is left to TagDialog.
			dialog.open();
		}
	}


	@Override
	public void dispose()
	{
	}
}
