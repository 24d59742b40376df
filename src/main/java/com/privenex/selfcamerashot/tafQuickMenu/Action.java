package com.privenex.selfcamerashot.tafQuickMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a quick menu: a group (with sub-actions, one of them selected) or a leaf carrying a value.
 */
public class Action {
    public static String TAG = Action.class.getSimpleName();

    protected int mId;
    protected Object mValue;
    protected String mTitle;
    protected int mIconRes;
    protected Action mParent;
    protected Action mSelected;
    protected List<Action> mSubActions = new ArrayList<Action>();

    public Action(int id, Object value, String title, int iconRes) {
        mId = id;
        mValue = value;
        mTitle = title;
        mIconRes = iconRes;
    }

    public int getId() {
        return mId;
    }

    public Object getValue() {
        return mValue;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconRes() {
        return mIconRes;
    }

    public Action getParent() {
        return mParent;
    }

    public List<Action> getSubActions() {
        return mSubActions;
    }

    public boolean hasSubActions() {
        return !mSubActions.isEmpty();
    }

    /** Adds a sub-action and makes this its parent; returns the sub-action. */
    public Action addSubAction(Action action) {
        action.mParent = this;
        mSubActions.add(action);
        return action;
    }

    public Action getSelected() {
        return mSelected;
    }

    public void setSelected(Action action) {
        mSelected = action;
    }

    /** Selects the sub-action whose value equals the given one (none if no match). */
    public void selectByValue(Object value) {
        mSelected = null;
        for (Action a : mSubActions) {
            if (a.mValue != null && a.mValue.equals(value)) {
                mSelected = a;
            }
        }
    }
}
