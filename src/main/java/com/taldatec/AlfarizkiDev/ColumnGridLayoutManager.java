/*
 * A grid layout manager that picks its column count when attached: on tablets it tries counts from
 * the default upward and keeps the one whose column width is nearest the screen width divided by
 * the default, and elsewhere it keeps the default. Until the RecyclerView has a width, it keeps
 * the default and registers a one-shot layout listener to recompute once the width is known. The
 * view is held weakly and cleared on detach.
 */
package com.taldatec.AlfarizkiDev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  /**
   * Weak so the manager does not keep a detached RecyclerView alive; holds null outside attach and
   * detach.
   */
  protected WeakReference<RecyclerView> recyclerViewRef;
  /**
   * Separate from GridLayoutManager's own count, which super.setSpanCount changes.
   */
  protected int spanCount;

  protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountLayoutListener(RecyclerView recyclerView) {
      super();
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // Removes itself first so it fires once; the older method name is used below API 16.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      else
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
    }
  }

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    this.spanCount = spanCount;
    recyclerViewRef = new WeakReference<>(null);
  }

  protected final int computeSpanCount(int defaultSpanCount)
  {
    final RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null)
      return defaultSpanCount;
    if (recyclerView.getWidth() == 0) {
      // not laid out yet, recompute once the width is known
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
      return defaultSpanCount;
    }
    final Context context = recyclerView.getContext();
    if (DisplayUtils.isTablet(context)) {
      final int recyclerViewWidth = recyclerView.getWidth();
      // Target width per column. Example: screen 1200, default 2 gives 600; view width 1800 gives
      // diffs 300 at 2, 0 at 3, 150 at 4, which is worse than the previous diff, so 3 is returned.
      final int desiredColumnWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
      int bestDiffSoFar = Integer.MAX_VALUE;
      int prevDiffSoFar = Integer.MAX_VALUE;
      int bestSpanCountSoFar = defaultSpanCount;
      // Tries at most nine counts; it stops early once a diff grows past the one before it.
      for (int spanCount = defaultSpanCount, last = spanCount + 9; spanCount < last; ++spanCount) {
        int diff = Math.abs(recyclerViewWidth / spanCount - desiredColumnWidth);
        if (diff < bestDiffSoFar) {
          bestDiffSoFar = diff;
          bestSpanCountSoFar = spanCount;
        } else {
          // Equal diffs do not stop the search; only a strictly worse one does.
          if (diff > prevDiffSoFar) {
            return bestSpanCountSoFar;
          }
        }
        prevDiffSoFar = diff;
      }
      return bestSpanCountSoFar;
    }
    return defaultSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // The reference must be set before computeSpanCount, which reads the view's width from it.
    recyclerViewRef = new WeakReference<>(view);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    // The field keeps the constructor's default, so every attach or layout pass searches from it.
    super.setSpanCount(spanCount);
  }
}
