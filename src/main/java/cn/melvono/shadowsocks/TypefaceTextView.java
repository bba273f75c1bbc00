/*
 * A TextView that reads a typeface name from its XML attributes, resolves it through
 * AppUtils.getTypeface and applies it. The typed array is recycled in a finally block even if
 * resolving fails.
 */
package cn.melvono.shadowsocks;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public final class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
        try {
            Typeface tf = AppUtils.getTypeface(context, ta.getString(R.styleable.TypefaceTextView_typeface));
            // Passing the current typeface's style keeps any bold or italic style that was already
            // set.
            setTypeface(tf, getTypeface().getStyle());
        } finally {
            ta.recycle();
        }
    }
}
