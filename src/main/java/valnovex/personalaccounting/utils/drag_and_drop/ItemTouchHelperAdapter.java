package valnovex.personalaccounting.utils.drag_and_drop;

/**
 * An adapter whose rows can be reordered by dragging.
 */
public interface ItemTouchHelperAdapter {

    /**
     * The dragged row passed another one: move it in the data and the list.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * The row was dropped: keep the new order.
     */
    void onItemMoveFinished();
}
