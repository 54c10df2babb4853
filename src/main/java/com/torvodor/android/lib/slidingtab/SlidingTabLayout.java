/*
 * Builds a horizontally scrolling tab row for a ViewPager and keeps it in step with the pager.
 * setCustomTabView must come before setViewPager, because populateTabStrip inflates one tab per
 * adapter page from the stored layout and view ids; setDistributeEvenly likewise only affects tabs
 * built afterwards. Pager events reach InternalViewPagerListener, which moves the TabStrip
 * indicator, scrolls the row and marks the selected tab before passing each event on to the
 * outside listener. Taps go through TabClickListener, which finds the tapped tab's index and moves
 * the pager there.
 */
package com.torvodor.android.lib.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, that scrolls horizontally and draws an indicator
 * under the selected tab. Each tab is inflated from the layout given to setCustomTabView and
 * titled with PagerAdapter.getPageTitle; its icon view starts hidden.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * TabStrip asks this for the selected tab's colour and, while scrolling, the next tab's;
     * without one no indicator is drawn.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    public interface CustomTabClickListener {
        void onClick(View view, int position);
    }

    /**
     * Turned into pixels once in the constructor: at density 2.0 it becomes 48.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    private final int mTitleOffset;
    private final TabStrip mTabStrip;

    /**
     * populateTabStrip, setTabIconVisible and setTabTitle all find views through these ids.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private int mTabViewIconViewId;
    /**
     * Read only while tabs are built, so changing it later leaves existing tabs alone.
     */
    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private CustomTabClickListener mCustomTabClickListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width when tabs are narrower, which evenly
        // distributed tabs need to share that width.
        setFillViewport(true);

        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new TabStrip(context);
        // HorizontalScrollView allows a single child, so every tab lives inside this strip.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mTabColorizer = tabColorizer;
        // Redraws so the indicator appears or changes colour at once.
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * The listener is told of the ViewPager's page changes after this layout has handled them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * A tap on a tab is reported to this listener before the ViewPager moves to that tab's page.
     */
    public void setCustomTabClickListener(CustomTabClickListener listener) {
        mCustomTabClickListener = listener;
    }

    public void setCustomTabView(int layoutResId, int textViewId, int iconViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        mTabViewIconViewId = iconViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared so a repeat call rebuilds the row for the new pager.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        populateTabStrip();
    }

    public void setTabIconVisible(int position, boolean visible) {
        mTabStrip.getChildAt(position).findViewById(mTabViewIconViewId)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTabTitle(int position, String title) {
        ((TextView) mTabStrip.getChildAt(position).findViewById(mTabViewTextViewId)).setText(title);
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            TextView tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            // Hidden at first; setTabIconVisible shows it per tab.
            tabView.findViewById(mTabViewIconViewId).setVisibility(View.GONE);

            if (mDistributeEvenly) {
                // Inflating with mTabStrip as parent gives LinearLayout params, so this cast
                // holds. Width 0 with weight 1 shares the width equally: four tabs in a 400-pixel
                // strip get 100 each.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            // Marks the tab of the page already showing; onPageSelected updates it later.
            tabView.setSelected(i == mViewPager.getCurrentItem());
            mTabStrip.addView(tabView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Without a pager there is no current page to bring into view.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab's left edge, plus positionOffset, sits mTitleOffset from the left: left
     * 300, offset 50 and title offset 48 give scrollTo(302). The first tab at rest scrolls to its
     * own left edge with no title offset.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // Keeps part of the previous tab in view
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // Scrolls the row in step with the page: offset 0.25 on a 200-pixel tab moves it 50
            // pixels toward the next tab.
            int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so onPageSelected can tell whether the pager is still dragging or
            // settling.
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only when idle; during a scroll onPageScrolled already moves the indicator and row,
            // and setting them here would jump them to the target page early.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Every tab is reset so only the new page's tab stays selected.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(position == i);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the index by identity among the strip's children; a view not in the strip does
            // nothing.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    if (mCustomTabClickListener != null) {
                        // Runs before setCurrentItem, so the pager still reports the old current
                        // item here.
                        mCustomTabClickListener.onClick(v, i);
                    }
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * The row of tab views; draws the indicator under the selected tab, moving and blending its
     * colour towards the next tab while the pager is scrolled.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * At density 2.0 the bar is 6 pixels thick.
         */
        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

        private final int mSelectedIndicatorThickness;
        private final Paint mSelectedIndicatorPaint;

        /**
         * Page the pager shows at its left edge, and the fraction from 0 to 1 it has scrolled
         * toward the next one.
         */
        private int mSelectedPosition;
        private float mSelectionOffset;

        private TabColorizer mTabColorizer;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this the indicator is never drawn.
            setWillNotDraw(false);

            mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS
                    * getResources().getDisplayMetrics().density);
            mSelectedIndicatorPaint = new Paint();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();

            if (childCount > 0 && mTabColorizer != null) {
                View selectedTitle = getChildAt(mSelectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = mTabColorizer.getIndicatorColor(mSelectedPosition);

                // Only part way toward a next tab that exists; the last tab has none.
                if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                    int nextColor = mTabColorizer.getIndicatorColor(mSelectedPosition + 1);
                    if (color != nextColor) {
                        // Offset 0.25 gives a colour a quarter of the way from this tab's colour
                        // to the next one's.
                        color = blendColors(nextColor, color, mSelectionOffset);
                    }

                    View nextTitle = getChildAt(mSelectedPosition + 1);
                    // Slides the bar between the two tabs: left 0, next left 200 and offset 0.25
                    // give 50.
                    left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
                }

                mSelectedIndicatorPaint.setColor(color);
                canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mSelectedIndicatorPaint);
            }
        }

        /**
         * ratio weighs color1 and 1 - ratio weighs color2; channels are truncated and alpha
         * dropped, so red 255 and 0 at 0.5 give 127, fully opaque.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            final float inverseRation = 1f - ratio;
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
            float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
