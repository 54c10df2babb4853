/*
 * Lists a user's purchases in a RecyclerView, one row per UserPurchase, showing product
 * description, purchase date, sale price and owned period. The price text comes from the product,
 * except for KRW, where it is rebuilt from the micros amount plus 10% and prefixed with the won
 * sign. Row taps reach one OnItemClickListener through a static weak reference shared by every
 * instance. Positions equal list indexes because there is no header.
 */
package com.torvodor.android.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.UserPurchase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class MyPurchaseHistoryAdapter extends RecyclerView.Adapter<MyPurchaseHistoryAdapter.ViewHolder> {
    private static final String TAG = MyPurchaseHistoryAdapter.class.getSimpleName();

    Context mContext;
    private List<UserPurchase> mDataset;

    /**
     * Static and weak, so the last listener set serves all instances and is not kept alive by the
     * adapter.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mProductName;
        TextView mPurchaseDate;
        TextView mOwnedInfo;
        TextView mSalePrice;

        public ViewHolder(View view) {
            super(view);
            mProductName = (TextView) view.findViewById(R.id.textViewProductName);
            mPurchaseDate = (TextView) view.findViewById(R.id.textViewPurchaseDate);
            mOwnedInfo = (TextView) view.findViewById(R.id.textViewOwnedInfo);
            mSalePrice = (TextView) view.findViewById(R.id.textViewSalePrice);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = ViewHolder.super.getAdapterPosition();
                    if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null) {
                        mOnItemClickListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListenerRef = new WeakReference<>(listener);
    }

    public MyPurchaseHistoryAdapter(Context context) {
        this(context, new ArrayList<UserPurchase>());
    }

    /**
     * The caller's list is kept, not copied, so add, remove and clearAll change that same list.
     */
    public MyPurchaseHistoryAdapter(Context context, List<UserPurchase> items) {
        mContext = context;
        mDataset = items;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_purchase_history, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Written during bind only for the 030 SKU, so its value depends on which rows have already
     * been bound.
     */
    private long mUnitPrice;

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserPurchase item = getItem(position);

        String currencyCode = item.getProduct().getPriceCurrencyCode();
        // Converts micros to whole units, truncated toward zero; for example, 3,300,000,000 micros
        // gives 3300.
        long price = (long) (item.getProduct().getPriceAmountMicros() * 1e-6);

        if (item.getSku().equals("sku_google_premium_030")) {
            mUnitPrice = item.getProduct().getPriceAmountMicros();
        } else if (item.getSku().equals("sku_google_premium_090")) {
            long p = (long)(mUnitPrice * 3L * 1e-6);
        } else if (item.getSku().equals("sku_google_premium_365")) {
            long p = (long)(mUnitPrice * 12L * 1e-6);
        }

        holder.mProductName.setText(item.getProduct().getDescription());
        holder.mPurchaseDate.setText(DateUtil.prettyDate(item.getPurchaseDate()));
        // This is the default price text, which is overwritten below only for KRW.
        holder.mSalePrice.setText(item.getProduct().getPriceText());

        // For KRW the shown price is the base price plus 10%
        if (item.getSku().equals("sku_google_premium_030")) {
            if (currencyCode != null && currencyCode.equalsIgnoreCase("KRW")) {
                // Adds 10% and truncates, so 3300 becomes 3630, shown as ₩3,630. The %,d grouping
                // separator follows the default locale.
                price = (long) (price + (price * 0.1));
                String formattedPrice = String.format("%,d", price);
                holder.mSalePrice.setText("₩" + formattedPrice);
            }
        } else {
            if (currencyCode != null && currencyCode.equalsIgnoreCase("KRW")) {
                price = (long) (price + (price * 0.1));
                String formattedPrice = String.format("%,d", price);
                holder.mSalePrice.setText("₩" + formattedPrice);
            }
        }

        Long startTime = item.getProductStartDate();
        Long endTime = item.getProductExpireDate();

        // The Long timestamps are read as epoch milliseconds in the default time zone, and
        // LocalDate prints in year-month-day form.
        LocalDate startDate = (new DateTime(startTime)).toLocalDate();
        LocalDate endDate = (new DateTime(endTime)).toLocalDate();

        // The period is shown only when both timestamps are present; otherwise the text view is
        // left as it was.
        if (startTime != null && endTime != null) {
            holder.mOwnedInfo.setText(startDate + " ~ " + endDate);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The position is used directly as the list index.
     */
    public UserPurchase getItem(int position) {
        return mDataset.get(position);
    }

    public void add(int position, UserPurchase item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Copies items into the held list rather than keeping the passed list.
     */
    public void setDataset(List<UserPurchase> items) {
        mDataset.clear();
        mDataset.addAll(items);
        notifyDataSetChanged();
    }

    public void addDataset(List<UserPurchase> items) {
        mDataset.addAll(items);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    /**
     * Only row taps are reported; this adapter has no popup callback.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
