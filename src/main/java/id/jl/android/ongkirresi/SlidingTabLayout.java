/*
 * Builds one centred, padded, white TextView per page title of a ViewPager inside TabStrip, a
 * LinearLayout that is the only child of this scroll view. setViewPager wires both directions.
 * Tapping a title calls setCurrentItem, and the pager's scroll and selection callbacks call
 * moveIndicator, which stores the position and fraction, redraws and scrolls the strip. onDraw
 * then paints a 3 dp bar under the selected title, blended toward the next title by the swipe
 * fraction. setDistributeEvenly affects only titles built by a later setViewPager call, while a
 * colorizer takes effect at once.
 */
package id.jl.android.ongkirresi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontally scrolling strip of the pager's page titles, with an indicator under the selected
 * one. Tapping a title shows its page; swiping the pager moves the indicator.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colour of the indicator under the title at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * The single child of this scroll view; it owns the title views and the indicator state.
     */
    private final TabStrip tabStrip;
    /**
     * Read only while setViewPager builds titles, so changing it later leaves existing titles as
     * they are.
     */
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so evenly weighted titles share the
        // full width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        // Redraws at once so the indicator picks up the new colour.
        tabStrip.invalidate();
    }

    public void setViewPager(final ViewPager pager) {
        // Clears titles built for an earlier pager; with a null pager the strip stays empty.
        tabStrip.removeAllViews();
        if (pager == null) {
            return;
        }
        // During a drag, position is the page on the left and positionOffset the fraction toward
        // the next page.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabStrip.moveIndicator(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Snaps the indicator onto the new page with no blend.
                tabStrip.moveIndicator(position, 0f);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // getAdapter is used right away, so the pager needs its adapter before this call.
        PagerAdapter adapter = pager.getAdapter();
        // 16 dp on every side; at density 2.0 that is 32 px.
        int padding = dp(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setPadding(padding, padding, padding, padding);
            // With even distribution each title gets width 0 and weight 1, so n titles split the
            // strip width equally; otherwise each is as wide as its text plus padding.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A final copy so each click listener keeps its own index.
            final int position = i;
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabStrip.addView(title, params);
        }
        // Places the indicator on the current page without waiting for a page callback.
        tabStrip.moveIndicator(pager.getCurrentItem(), 0f);
    }

    /**
     * Truncates to whole pixels: 3 dp at density 1.5 is 4.5, giving 4 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The row of titles; it draws the indicator under the selected title.
     */
    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private TabColorizer colorizer;
        /**
         * Set only by moveIndicator and read by onDraw, together with selectionOffset, the
         * fraction toward the next title.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns it on so the indicator is painted.
            setWillNotDraw(false);
        }

        void moveIndicator(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
            // Null when position is past the last title, for example before titles exist; then
            // only the redraw happens.
            View selected = getChildAt(position);
            if (selected != null) {
                // Aims to put the selected title 48 dp from the left edge so part of the previous
                // title stays visible; smoothScrollTo clamps targets below 0.
                SlidingTabLayout.this.smoothScrollTo(selected.getLeft() - dp(48), 0);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            // The last title has no next view, so its indicator never blends.
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Linear blend: with left 0, next left 100 and offset 0.25, left becomes 25; the
                // right edge moves the same way.
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            paint.setColor(colorizer != null ? colorizer.getIndicatorColor(selectedPosition) : Color.WHITE);
            // A bar from 3 dp above the strip's bottom down to the bottom, spanning the blended
            // edges.
            canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), paint);
        }
    }
}
