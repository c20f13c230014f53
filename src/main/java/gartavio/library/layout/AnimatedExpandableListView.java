/*
 * Adds animated expand and collapse to ExpandableListView through the nested adapter. Both
 * animating methods register a GroupAnimation in the adapter's animations array. While it is
 * registered, getChildrenCount reports 1 and getChildView returns the AnimationRow. That row's
 * onMeasure reports the shownHeight the ValueAnimator steps. When the animator ends, finish
 * removes the entry and then either refreshes the list or actually collapses the group. setAdapter
 * links the adapter back to this list, and GroupAnimation needs that link for its context and
 * width.
 */
package gartavio.library.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

/**
 * ExpandableListView that can open and close a group by sliding its children in or out.
 * While a group animates, the adapter shows it with a single child row holding all of the real
 * child views, whose height runs between 0 and their full height. An animated collapse leaves
 * the group expanded (with that one row) until the animation ends.
 * The adapter must extend AnimatedExpandableListAdapter for the animation; others just
 * expand or collapse.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final long ANIMATION_DURATION_MS = 300;

    /**
     * Null for a plain adapter, in which case both animating methods only expand or collapse.
     */
    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter) {
            this.adapter = (AnimatedExpandableListAdapter) adapter;
            // This back-link must exist before any animation, since GroupAnimation reads the
            // list's context and width.
            this.adapter.listView = this;
        } else {
            this.adapter = null;
        }
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        // The group is mid-collapse and still expanded in the list, so a new expanding animation
        // replaces the collapse and a refresh is all that is needed.
        if (adapter != null && adapter.animations.get(groupPosition) != null
                && !adapter.animations.get(groupPosition).expanding) {
            adapter.startAnimation(groupPosition, true);
            adapter.notifyDataSetChanged();
            return true;
        }
        // If the group is already open, the adapter is plain, or there are no children, there is
        // nothing to animate.
        if (adapter == null || isGroupExpanded(groupPosition) || adapter.getRealChildrenCount(groupPosition) == 0) {
            return expandGroup(groupPosition);
        }
        // The animation is registered before expandGroup, so when the list asks for children it
        // gets the single row starting at height 0.
        adapter.startAnimation(groupPosition, true);
        return expandGroup(groupPosition);
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        // A closed group, a plain adapter or a childless group collapses at once. A group
        // mid-expansion is still expanded, so it reaches the collapse animation, which replaces
        // the expansion.
        if (adapter == null || !isGroupExpanded(groupPosition) || adapter.getRealChildrenCount(groupPosition) == 0) {
            return collapseGroup(groupPosition);
        }
        adapter.startAnimation(groupPosition, false);
        // The group stays expanded; the refresh makes the list show the one shrinking row until
        // finish collapses it.
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Base adapter for AnimatedExpandableListView: subclasses give their children through
     * getRealChildView and getRealChildrenCount instead of getChildView and getChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private final SparseArray<GroupAnimation> animations = new SparseArray<>();
        private AnimatedExpandableListView listView;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final int getChildrenCount(int groupPosition) {
            // While animating, the list sees one child, the row that holds all the real ones.
            return animations.get(groupPosition) != null ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            GroupAnimation animation = animations.get(groupPosition);
            if (animation != null) {
                // The same row is returned every time, ignoring convertView, so the view on screen
                // is the one the animator resizes.
                return animation.row;
            }
            // A recycled animation row is no real child view.
            if (convertView instanceof AnimationRow) {
                convertView = null;
            }
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        private void startAnimation(int groupPosition, boolean expanding) {
            GroupAnimation previous = animations.get(groupPosition);
            GroupAnimation animation = new GroupAnimation(groupPosition, expanding);
            // The new entry is stored before the old animator is cancelled. cancel() ends the old
            // animator through onAnimationEnd, and its finish then sees it is no longer current.
            // Without this order it would remove the new entry or collapse the group.
            animations.put(groupPosition, animation);
            if (previous != null) {
                previous.animator.cancel();
            }
            animation.start();
        }

        private final class GroupAnimation {
            private final int groupPosition;
            private final boolean expanding;
            private final AnimationRow row;
            private ValueAnimator animator;

            GroupAnimation(int groupPosition, boolean expanding) {
                this.groupPosition = groupPosition;
                this.expanding = expanding;
                // This needs listView, so the adapter must already be set on an
                // AnimatedExpandableListView.
                row = new AnimationRow(listView.getContext());
                int count = getRealChildrenCount(groupPosition);
                for (int i = 0; i < count; i++) {
                    // Fresh child views are made, with no convertView, and placed inside the row;
                    // only the last one is flagged as the last child.
                    row.addView(getRealChildView(groupPosition, i, i == count - 1, null, row));
                }
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            }

            void start() {
                // The row is measured at the list's content width so wrapping children report
                // their real height. Before the list has a width, the width is left unspecified.
                int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
                int widthSpec = width > 0
                        ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // AnimationRow.onMeasure filled fullHeight during the measure just above.
                int full = row.fullHeight;

                // Expanding runs 0 to full and collapsing runs full to 0. Example: three 48 px
                // children give full = 144, so an expand starts at 0.
                int from = expanding ? 0 : full;
                row.shownHeight = from;
                animator = ValueAnimator.ofInt(from, expanding ? full : 0);
                animator.setDuration(ANIMATION_DURATION_MS);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        row.shownHeight = (Integer) animation.getAnimatedValue();
                        // requestLayout makes the list measure the row again, which picks up the
                        // new shownHeight.
                        row.requestLayout();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }
                });
                animator.start();
            }

            private void finish() {
                // A newer animation of the same group took over.
                if (animations.get(groupPosition) != this)
                    return;
                animations.remove(groupPosition);
                if (expanding) {
                    // The group is already expanded, so a refresh swaps the single row for the
                    // real child rows.
                    notifyDataSetChanged();
                } else {
                    // Only now is the group really collapsed; with the entry removed,
                    // getChildrenCount reports the real count again.
                    listView.collapseGroup(groupPosition);
                }
            }
        }
    }

    /**
     * The row standing for a group's children while they slide: laid out at full height, but
     * only shownHeight of it is shown.
     */
    private static class AnimationRow extends LinearLayout {
        /**
         * Set before the animator starts and on every frame.
         */
        int shownHeight;
        int fullHeight;

        AnimationRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Children are measured with no height limit, whatever spec the list passes, so
            // fullHeight is always their natural total.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            fullHeight = getMeasuredHeight();
            // The list gives the row only shownHeight pixels, while its children keep the full
            // layout height.
            setMeasuredDimension(getMeasuredWidth(), shownHeight);
        }
    }
}
