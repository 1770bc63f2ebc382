/*
 * A subclass supplies onCreateViewHolder and the Cursor overload of onBindViewHolder. This class
 * moves the one shared cursor to each position before calling that bind, and gives the item count
 * and item ids from the cursor. The cursor is fixed at construction, and the context argument is
 * not kept.
 */
package com.obretec.transportapp_tarbiyah.libs;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

// RecyclerView adapter over a Cursor: each position binds the cursor row at that position.
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final Cursor cursor;
    /**
     * Index of the "_id" column; -1 when the cursor is null or has no such column.
     */
    private final int idColumn;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        idColumn = cursor == null ? -1 : cursor.getColumnIndex("_id");
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A position at or beyond the row count throws instead of binding stale data.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("Cannot move cursor to position " + position);
        }
        onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        // A null cursor shows an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // This also moves the shared cursor. With no "_id" column, position 3 gets id 3.
        if (idColumn != -1 && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return position;
    }
}
