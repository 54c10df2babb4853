/*
 * Feeds a RecyclerView with a list of Site rows, optionally framed by one header row (an image
 * pager or a search bar) and one footer row. getItemCount and getItemViewType add the header at
 * position 0 and the footer at the last position, and getItem subtracts the header offset to reach
 * the backing list. Item taps, search-button taps and subscription toggles all go to one listener
 * held weakly in a static field, so every adapter instance shares it. The header and footer
 * setters do not notify the RecyclerView; only the dataset methods call notifyDataSetChanged.
 */
package com.torvodor.android.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Banner;
import com.torvodor.android.reader.model.Site;
import com.torvodor.android.reader.view.HeaderPagerView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * {@link RecyclerView.Adapter} 로 굴러가는 Site List 객체
 */
public class SiteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "SiteListAdapter";

    /**
     * Static, so the last listener set through any instance receives clicks from all instances;
     * being weak, callbacks are silently skipped once the listener has been collected.
     */
    private static WeakReference<OnItemClickListener> mListenerRef;

    private HeaderPagerView.OnHeaderPageListener mHeaderPageListener;
    private List<Banner> mHeaderPages;
    private String mDefaultHeaderImageUrl;
    /**
     * Page index handed to HeaderPagerView on bind; it keeps its last non-negative value across
     * setPagerHeader calls.
     */
    private int mSelectedPosition = 0;

    private Context mContext;
    private List<Site> mDataset;

    private boolean mUseHeader;
    private boolean mUseFooter;
    /**
     * Holds TYPE_HEADER_PAGER or TYPE_HEADER_SEARCH; its default of 0 equals TYPE_HEADER_PAGER, so
     * setHeader(true) alone yields a pager header.
     */
    private int mHeaderType;
    private static final int TYPE_HEADER_PAGER = 0;
    private static final int TYPE_HEADER_SEARCH = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_ITEM = 3;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    public void setOnHeaderPageListener(HeaderPagerView.OnHeaderPageListener listener) {
        mHeaderPageListener = listener;
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
        public void onSearchButtonClick(View buttonSearch, int position);
        public void onSubscriptionButtonClick(View buttonSubscription, int position, boolean isSubscribed);
    }

    public static class SiteViewHolder extends RecyclerView.ViewHolder {
        ImageView mLogo;
        TextView mName;
        TextView mDesc;
        TextView mLanguage;
        ToggleButton mButtonSubscription;

        public SiteViewHolder(View view) {
            super(view);
            mLogo = (ImageView) view.findViewById(R.id.imageViewSiteLogo);
            mName = (TextView) view.findViewById(R.id.textViewName);
            mDesc = (TextView) view.findViewById(R.id.textViewDesc);
            mLanguage = (TextView) view.findViewById(R.id.textViewLanguage);
            mButtonSubscription = (ToggleButton) view.findViewById(R.id.buttonSubscription);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This is the adapter position, which counts the header row, so receivers must
                    // map it through getItem rather than index the dataset directly; it can be
                    // RecyclerView.NO_POSITION and is passed on unchecked.
                    int position = SiteViewHolder.super.getAdapterPosition();
                    if (mListenerRef != null && mListenerRef.get() != null) {
                        mListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }
    }

    public static class HeaderPagerViewHolder extends RecyclerView.ViewHolder {
        HeaderPagerView mHeaderPagerView;
        Button mButtonSearch;

        public HeaderPagerViewHolder(View view) {
            super(view);

            mHeaderPagerView = (HeaderPagerView) view.findViewById(R.id.headerPagerView);
            mButtonSearch = (Button) view.findViewById(R.id.imageButtonSearch);
            mButtonSearch.setVisibility(View.VISIBLE);
        }
    }

    public static class HeaderSearchViewHolder extends RecyclerView.ViewHolder {
        public HeaderSearchViewHolder(View view) {
            super(view);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View footerView) {
            super(footerView);
        }
    }

    public SiteListAdapter(Context context) {
        this(context, new ArrayList<Site>());
    }

    public SiteListAdapter(Context context, List<Site> dataset) {
        mContext = context;
        mDataset = dataset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Any view type other than the three header and footer constants falls through to the site
        // row layout.
        if (viewType == TYPE_HEADER_PAGER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_header_pager, parent, false);
            vh = new HeaderPagerViewHolder(v);
        } else if (viewType == TYPE_HEADER_SEARCH) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_header_search, parent, false);
            vh = new HeaderSearchViewHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_footer, parent, false);
            vh = new FooterViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_site, parent, false);
            vh = new SiteViewHolder(v);
        }
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding dispatches on the holder's class, so each branch must match the holder type
        // created for that view type.
        if (holder instanceof HeaderPagerViewHolder) {
            if (mHeaderPages != null && mHeaderPages.size() > 0) {
                ((HeaderPagerViewHolder) holder).mHeaderPagerView.setHeaderPages(mHeaderPages, mSelectedPosition);
            } else {
                ((HeaderPagerViewHolder) holder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
            }

            ((HeaderPagerViewHolder) holder).mHeaderPagerView.setOnHeaderPageListener(mHeaderPageListener);
            ((HeaderPagerViewHolder) holder).mButtonSearch.setOnClickListener(mSearchOnClickListener);

        } else if (holder instanceof HeaderSearchViewHolder) {
            // nothing to bind

        } else if (holder instanceof FooterViewHolder) {
            // nothing to bind

        } else if (holder instanceof SiteViewHolder) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            Site site = getItem(position);
            // getItem returns null for the footer position, an empty dataset or an index outside
            // the list, and then nothing is rebound.
            if (site != null) {
                String locale = site.getLanguage();
                // Any Chinese variant collapses to plain "zh", so "zh-TW" and "zh-CN" both build a
                // language-only Locale and show the same display name in the device's language.
                if (locale.startsWith("zh"))
                    locale = "zh";
                Locale l = new Locale(locale);
                String languageName = l.getDisplayLanguage();

                ((SiteViewHolder) holder).mName.setText(site.getName());

                // get appropriate site description.
                String description = site.getDescription().get(Locale.getDefault().getLanguage());
                // Falls back to the English entry when the description map has none for the device
                // language; if both are missing, null goes to createIndentedText.
                if (description == null)
                    description = site.getDescription().get(Locale.ENGLISH.getLanguage());

                ((SiteViewHolder) holder).mLanguage.setText(languageName);
                ((SiteViewHolder) holder).mLanguage.measure(0, 0);
                // measure(0, 0) asks for the label's natural size before layout, and that width
                // plus 12 is passed as the indent for the description text.
                int indentOffset = ((SiteViewHolder) holder).mLanguage.getMeasuredWidth() + 12;
                SpannableString spannedDesc = AndroidUtil.createIndentedText(description, indentOffset, 0);
                ((SiteViewHolder) holder).mDesc.setText(spannedDesc);

                // Only the "default" key of the thumbnail map is used; a missing map or key leaves
                // url null.
                String url = null;
                Map<String, String> thumbnails = site.getThumbnail();
                if (thumbnails != null) {
                    if (thumbnails.containsKey("default")) {
                        url = thumbnails.get("default");
                    }
                }

                // A blank or whitespace-only URL counts as missing and takes the placeholder
                // branch.
                if (url != null && !url.trim().equals("")) {
                    Picasso.with(mContext)
                            .load(url)
                            .error(R.drawable.ic_channel_logo_default)
                            .into(((SiteViewHolder) holder).mLogo);
                } else {
                    // Cancelling matters because the holder may be recycled with a Picasso load
                    // still pending, which would otherwise later replace the placeholder with the
                    // old row's logo.
                    Picasso.with(mContext).cancelRequest(((SiteViewHolder) holder).mLogo);
                    ((SiteViewHolder) holder).mLogo.setImageResource(R.drawable.ic_channel_logo_default);
                }

                // subscription button initialization.
                ((SiteViewHolder) holder).mButtonSubscription.setOnClickListener(mSubscriptionOnClickListener);
                ((SiteViewHolder) holder).mButtonSubscription.setId(position);

                // The button's view id was just set to the adapter position so
                // mSubscriptionOnClickListener can read it back, and the checked state is reset
                // from the model on each bind because holders are reused.
                if (site.isUserSubscribed()) {
                    ((SiteViewHolder) holder).mButtonSubscription.setChecked(true);
                } else {
                    ((SiteViewHolder) holder).mButtonSubscription.setChecked(false);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With header and footer on and 3 sites, getItemCount is 5: position 0 is the header, 4 is
        // the footer and 1 to 3 are items; the header check runs first, so with a single slot the
        // header wins.
        return (mUseHeader && (position == 0))
                ?
                ((mHeaderType == TYPE_HEADER_PAGER)
                ?
                TYPE_HEADER_PAGER
                :
                TYPE_HEADER_SEARCH)
                :
                ((mUseFooter && position == (getItemCount() - 1))
                        ?
                        TYPE_FOOTER
                        : TYPE_ITEM);
    }

    @Override
    public int getItemCount() {
        // Adds one slot for each of the header and the footer on top of the site count.
        int count = mDataset.size();
        if (mUseHeader) count++;
        if (mUseFooter) count++;
        return count;
    }

    /**
     * Number of sites only, excluding header and footer rows.
     */
    public int getBasicItemCount() {
        return mDataset.size();
    }

    /**
     * Changes the row count without notifying the RecyclerView, so the caller must trigger a
     * refresh.
     */
    public void setHeader(boolean useHeader) {
        mUseHeader = useHeader;
    }

    public void setPagerHeader(final String imageUrl) {
        mUseHeader = true;
        mHeaderType = TYPE_HEADER_PAGER;

        mDefaultHeaderImageUrl = imageUrl;

        // Clearing the pages makes onBindViewHolder fall back to setHeaderImage; this clears the
        // same list object passed to the other overload.
        if (mHeaderPages != null)
            mHeaderPages.clear();
    }

    public void setPagerHeader(List<Banner> headerList, int selectedPosition) {
        mUseHeader = true;
        mHeaderType = TYPE_HEADER_PAGER;

        mDefaultHeaderImageUrl = null;

        mHeaderPages = headerList;
        // A negative index leaves the previously selected page unchanged.
        if (selectedPosition >= 0)
            mSelectedPosition = selectedPosition;
    }

    /**
     * Keeps the existing header pages and default image; they are only used when the type is
     * switched back to pager.
     */
    public void setSearchHeader() {
        mUseHeader = true;
        mHeaderType = TYPE_HEADER_SEARCH;
    }

    public void setFooter(boolean useFooter) {
        mUseFooter = useFooter;
    }

    public Site getItem(int position) {
        Site site;
        // An empty dataset yields null even for position 0, and this check precedes the footer
        // check.
        if (mDataset.size() == 0) {
            site = null;
        } else if (mUseFooter && position == getItemCount() - 1) {
            site = null;
        } else {
            // With a header, adapter position 1 maps to dataset index 0; without one positions map
            // directly.
            int offsetPosition = (mUseHeader) ? position - 1 : position;
            try {
                site = mDataset.get(offsetPosition);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.d(TAG, e.getMessage(), e);
                site = null;
            }
        }
        return site;
    }

    public void addItem(Site item) {
        mDataset.add(item);
        notifyDataSetChanged();
    }

    /**
     * The constructor stores the caller's list itself, so these methods modify that list object
     * and then rebind all rows.
     */
    public void setItemList(List<Site> itemList) {
        mDataset.clear();
        mDataset.addAll(itemList);
        notifyDataSetChanged();
    }

    public void addItemList(List<Site> itemList) {
        mDataset.addAll(itemList);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    View.OnClickListener mSearchOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Button buttonSearch = (Button) v;
            // The search button's view id is passed as the position argument, since no position is
            // assigned to it here.
            int position = v.getId();
            if (mListenerRef != null && mListenerRef.get() != null) {
                mListenerRef.get().onSearchButtonClick(buttonSearch, position);
            }
        }

    };

    View.OnClickListener mSubscriptionOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ToggleButton subscriptionButton = (ToggleButton) v;
            // This id is the adapter position written by onBindViewHolder; isChecked already
            // reflects the new state after the toggle.
            int position = v.getId();
            if (mListenerRef != null && mListenerRef.get() != null) {
                mListenerRef.get().onSubscriptionButtonClick(subscriptionButton, position, subscriptionButton.isChecked());
            }
        }

    };

}
