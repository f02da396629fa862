/*
 * Drives ItemTouchHelper for a list. While dragging is allowed, rows move up and down, and each
 * pass over another row goes to the adapter's onItemMove. When the row is released,
 * onItemMoveFinished runs once, if any move took place. Swiping is off.
 */
package valnovex.personalaccounting.utils.drag_and_drop;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical drag-and-drop of a list's rows (by long press or by OnStartDragListener), only while
 * dragging is allowed. Rows are not swiped away.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    private boolean mAllowDragging;
    /**
     * Set when any onMove of the current drag succeeded; cleared in clearView, so a drag that
     * moves nothing does not call onItemMoveFinished.
     */
    private boolean mMoved;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, boolean allowDragging) {
        mAdapter = adapter;
        mAllowDragging = allowDragging;
    }

    public void setAllowDragging(boolean allowDragging) {
        mAllowDragging = allowDragging;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mAllowDragging;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Zero drag flags keep rows in place even when a drag is started through
        // OnStartDragListener; swipe flags are always zero.
        int dragFlags = mAllowDragging ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        boolean moved = mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // OR keeps the flag once set, so a later refused move in the same drag does not clear it.
        mMoved |= moved;
        return moved;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView runs when the dropped row's interaction ends; for example, dragging row 2 to 4
        // calls onItemMove(2,3) and onItemMove(3,4), then, if either was accepted, a single
        // onItemMoveFinished.
        if (mMoved) {
            mMoved = false;
            mAdapter.onItemMoveFinished();
        }
    }
}
