// Stand-in for android.support.v7.widget.LinearLayoutManager (support library): scrolls and reads
// the rows of the ListView-based RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Makes the row at position the first one shown; does nothing before the manager is set on a
     * list.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    /**
     * The adapter position of the first row lying wholly inside the list's padded bounds, -1 when
     * no row does.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
