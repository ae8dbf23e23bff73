// Stand-in for android.support.v7.widget.RecyclerView (support library): a vertical platform
// ListView that shows one row per adapter item through ViewHolders.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends ListView {

    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The adapter given to setAdapter; the list has no header or footer views, so it is never
     * wrapped.
     */
    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    /**
     * Rows of a ListView are laid out one by one anyway; nothing to do.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        /** The list this manager is set on, null when none. */
        RecyclerView recyclerView;
    }

    /**
     * Items as rows: the list asks for a row view, the adapter creates a ViewHolder for it (or
     * reuses the one of a recycled row) and binds it to the item. notifyDataSetChanged() makes the
     * list draw the rows again. It is the list's own BaseAdapter, so getAdapter() returns it.
     */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        /**
         * The holder of each row view made so far; the list reuses its row views, so this stays
         * as small as the screen.
         */
        private final Map<View, VH> holders = new HashMap<View, VH>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            VH holder = (convertView != null) ? holders.get(convertView) : null;
            if (holder == null) {
                holder = onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
