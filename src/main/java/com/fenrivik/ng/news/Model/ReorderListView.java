package com.fenrivik.ng.news.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenrivik.ng.news.database.DatabaseHelper;

import java.util.Collections;
import java.util.List;

/**
 * A list reordered by dragging: a long press picks a row up, moving over another row swaps the
 * two, and on release every element is saved with its index as its position.
 */
public abstract class ReorderListView<T> extends ListView {
    private List<T> mList;
    private DatabaseHelper mDatabaseHelper;
    private int mDragPosition = INVALID_POSITION;

    public ReorderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mDragPosition = position;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });
    }

    /**
     * The list must be the one the adapter shows.
     */
    public void setSiteList(List<T> list, DatabaseHelper databaseHelper) {
        mList = list;
        mDatabaseHelper = databaseHelper;
    }

    /**
     * Sets the element's position and stores it.
     */
    protected abstract void savePosition(T item, int position, DatabaseHelper databaseHelper);

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPosition == INVALID_POSITION)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION && position != mDragPosition) {
                    Collections.swap(mList, mDragPosition, position);
                    mDragPosition = position;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                for (int i = 0; i < mList.size(); i++)
                    savePosition(mList.get(i), i, mDatabaseHelper);
                break;
        }
        return true;
    }
}
