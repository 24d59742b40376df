/*
 * Builds a two-level quick menu, shows it, and clicks through the displayed views. The check is
 * the order and arguments of the ActionListener callbacks, plus the title a group shows after a
 * value is chosen. A group click opens its sub-actions, and choosing a sub-action selects its
 * value and closes the group. A leaf click produces only a click.
 */
package com.privenex.selfcamerashot.tafQuickMenu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuManagerTest {

    @Test
    public void clicksReachListenerWithIdAndValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        MenuManager menu = new MenuManager(activity);
        // The root is not displayed itself; its two children are the two top-level views.
        Action root = new Action(0, null, null, 0);
        Action group = root.addSubAction(new Action(1, null, "Flash", 0));
        group.addSubAction(new Action(100, "off", "off", 0));
        group.addSubAction(new Action(101, "on", "on", 0));
        root.addSubAction(new Action(7, null, "About", 0));
        menu.setRoot(root);
        menu.setActionListener(new MenuManager.ActionListener() {
            // Returns true only for id 7. The expected call list shows "open 1" after the group's
            // click returned false, and nothing after the About click.
            public boolean onActionClick(Action a, View v) { calls.add("click " + a.getId()); return a.getId() == 7; }
            public boolean onActionOpened(Action a, MenuManager.ActionInfo i) { calls.add("open " + a.getId()); return true; }
            public boolean onActionClosed(Action a, MenuManager.ActionInfo i) { calls.add("close " + a.getId()); return true; }
            public boolean onActionSelected(Action g, Action a) { calls.add("select " + g.getId() + " " + a.getValue()); return true; }
            public void onActionViewCreated(Action a, View v) { }
        });
        menu.showAtPos(new Point(10, 20));

        List<View> views = menu.getDisplayedViews();
        assertEquals(2, views.size());
        // Clicking the group expands the list to four views: the group, its two sub-actions and
        // About.
        views.get(0).performClick();
        views = menu.getDisplayedViews();
        assertEquals(4, views.size());
        // Index 2 of the expanded list is the "on" entry (id 101). Choosing it collapses the list
        // back to two views.
        views.get(2).performClick();
        assertEquals(2, menu.getDisplayedViews().size());
        // The held view list is the expanded one, and entry 0 is still the group's view, now
        // titled with its name and the chosen value.
        assertEquals("Flash: on", title(views.get(0)));
        // Index 3 of the expanded list is About (id 7), which is still clickable after the
        // collapse.
        views.get(3).performClick();
        assertEquals(Arrays.asList("click 1", "open 1", "click 101", "select 1 on", "close 1", "click 7"), calls);
    }

    /**
     * An entry's title is the text of its last child view.
     */
    static String title(View entry) {
        ViewGroup g = (ViewGroup) entry;
        return ((TextView) g.getChildAt(g.getChildCount() - 1)).getText().toString();
    }
}
