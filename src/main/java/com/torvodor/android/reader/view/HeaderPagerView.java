/*
 * A header carousel that shows banners in a pager with a row of dot indicators and turns taps on a
 * banner into actions. The constructor reads the analytics screen name from XML and builds the
 * view once. setHeaderPages and setHeaderImage then swap in a new adapter and dataset and rebuild
 * the dots through setPageViewController, which reads the adapter count, so the dataset must be
 * set first. Page selection repaints the dots and the strip background from each banner's
 * indicator map, and scroll-state changes at either end page wrap to the other end. Taps are
 * dispatched on the action's "type", logged as analytics events, and then passed to the listener.
 */
package com.torvodor.android.reader.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.activity.AuthActivity;
import com.torvodor.android.reader.adapter.HeaderViewPagerAdapter;
import com.torvodor.android.reader.model.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own page-change listener and as the adapter's click callback, so pager events and
 * banner taps both come back into this class.
 */
public class HeaderPagerView extends RelativeLayout
		implements ViewPager.OnPageChangeListener, HeaderViewPagerAdapter.HeaderCallbacks {
	private static final String TAG = HeaderPagerView.class.getSimpleName();

    private static final String SCREEN_NAME = "HeaderPager";

	private ViewPager mViewPager;
	private LinearLayout mLayoutIndicator;
	/**
	 * One dot per page, rebuilt by setPageViewController; it is left unchanged when the adapter
	 * has zero or one page.
	 */
	private ImageView[] mIndicators;
	private HeaderViewPagerAdapter mAdapter;
	private OnHeaderPageListener mListener;

	/**
	 * The last two scroll states recorded while the pager sat on its first or last page; they are
	 * not updated on middle pages.
	 */
	private int currentState;
	private int previousState;

    /**
     * Read from styleable index 0 and used as the analytics category; it is null when the
     * attribute is absent.
     */
    private String mParentScreenName;

	public interface OnHeaderPageListener {
		void onHeaderPageSelected(int position);
		void onHeaderPageClicked(int position, Map<String, Object> action);
	}

	/**
	 * Takes an Object so a fragment or activity can pass itself; a failed cast is rethrown with a
	 * clearer message, and passing null clears the listener.
	 */
	public void setOnHeaderPageListener(Object container) {
		try {
			mListener = (OnHeaderPageListener)container;
		} catch (ClassCastException e) {
			throw new ClassCastException(container.toString()
					+ " must implement OnHeaderPageListener");
		}
	}

	public HeaderPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.HeaderPagerView, 0, 0);

        try {
            mParentScreenName = a.getString(0);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading the attribute
            // throws.
            a.recycle();
        }

		setupView();
	}

	private void setupView() {
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children join this layout and the returned view is
		// this view itself.
		View v = layoutInflater.inflate(R.layout.view_header_pager, this, true);

		mViewPager = (ViewPager)v.findViewById(R.id.viewPager);
		mLayoutIndicator = (LinearLayout)v.findViewById(R.id.viewPagerIndicator);

		// Setup PageViewController
		mAdapter = new HeaderViewPagerAdapter(getContext());
		// Without this the adapter has nowhere to send taps, and onHeaderClick would never run.
		mAdapter.setCallbackContainer(this);
		mViewPager.setAdapter(mAdapter);

		// Setup ViewPager
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(this);

		setPageViewController();
	}

	/**
	 * Always builds a new adapter. The dots are rebuilt after setDataset because they need the new
	 * count and first banner, and the page is selected last, once mIndicators matches the new
	 * pages.
	 */
	public void setHeaderPages(List<Banner> pages, int selectedPosition) {
		// Setup PageViewController
		mAdapter = null;
		mAdapter = new HeaderViewPagerAdapter(getContext().getApplicationContext());
		mAdapter.setCallbackContainer(this);
		mViewPager.setAdapter(mAdapter);

		mAdapter.setDataset(pages);
		setPageViewController();

		// Setup ViewPager
		mViewPager.setCurrentItem(selectedPosition);
	}

	/**
	 * Wraps one URL into a single Banner whose background map is {"default": {"url": imageUrl}};
	 * with one page, no dots are drawn and the strip turns transparent.
	 */
	public void setHeaderImage(String imageUrl) {
		// Setup PageViewController
		mAdapter = null;
		mAdapter = new HeaderViewPagerAdapter(getContext().getApplicationContext());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(0);

		List<Banner> pages = new ArrayList<Banner>();
		Banner page = new Banner();
		Map<String, Object> mapBackground = new HashMap<String, Object>();
		Map<String, String> mapImage = new HashMap<String, String>();
		mapImage.put("url", imageUrl);
		mapBackground.put("default", mapImage);
		page.setBackground(mapBackground);

		pages.add(page);

		mAdapter.setDataset(pages);
		setPageViewController();
	}

	/**
	 * With 0 or 1 pages, only the strip is cleared. For example, 3 banners give 3 dots with the
	 * first one selected, and the strip is colored from banner 0's indicator map.
	 */
	private void setPageViewController() {
		// Layout indicators will be added dynamically below.
		mLayoutIndicator.removeAllViews();

		int pagerCount = mAdapter.getCount();

		if (pagerCount <= 1) {
			mAdapter.notifyDataSetChanged();

			setIndicatorLayoutStyle(null);

			return;
		}

		mIndicators = new ImageView[pagerCount];

		for (int i = 0; i < mIndicators.length; i++) {
			mIndicators[i] = new ImageView(getContext());
			mIndicators[i].setImageDrawable(
					getResources().getDrawable(R.drawable.dot_indicator));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// These margins are pixels, not dp.
			params.setMargins(6, 0, 6, 0);
			mLayoutIndicator.addView(mIndicators[i], params);
		}

		// Index 0 is marked selected because a fresh adapter starts on its first page.
		int index = 0;
		mIndicators[index].setImageDrawable(
				getResources().getDrawable(R.drawable.dot_indicator_selected));

		Banner item = mAdapter.getItem(index);
		Map<String, Object> indicatorMap = item.getIndicator();
		setIndicatorLayoutStyle(indicatorMap);

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Parses the "background" string with Color.parseColor, for example "#80000000". A missing key
	 * or a bad format throws, the exception is swallowed, and the previous background stays; a
	 * null map makes the strip transparent.
	 */
	private void setIndicatorLayoutStyle(Map<String, Object> indicatorMap) {
		if (indicatorMap != null) {
			try {
				String backgroundColor = (String)indicatorMap.get("background");
				mLayoutIndicator.setBackgroundColor(Color.parseColor(backgroundColor));
			} catch (Exception e) {
				// Skip it
			}
		} else {
			mLayoutIndicator.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

	/**
	 * Tells the listener first, then resets every dot, restyles the strip for the new banner and
	 * highlights the dot at position.
	 */
	@Override
	public void onPageSelected(int position) {
		Log.d(TAG, "*** onPageSelected: position = " + position);

        if (mListener != null) {
			mListener.onHeaderPageSelected(position);
		}

		for (int i = 0; i < mAdapter.getCount(); i++) {
			mIndicators[i].setImageDrawable(
					getResources().getDrawable(R.drawable.dot_indicator));
		}

		Banner item = mAdapter.getItem(position);
		Map<String, Object> indicatorMap = item.getIndicator();
		setIndicatorLayoutStyle(indicatorMap);

		mIndicators[position].setImageDrawable(
				getResources().getDrawable(R.drawable.dot_indicator_selected));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		int pos = mViewPager.getCurrentItem();

		Log.d(TAG, String.format("*** onPageScrolled: position = %s, " +
				"previousState = %s, currentState = %s", pos, previousState, currentState));

		// States 1 and 0 are ViewPager's dragging and idle. On the last of 3 pages, a drag that
		// ends idle without reaching another page records 1 then 0 and jumps to page 0 without
		// animation; the first page wraps to the last the same way.
		if (pos == mAdapter.getCount()-1) {
			previousState = currentState;
			currentState = state;

			if (previousState == 1 && currentState == 0) {
				//view pager is on the last position, swipe through to go on the first position
				mViewPager.setCurrentItem(0, false);
			}
		} else if (pos == 0) {
			previousState = currentState;
			currentState = state;

			if (previousState == 1 && currentState == 0){
				//view pager is on the first position, swipe through to go on the last position
				mViewPager.setCurrentItem(mAdapter.getCount() - 1, false);
			}
		}
	}

	/**
	 * A null action or a missing "type" returns before the listener is notified. Types are
	 * compared case-insensitively, and an unknown type skips straight to the listener.
	 */
	@Override
	public void onHeaderClick(int position, Map<String, Object> actionMap) {
		if (actionMap == null)
			return;

		String actionType = (String)actionMap.get("type");
		if (actionType == null)
			return;

		Banner marketBanner = mAdapter.getItem(position);
		String name = null;
		if (marketBanner != null) {
			name = marketBanner.getName();
		}

		if (actionType.equalsIgnoreCase("external-url")) {
			String link = (String)actionMap.get("link");
			if (link == null)
				return;

			// The event is sent only after startActivity succeeds; if no activity handles the URI,
			// only a toast is shown. Every tracker call casts the context, which must be a
			// BaseActivity or a ClassCastException is thrown.
			try {
				Uri uri = Uri.parse(link);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);

				// A banner named "Sale" with link L gives the label "Sale: L"; a blank name leaves
				// just L.
				String label = link;
				if (name != null && !name.trim().equals("")) {
					label = name + ": " + link;
				}

				((BaseActivity)getContext())
						.getTracker()
						.send(new HitBuilders.EventBuilder()
								.setCategory(mParentScreenName)
								.setAction("onHeaderClick")
								.setLabel(label)
								.build()
						);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getContext(), R.string.msg_activity_not_found,
						Toast.LENGTH_SHORT).show();
			}
		} else if (actionType.equalsIgnoreCase("appstore")) {
			// The label records the package string returned by openAppStore.
			String appStorePackage = AndroidUtil.openAppStore(getContext());

			((BaseActivity)getContext())
					.getTracker()
					.send(new HitBuilders.EventBuilder()
							.setCategory(mParentScreenName)
							.setAction("onHeaderClick")
							.setLabel("appstore: " + appStorePackage)
							.build()
					);
		} else if (actionType.equalsIgnoreCase("rating")) {
			// Stays empty if the package lookup fails, and is copied into a final variable so the
			// dialog listeners can use it.
			String versionName = "";
			try {
				PackageInfo pInfo = AndroidUtil.getPackageInfo(getContext().getApplicationContext());
				versionName = pInfo.versionName;
			} catch (Exception ex) {
				// Do nothing
			}

			final String version = versionName;
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

			builder.setMessage(R.string.dialog_message_rating_us);

			// A good rating opens the store, and a bad one opens an email chooser whose subject
			// carries the version.
			builder.setPositiveButton(R.string.button_rating_good, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String appStorePackage = AndroidUtil.openAppStore(getContext());

					((BaseActivity)getContext())
							.getTracker()
							.send(new HitBuilders.EventBuilder()
									.setCategory(mParentScreenName)
									.setAction("onHeaderClick")
									.setLabel("rating: " + appStorePackage)
									.build()
							);
				}
			});
			builder.setNegativeButton(R.string.button_rating_bad, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

					Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.fromParts("mailto", "feedback@mail.example", null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Scan News v"
							+ version + "] Voice of customer");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");
					getContext().startActivity(Intent.createChooser(
							emailIntent, "Send email"));

					((BaseActivity)getContext())
							.getTracker()
							.send(new HitBuilders.EventBuilder()
									.setCategory(mParentScreenName)
									.setAction("onHeaderClick")
									.setLabel("rating: voc")
									.build()
							);
				}
			});
			builder.create().show();
		} else if (actionType.equalsIgnoreCase("signup")) {
            UserSession session = UserSessionManager.getInstance(getContext()).getSession();
            // A signed-in user only gets a toast and no event is logged; anyone else is sent to
            // AuthActivity.
            if (session != null && session.isSignedIn()) {
                Toast.makeText(getContext(), "You've already signed up!", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(getContext(), AuthActivity.class);
                getContext().startActivity(intent);

                ((BaseActivity)getContext())
                        .getTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory(mParentScreenName)
                                .setAction("onHeaderClick")
                                .setLabel("signup")
                                .build()
                        );
            }
        }

		// Runs for every tap whose action has a type, whether or not a branch above handled it.
		if (mListener != null) {
			mListener.onHeaderPageClicked(position, actionMap);
		}
	}
}
