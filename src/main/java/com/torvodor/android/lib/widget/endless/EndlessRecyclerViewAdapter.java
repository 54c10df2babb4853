package com.torvodor.android.lib.widget.endless;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a list adapter and, while appending is on, adds a pending row (a loading view) after its
 * items. Showing that row asks the RequestToLoadMoreListener for the next page, once, until the
 * caller reports with onDataReady whether more pages may follow.
 */
public class EndlessRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Reserved for the pending row; the wrapped adapter must not use this view type.
     */
    private static final int TYPE_PENDING = Integer.MIN_VALUE;

    public interface RequestToLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final Context mContext;
    private final RecyclerView.Adapter mWrapped;
    private final RequestToLoadMoreListener mRequestToLoadMoreListener;
    private final int mPendingViewResId;
    private boolean mKeepOnAppending;
    /**
     * True from a load request until onDataReady or restartAppending, so the pending row asks only
     * once per page.
     */
    private boolean mDataPending;
    private int mPendingViewVisibility = View.VISIBLE;
    private View mPendingView;

    public EndlessRecyclerViewAdapter(Context context, RecyclerView.Adapter wrapped,
                                      RequestToLoadMoreListener requestToLoadMoreListener,
                                      @LayoutRes int pendingViewResId, boolean keepOnAppending) {
        mContext = context;
        mWrapped = wrapped;
        mRequestToLoadMoreListener = requestToLoadMoreListener;
        mPendingViewResId = pendingViewResId;
        mKeepOnAppending = keepOnAppending;

        // Changes announced by the wrapped adapter are passed on to the RecyclerView.
        mWrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // RecyclerView moves one item at a time.
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    /**
     * Called when a requested page has been handled: keepOnAppending says whether the pending
     * row stays to ask for another page.
     */
    public void onDataReady(boolean keepOnAppending) {
        mDataPending = false;
        setKeepOnAppending(keepOnAppending);
    }

    /**
     * Shows the pending row again, so that the next page (the first one after a clear) is asked
     * for.
     */
    public void restartAppending() {
        mDataPending = false;
        setKeepOnAppending(true);
    }

    public void setPendingViewVisibility(int visibility) {
        mPendingViewVisibility = visibility;
        if (mPendingView != null) {
            mPendingView.setVisibility(visibility);
        }
    }

    private void setKeepOnAppending(boolean keepOnAppending) {
        mKeepOnAppending = keepOnAppending;
        // The pending row appears or disappears, which changes the item count; a full refresh
        // covers both cases.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 20 wrapped items while appending gives 21, and position 20 is the pending
        // row.
        return mWrapped.getItemCount() + (mKeepOnAppending ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The pending row is always the one right after the wrapped items; this position exists
        // only while appending.
        if (position == mWrapped.getItemCount()) {
            return TYPE_PENDING;
        }
        return mWrapped.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_PENDING) {
            View view = LayoutInflater.from(mContext).inflate(mPendingViewResId, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_PENDING) {
            // Kept so that setPendingViewVisibility can change a row that is already shown.
            mPendingView = holder.itemView;
            mPendingView.setVisibility(mPendingViewVisibility);
            // Binding the pending row again, after scrolling back or a refresh, asks for nothing
            // more until the caller reports.
            if (!mDataPending) {
                mDataPending = true;
                mRequestToLoadMoreListener.onLoadMoreRequested();
            }
        } else {
            mWrapped.onBindViewHolder(holder, position);
        }
    }
}
