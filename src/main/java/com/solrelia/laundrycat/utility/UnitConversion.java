/*
 * Converts density-independent pixels to whole screen pixels using the context's display metrics,
 * rounding to nearest.
 */
package com.solrelia.laundrycat.utility;

import android.content.Context;
import android.util.TypedValue;

public class UnitConversion
{
    static public int dpToPx(float dp, Context context)
    {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
