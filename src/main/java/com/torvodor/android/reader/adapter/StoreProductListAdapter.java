/*
 * Shows store subscription products in a RecyclerView, one row per Product, with a day-count
 * label, description, price text and an ownership line. A row is labelled 30, 90 or 365 days from
 * its SKU, and the 30-day row's micro price is kept in mUnitPrice, which the 90 and 365 rows then
 * read, so their derived values depend on the 30-day row having been bound earlier. A product
 * counts as owned when its "purchaseState" attribute equals 0; the same rule drives both the row
 * text and findOwnedItem. Row taps go to one listener held weakly in a static field shared by all
 * instances.
 */
package com.torvodor.android.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvodor.android.lib.iab.google.SkuDetails;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Product;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * {@link RecyclerView.Adapter} 로 굴러가는 Product List 객체
 */
public class StoreProductListAdapter extends RecyclerView.Adapter<StoreProductListAdapter.ViewHolder> {

    private static final String TAG = StoreProductListAdapter.class.getSimpleName();

    Context mContext;
    private List<Product> mDataset;
    /**
     * Static, so the last listener set on any instance handles taps for every instance; it is
     * weak, so taps are dropped once the listener is collected.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;
    /**
     * Price of the 30-day product in micros; it stays 0 until a 30-day row has been bound by this
     * adapter.
     */
    private long mUnitPrice;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(listener);
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Provide a reference to the type of views that you are using
     * (custom viewholder)
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mLabel;
        TextView mProductName;
        TextView mSalePrice;
        TextView mOriginalPrice;
        TextView mDiscount;
        TextView mOwnedInfo;

        public ViewHolder(View view) {
            super(view);
            mLabel = (TextView) view.findViewById(R.id.textViewLabel);
            mProductName = (TextView) view.findViewById(R.id.textViewProductName);
            mSalePrice = (TextView) view.findViewById(R.id.textViewSalePrice);
            mOriginalPrice = (TextView) view.findViewById(R.id.textViewOriginalPrice);
            mDiscount = (TextView) view.findViewById(R.id.textViewDiscount);
            mOwnedInfo = (TextView) view.findViewById(R.id.textViewOwnedInfo);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = ViewHolder.super.getAdapterPosition();
                    OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
                    if (listener != null) {
                        listener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    public StoreProductListAdapter(Context context) {
        this(context, new ArrayList<Product>());
    }

    public StoreProductListAdapter(Context context, List<Product> dataset) {
        mContext = context;
        mDataset = dataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_store_product, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions map one-to-one onto the dataset because this adapter has no header or footer
        // rows.
        Product item = getItem(position);

        String currencyCode = item.getPriceCurrencyCode();
        String label = "";
        // Converts micros to whole units with truncation: 1,500,000 micros becomes 1.5 and is cast
        // to 1.
        long priceAmount = (long) (item.getPriceAmountMicros() * 1e-6);
        long originalPrice = 0;

        if (item.getSku().equals("sku_google_premium_030")) {
            label = "30";
            mUnitPrice = item.getPriceAmountMicros();
        } else if (item.getSku().equals("sku_google_premium_090")) {
            label = "90";
            // With a unit price of 4,990,000 micros, this gives 14,970,000 micros times 1e-6,
            // which is 14.97 truncated to 14.
            originalPrice = (long) (mUnitPrice * 3L * 1e-6);
        } else if (item.getSku().equals("sku_google_premium_365")) {
            label = "365";
            originalPrice = (long) (mUnitPrice * 12L * 1e-6);
        }

        // The label becomes the day count followed by the localized unit string, or the unit
        // string alone for any other SKU.
        label += mContext.getString(R.string.text_day_unit);

        holder.mLabel.setText(label);
        holder.mProductName.setText(item.getDescription());
        holder.mSalePrice.setText(item.getPriceText());

        if (item.getAttribute("purchaseState") != null) {
            // The attribute must hold an Integer; any other type fails the cast with
            // ClassCastException.
            int purchaseState = (Integer) item.getAttribute("purchaseState");
            // 0 means purchased
            if (purchaseState == 0) {
                Long productStartDate = (Long) item.getAttribute("productStartDate");
                Long productExpireDate = (Long) item.getAttribute("productExpireDate");

                // Joda reads a null instant as the current time, so these lines still run when a
                // date is missing; the null check below decides whether the dates are shown.
                LocalDate startLocalDate = new DateTime(productStartDate).toLocalDate();
                LocalDate expireLocalDate = new DateTime(productExpireDate).toLocalDate();

                holder.mOwnedInfo.setVisibility(View.VISIBLE);
                // Both dates must be present for the "(start ~ end)" range to be appended, which
                // prints each LocalDate in ISO yyyy-MM-dd form.
                if (productStartDate == null || productExpireDate == null) {
                    holder.mOwnedInfo.setText(mContext.getString(R.string.text_purchase_state_purchased));
                } else {
                    holder.mOwnedInfo.setText(new StringBuilder()
                                    .append(mContext.getString(R.string.text_purchase_state_purchased))
                                    .append(" (")
                                    .append(startLocalDate)
                                    .append(" ~ ")
                                    .append(expireLocalDate)
                                    .append(")")
                                    .toString()
                    );
                }
            }
        } else {
            // Only products with no purchaseState attribute hide the ownership line.
            holder.mOwnedInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public Product getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return mDataset.get(position);
    }

    /**
     * Unlike the bulk methods, this notifies only the single inserted row.
     */
    public void add(int position, Product item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(SkuDetails item) {
        // An item not in the list gives -1 here, and remove(-1) then throws
        // IndexOutOfBoundsException.
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Copies into the adapter's own list, which is the list passed to the constructor, and then
     * rebinds every row.
     */
    public void setDataset(List<Product> dataset) {
        mDataset.clear();
        mDataset.addAll(dataset);
        notifyDataSetChanged();
    }

    public void addDataset(List<Product> dataset) {
        mDataset.addAll(dataset);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear scan returning the first product whose SKU equals the argument, or null when none
     * does.
     */
    public Product getItem(String sku) {
        Product productFound = null;
        for (Product product : mDataset) {
            if (product.getSku().equals(sku)) {
                productFound = product;
                break;
            }
        }
        return productFound;
    }

    public Product findOwnedItem() {
        Product productFound = null;
        for (Product product : mDataset) {
            if (product.getAttribute("purchaseState") == null)
                continue;

            // Products without the attribute are skipped above; the first one whose state is 0 is
            // returned, so at most one owned product is reported.
            int purchaseState = (Integer) product.getAttribute("purchaseState");
            // 0 means purchased
            if (purchaseState == 0) {
                productFound = product;
                break;
            }
        }
        return productFound;
    }

}
