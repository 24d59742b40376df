package com.privenex.selfcamerashot.tafQuickMenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privenex.selfcamerashot.R;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quick menu of Actions shown over the activity content: a column of entries next to an anchor;
 * a group entry opens a row of its sub-actions beside it.
 */
public class MenuManager {
    public static String TAG = MenuManager.class.getSimpleName();

    public interface ActionListener {
        boolean onActionClick(Action menuAction, View menuView);
        boolean onActionOpened(Action menuAction, ActionInfo actionInfo);
        boolean onActionClosed(Action menuAction, ActionInfo actionInfo);
        boolean onActionSelected(Action menuGroupAction, Action menuAction);
        void onActionViewCreated(Action menuAction, View actionView);
    }

    /** The views of one entry. */
    public static class ActionInfo {
        public View view;
        public ImageView iconView;
        public TextView titleView;
        /** Row holding the sub-action entries of a group, null for a leaf. */
        public ViewGroup subPanel;
    }

    protected Activity mActivity;
    protected Handler mUiHandler;
    protected ActionListener mListener;
    protected Action mRoot;
    protected boolean mIsSetup;
    protected boolean mIsOpen;
    protected boolean mDirty = true;
    protected Point mPos;
    protected LinearLayout mMenuView;
    protected Action mOpenGroup;
    protected Map<Action, ActionInfo> mInfos = new HashMap<Action, ActionInfo>();

    public MenuManager(Activity activity) {
        mActivity = activity;
        mUiHandler = new Handler(Looper.getMainLooper());
        mRoot = new Action(0, null, null, 0);
    }

    /** Sets the action tree (any thread); views are (re)built on the UI thread. */
    protected void setRoot(Action root) {
        mRoot = root;
        mDirty = true;
        mIsSetup = true;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // An open menu shows the new entries at once.
                if (mIsOpen && mDirty) {
                    showAtPos();
                }
            }
        });
    }

    public void setActionListener(ActionListener listener) {
        mListener = listener;
    }

    public boolean isSetup() {
        return mIsSetup;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public boolean hasDisplayPos() {
        return mPos != null;
    }

    public void setPosForView(View anchor) {
        mPos = getMenuPosForView(this, anchor);
    }

    /**
     * Position relative to the activity content, independent of the menu's size: below the anchor
     * (y = the menu's top), or, for an anchor in the lower half, above it (y = minus the menu's bottom).
     */
    public static Point getMenuPosForView(MenuManager menu, View anchor) {
        ViewGroup host = menu.getHost();
        int[] a = new int[2];
        int[] h = new int[2];
        anchor.getLocationInWindow(a);
        host.getLocationInWindow(h);
        int top = a[1] - h[1];
        if (top > 0 && top + anchor.getHeight() / 2 > host.getHeight() / 2) {
            return new Point(a[0] - h[0], -top);
        }
        return new Point(a[0] - h[0], top + anchor.getHeight());
    }

    public void showAtPos(Point pos) {
        mPos = pos;
        showAtPos();
    }

    public void showAtPos() {
        View v = buildViews();
        ViewGroup host = getHost();
        Point pos = mPos != null ? mPos : new Point(0, 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | (pos.y < 0 ? Gravity.BOTTOM : Gravity.TOP));
        lp.leftMargin = pos.x;
        if (pos.y < 0) {
            lp.bottomMargin = host.getHeight() + pos.y;
        } else {
            lp.topMargin = pos.y;
        }
        if (v.getParent() == null) {
            host.addView(v, lp);
        } else {
            v.setLayoutParams(lp);
        }
        v.setVisibility(View.VISIBLE);
        mIsOpen = true;
    }

    public void close() {
        closeGroup();
        if (mMenuView != null) {
            mMenuView.setVisibility(View.GONE);
        }
        mIsOpen = false;
    }

    /** Closes the menu and detaches its views; the actions are kept, and it counts as not set up until the next setRoot. */
    public void release() {
        close();
        removeMenuView();
        mIsSetup = false;
    }

    /** The entry views on screen (top entries and the open group's sub-entries), null before the first build. */
    public List<View> getDisplayedViews() {
        if (mMenuView == null) {
            return null;
        }
        List<View> views = new ArrayList<View>();
        for (Action a : mRoot.getSubActions()) {
            ActionInfo info = mInfos.get(a);
            if (info == null) continue;
            views.add(info.view);
            if (a == mOpenGroup) {
                for (Action s : a.getSubActions()) {
                    views.add(mInfos.get(s).view);
                }
            }
        }
        return views;
    }

    protected ViewGroup getHost() {
        return (ViewGroup) mActivity.findViewById(android.R.id.content);
    }

    protected void removeMenuView() {
        if (mMenuView != null && mMenuView.getParent() != null) {
            ((ViewGroup) mMenuView.getParent()).removeView(mMenuView);
        }
    }

    /** Builds the menu views from the action tree when it changed; returns the menu view. */
    protected View buildViews() {
        if (mMenuView != null && !mDirty) {
            return mMenuView;
        }
        mDirty = false;
        removeMenuView();
        mInfos.clear();
        mOpenGroup = null;
        mMenuView = new LinearLayout(mActivity);
        mMenuView.setOrientation(LinearLayout.VERTICAL);
        for (Action a : mRoot.getSubActions()) {
            LinearLayout row = new LinearLayout(mActivity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            ActionInfo info = createEntry(a);
            row.addView(info.view);
            if (a.hasSubActions()) {
                info.subPanel = new LinearLayout(mActivity);
                info.subPanel.setVisibility(View.GONE);
                for (Action s : a.getSubActions()) {
                    info.subPanel.addView(createEntry(s).view);
                }
                row.addView(info.subPanel);
            }
            mMenuView.addView(row);
        }
        for (Action a : mRoot.getSubActions()) {
            updateEntry(a);
        }
        return mMenuView;
    }

    protected ActionInfo createEntry(final Action action) {
        final ActionInfo info = new ActionInfo();
        LinearLayout entry = new LinearLayout(mActivity);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (6 * mActivity.getResources().getDisplayMetrics().density);
        entry.setPadding(pad, pad, pad, pad);
        entry.setBackgroundResource(R.drawable.camera_btn_selector);
        if (action.getIconRes() != 0) {
            info.iconView = new ImageView(mActivity);
            info.iconView.setImageResource(action.getIconRes());
            entry.addView(info.iconView);
        }
        info.titleView = new TextView(mActivity);
        info.titleView.setTextColor(Color.WHITE);
        info.titleView.setPadding(pad, 0, pad, 0);
        info.titleView.setText(action.getTitle());
        entry.addView(info.titleView);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEntryClick(action, v);
            }
        });
        info.view = entry;
        mInfos.put(action, info);
        if (mListener != null) {
            mListener.onActionViewCreated(action, entry);
        }
        return info;
    }

    /** Shows a group's current value beside its title and marks the selected sub-entry. */
    protected void updateEntry(Action group) {
        ActionInfo info = mInfos.get(group);
        Action sel = group.getSelected();
        if (info == null || sel == null) {
            return;
        }
        info.titleView.setText(group.getTitle() + ": " + sel.getTitle());
        for (Action s : group.getSubActions()) {
            mInfos.get(s).view.setSelected(s == sel);
            mInfos.get(s).titleView.setTextColor(s == sel ? Color.YELLOW : Color.WHITE);
        }
    }

    /**
     * Click on an entry: the listener gets onActionClick first; if it does not handle it, a group
     * toggles its sub-actions and a sub-action is offered through onActionSelected and becomes
     * the group's selection once handled.
     */
    protected void onEntryClick(Action action, View view) {
        LogHelper.log(TAG, "onEntryClick " + action.getId());
        if (mListener != null && mListener.onActionClick(action, view)) {
            closeGroup();
            return;
        }
        if (action.hasSubActions()) {
            if (mOpenGroup == action) {
                closeGroup();
            } else {
                closeGroup();
                openGroup(action);
            }
            return;
        }
        Action parent = action.getParent();
        if (parent != null && parent != mRoot && mListener != null
                && mListener.onActionSelected(parent, action)) {
            parent.setSelected(action);
            updateEntry(parent);
            closeGroup();
        }
    }

    protected void openGroup(Action group) {
        ActionInfo info = mInfos.get(group);
        info.subPanel.setVisibility(View.VISIBLE);
        mOpenGroup = group;
        if (mListener != null) {
            mListener.onActionOpened(group, info);
        }
    }

    protected void closeGroup() {
        if (mOpenGroup == null) {
            return;
        }
        Action group = mOpenGroup;
        mOpenGroup = null;
        ActionInfo info = mInfos.get(group);
        info.subPanel.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.onActionClosed(group, info);
        }
    }
}
