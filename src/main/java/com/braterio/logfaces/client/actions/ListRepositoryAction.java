/*
 * Shows a toolbar drop-down with a fixed set of three context views: repository, hosts and
 * components. The three actions are created once in the constructor and reused each time the menu
 * is rebuilt. A toolbar click builds a new menu and pops it up just below the item.
 */
package com.braterio.logfaces.client.actions;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.MainPlugin;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class ListRepositoryAction extends Action implements IMenuCreator {

    private Menu fMenu;
    /**
     * Created once and reused in every rebuilt menu, so the same action instances appear in each
     * menu.
     */
    private List<Action> actions = Lists.newArrayList();

    public ListRepositoryAction() {
        super();
        setText("Context");
        setToolTipText("Auxilary context views");

        setId(getClass().getName());
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/domain.gif"));
        setMenuCreator(this);

        actions.add(new ShowRepositoryAction());
        actions.add(new ShowHostsAction());
        actions.add(new ShowComponentsAction());
    }

    public Menu getMenu(Control parent) {
        if (fMenu != null)
            fMenu.dispose();
        // Any earlier menu is disposed above before this one replaces it, so only one menu is
        // alive at a time.
        fMenu = new Menu(parent);
        for (Action action : actions) {
            addActionToMenu(action);
        }
        return fMenu;
    }

    public Menu getMenu(Menu parent) {
        // No cascading variant is offered, so a menu parent gets null.
        return null;
    }

    public void dispose() {
        // noop
    }

    protected void addActionToMenu(Action action) {
        ActionContributionItem item = new ActionContributionItem(action);
        item.fill(fMenu, -1);
    }

    @Override
    public void runWithEvent(Event e) {
        Widget item = e.widget;
        // Assumes the event comes from a toolbar item; any other widget type causes a
        // ClassCastException.
        ToolItem ti = (ToolItem) item;
        Menu m = getMenu(ti.getParent());
        if (m != null) {
            Rectangle rect = ti.getBounds();
            Point point = ti.getParent().toDisplay(new Point(rect.x, rect.y));
            // Places the menu at the item's left edge, lowered by the toolbar's full height.
            m.setLocation(point.x, point.y + ti.getParent().getBounds().height);
            m.setVisible(true);
        } else {
            new ShowRepositoryAction().run();
        }
    }

}
