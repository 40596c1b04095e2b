package com.prilano.sport.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils
{
    /**
     * "DP is defined as the number of pixels on a 160dpi (dots per inch) screen."
     * which means 1 dp is 1 pixel on a 160dpi screen.
     * "dpi will increase as the screen resolution increases; the dp value will not change."
     * 
     * We need the dpi of the screen on the current device, in which we can use the xdpi if we're concerned with the horizontal space instead of vertical space.
     */
    public static int dpToPx(DisplayMetrics metrics, float dp)
    {
        // Example: 10 dp on a screen with xdpi 320 gives 10 * (320 / 160) = 20 px, rounded to the
        // nearest integer.
        return Math.round(dp * (metrics.xdpi / 160.0f));
    }

    public static int spToPx(DisplayMetrics metrics, float sp)
    {
        // Uses scaledDensity, which includes the user's font scale, unlike dpToPx.
        return Math.round(sp * metrics.scaledDensity);
    }

    /**
     * This function handles how views are redrawn depending on build version
     */
    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View view)
    {
        // postInvalidateOnAnimation exists from Jelly Bean on and defers the redraw to the next
        // animation frame.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            view.postInvalidateOnAnimation();
        }
        else
        {
            view.postInvalidate();
        }
    }
    
    public static void postVisibility(final View view, final int visibility)
    {
       // Sets visibility immediately on the main thread; from any other thread it is posted to the
       // view's queue and applied later.
       if (Looper.myLooper() == Looper.getMainLooper())
       {
           view.setVisibility(visibility);
       }
       else
       {
           view.post(new Runnable() 
           {
               @Override
               public void run()
               {
                   view.setVisibility(visibility);
               }
           });
       }
    }

    public static boolean childViewHitTest(View view, float childX1, float childY1)
    {
        Rect rect = new Rect();
        int[] childsLocation = new int[2];
        view.getLocationOnScreen(childsLocation);

        // Compares screen coordinates, so the caller's point must also be in screen coordinates;
        // the right and bottom edges are excluded by Rect.contains.
        rect.set(childsLocation[0], childsLocation[1], childsLocation[0] + view.getWidth(), childsLocation[1] + view.getHeight());
        return rect.contains((int) childX1, (int) childY1);
    }

    /*
     * Gets the Rectangle determining the Child Viewport. It returns the actual Visible Rect of the Child Viewport and makes sure its not exceeding the VisibleRect
     * of its Parent and It makes sure it's not calculated below Parent's Viewport It's relative to Parent Viewport.
     */
    public static void setChildViewportRectRelativeToParentViewportRect(final Rect parentViewportRect, final Rect childViewportRect, /* out */Rect userViewport)
    {
        if (userViewport == null)
        {
            throw new IllegalArgumentException("Child Viewport should not be null");
        }
        if (childViewportRect == null)
        {
            userViewport.set(0, 0, 0, 0);
            return;
        }
        // setIntersect leaves userViewport unchanged when the rectangles do not overlap, so it is
        // zeroed explicitly.
        if (!userViewport.setIntersect(childViewportRect, parentViewportRect))
        {
            userViewport.set(0, 0, 0, 0);
            return;
        }

        // Example: parent (100,50)-(300,250) and child (150,100)-(400,200) intersect at
        // (150,100)-(300,200), which becomes (50,50)-(200,150) relative to the parent.
        userViewport.offset(-parentViewportRect.left, -parentViewportRect.top);
    }

}
