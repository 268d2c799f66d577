/*
 * Callbacks a drag-reorder grid uses to move, hide or remove adapter items by position.
 */
package cn.com.fennetec.smartplus.view;

public interface DragGridViewBaseAdapter {
    public void reorderItems(int oldPosition, int newPosition);

    public void setHideItem(int hidePosition);

    public void removeItem(int removePosition);

    int getItemHeight();

	int getCount();
}
