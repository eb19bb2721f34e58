package com.zalrabex.alaash;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout that, on tablets, replaces the span count with one whose column width is closest
 * to a preferred width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
   /**
    * This holds the count given to the constructor or to setSpanCount. Computed counts are applied
    * past it, so each recomputation starts from it rather than from the previous result.
    */
   protected int spanCount;
   protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

   public ColumnGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
   }

   @Override
   public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      this.spanCount = spanCount;
   }

   /**
    * Returns the input unchanged when detached, not yet laid out, or not a tablet. spanCount must
    * be above 0.
    */
   protected final int computeSpanCount(int spanCount) {
      final RecyclerView recyclerView = recyclerViewRef.get();
      if (recyclerView == null) {
         return spanCount;
      }

      if  (recyclerView.getWidth() == 0) {
         // not laid out yet: compute again once the layout is done
         ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
         viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
         return spanCount;
      }

      final Context context = recyclerView.getContext();
      if (DisplayUtils.isTablet(context)) {
         // Pick the span count whose column width is closest to the preferred column width
         final int viewWidth = recyclerView.getWidth();
         // Example: screen 1200, spanCount 2 gives a preferred width of 600. For a view 1800 wide,
         // 2→900 (diff 300), 3→600 (diff 0), 4→450 (diff 150, growing), so the result is 3.
         final int perfectWidthPx = DisplayUtils.getScreenWidth(context) / spanCount;

         int smallestDifference = Integer.MAX_VALUE;
         int bestSpanCount = spanCount;
         int previousDifference = Integer.MAX_VALUE;
         int spanCountTest = 0;
         // At most nine counts are tried, from spanCount to spanCount + 8.
         while( spanCountTest < 9 ) {
            final int candidateSpanCount = spanCount + spanCountTest;
            final int nextDifference = Math.abs(viewWidth / candidateSpanCount - perfectWidthPx);
            if (nextDifference < smallestDifference) {
               bestSpanCount = candidateSpanCount;
               smallestDifference = nextDifference;
            }
            else if ( nextDifference > previousDifference ) {
               // the difference grows again
               return bestSpanCount;
            }

            spanCountTest++;
            previousDifference = nextDifference;
         }

         return bestSpanCount;
      }

      return spanCount;
   }

   @Override
   public void onAttachedToWindow(RecyclerView view) {
      super.onAttachedToWindow(view);
      recyclerViewRef = new WeakReference<>(view);
      super.setSpanCount(computeSpanCount(spanCount));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      // Clearing the reference stops the detached view from being retained, and computeSpanCount
      // then returns its input unchanged.
      recyclerViewRef = new WeakReference<>(null);
   }

   protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
      private RecyclerView recyclerView;

      public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
         this.recyclerView = recyclerView;
      }

      public final void onGlobalLayout() {
         // The listener removes itself, so it runs once. If the width is still 0, computeSpanCount
         // registers a new one.
         //noinspection deprecation
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         } else {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }
         ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(spanCount));
      }
   }
}
