/*
 * Adapter that lays out header views, then data rows, then footer views, and hides the offsets
 * from subclasses, which see data positions from zero and supply holders, binding, count and view
 * types. Header and footer view types are large base constants plus the list index, so
 * onCreateViewHolder can map a type back to its view.
 */
package com.zenvetia.core.ui.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<View> headers = new ArrayList<>();
    private ArrayList<View> footers = new ArrayList<>();

    public abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType);

    public abstract void bindDataViewHolder(VH holder, int position);

    public abstract int getDataCount();

    public int getDataViewType(int position) {
        return 0;
    }

    public int getFooterCount() {
        return footers.size();
    }

    public int getHeaderCount() {
        return headers.size();
    }


    @Override
    public final int getItemCount() {
        return getHeaderCount() + getFooterCount() + getDataCount();
    }

    @Override
    public final int getItemViewType(int position) {
        // Example with 2 headers, 5 data items and 1 footer: positions 0 and 1 give 2147483632 and
        // 2147483633, positions 2 to 6 give the subclass types for data 0 to 4, and position 7
        // gives 7 + 2147483616 - 2 - 5 = 2147483616, footer index 0.
        if (position < getHeaderCount())
            return position + 2147483632;
        else if (position >= getHeaderCount() + getDataCount())
            return position + 2147483616 - getHeaderCount() - getDataCount();
        else {
            final int dataViewType = getDataViewType(position - getHeaderCount());
            // Subclass types must stay below the footer range, or onCreateViewHolder would read
            // them as footers.
            if (dataViewType > 2147483616)
                throw new RuntimeException("viewtype值不可以大于2147483616");
            return dataViewType;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer holders are not bound; their views are used as they are.
        if (position < getHeaderCount())
            return;
        if (position >= getDataCount() + getHeaderCount())
            return;

        // The cast is unchecked, so createDataViewHolder must return a VH.
        bindDataViewHolder((VH) holder, position - getHeaderCount());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= 2147483632) {
            // header
            View view = headers.get(viewType - 2147483632);
            return new HeaderFooterViewHolder(view);
        } else if (viewType >= 2147483616) {
            // footer
            View view = footers.get(viewType - 2147483616);
            return new HeaderFooterViewHolder(view);
        } else {
            return createDataViewHolder(parent, viewType);
        }
    }

    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {

        HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
