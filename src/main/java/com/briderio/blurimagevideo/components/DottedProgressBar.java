package com.briderio.blurimagevideo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.ui.styles.StyleableAttrs;

/**
 * Draws a row of dots sized to fit the width, with an optional active dot drawn at currentIndex.
 */
public class DottedProgressBar extends View {
    private int activeColor;
    private Drawable activeDrawable;
    private boolean activeIsDrawable = false;
    private final int animationDelay;
    /**
     * Each run advances currentIndex modulo dotCount, redraws, and posts itself again after
     * animationDelay ms. It keeps ticking until it is removed from the handler.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // dotCount is 0 until the first measure, and the guard avoids a modulo by zero.
            if (DottedProgressBar.this.dotCount != 0) {
                DottedProgressBar dottedProgressBar = DottedProgressBar.this;
                dottedProgressBar.currentIndex = (dottedProgressBar.currentIndex + 1) % DottedProgressBar.this.dotCount;
            }
            DottedProgressBar.this.invalidate();
            DottedProgressBar.this.handler.postDelayed(DottedProgressBar.this.animationRunnable, (long) DottedProgressBar.this.animationDelay);
        }
    };
    private int currentIndex;
    private int dotCount;
    private final float dotSize;
    private final float dotSpacing;
    private int dotOffset;
    private boolean hasActiveDot;
    private Handler handler;
    private int inactiveColor;
    private Drawable inactiveDrawable;
    private boolean inactiveIsDrawable = false;
    private Paint paint;

    public DottedProgressBar(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, StyleableAttrs.dottedProgressBarAttrs, 0, 0);
        this.hasActiveDot = false;
        this.handler = new Handler();
        try {
            TypedValue typedValue = new TypedValue();
            obtainStyledAttributes.getValue(0, typedValue);
            int i = typedValue.type;
            // Types 28..31 are color values, type 3 is a drawable reference
            if (i >= 28 && i <= 31) {
                this.activeIsDrawable = false;
                this.activeColor = getResources().getColor(typedValue.resourceId);
            } else if (i == 3) {
                this.activeIsDrawable = true;
                this.activeDrawable = getResources().getDrawable(typedValue.resourceId);
            }
            // Attribute 5 is read with the same type rules as attribute 0. Any other type leaves
            // color 0, a null drawable and the flag false.
            obtainStyledAttributes.getValue(5, typedValue);
            int i2 = typedValue.type;
            if (i2 >= 28 && i2 <= 31) {
                this.inactiveIsDrawable = false;
                this.inactiveColor = getResources().getColor(typedValue.resourceId);
            } else if (i2 == 3) {
                this.inactiveIsDrawable = true;
                this.inactiveDrawable = getResources().getDrawable(typedValue.resourceId);
            }
            // Defaults are 5 px for dot size, 10 px for spacing, index 0 and a 500 ms delay.
            this.dotSize = (float) obtainStyledAttributes.getDimensionPixelSize(3, 5);
            this.dotSpacing = (float) obtainStyledAttributes.getDimensionPixelSize(7, 10);
            this.currentIndex = obtainStyledAttributes.getInteger(2, 0);
            this.animationDelay = obtainStyledAttributes.getInt(6, 500);
            // Paint flag 1 is ANTI_ALIAS_FLAG.
            Paint paint2 = new Paint(1);
            this.paint = paint2;
            paint2.setStyle(Paint.Style.FILL);
        } finally {
            // The final fields are all assigned inside try, so recycling in finally runs even if a
            // read throws.
            obtainStyledAttributes.recycle();
        }
    }

    /**
     * Each dot takes a slot of dotSize + dotSpacing, and half the leftover width becomes dotOffset
     * to center the row. Example: width 100, size 5, spacing 10 gives slot 15, 6 dots, remainder
     * 10, offset 5.
     */
    private int computeDotCount(int i) {
        float r2 =  i;

        this.dotOffset = (int) (r2 % (this.dotSize+this.dotSpacing) / 2.0F);

        return (int) (r2 / (this.dotSize + this.dotSpacing));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < this.dotCount; i++) {
            float r2 = (float) getPaddingLeft();
            float r0 = (float) this.dotOffset;
            float r1 = (float) i;

            // x = paddingLeft + dotOffset + spacing/2 + i*slot. Example: i=2, offset 5, spacing
            // 10, padding 0 gives 5+5+30 = 40.
            int i2 = (int) (((r0 + (this.dotSpacing / 2.0F)) + (r1 * (this.dotSpacing + this.dotSize))) + r2);
            if (this.inactiveIsDrawable) {
                this.inactiveDrawable.setBounds(i2, getPaddingTop(), i2 + ((int) this.dotSize), getPaddingTop() + ((int) this.dotSize));
                this.inactiveDrawable.draw(canvas);
            } else {
                this.paint.setColor(this.inactiveColor);
                float f = (float) i2;
                float f2 = this.dotSize;
                // The circle is centered in the dotSize square at paddingTop, with radius
                // dotSize/2.
                canvas.drawCircle(f + (f2 / 2.0F), ((float) getPaddingTop()) + (f2 / 2.0F), f2 / 2.0F, this.paint);
            }
        }
        // The active dot is drawn last, so it covers the inactive dot at currentIndex.
        if (this.hasActiveDot) {
            float r3 = (float) getPaddingLeft();
            float r1 = (float) this.dotOffset;
            float r4 = (float) this.currentIndex;

            int i3 = (int) (((r1 + (this.dotSpacing / 2.0F)) + (r4 * (this.dotSpacing + this.dotSize))) + r3);
            if (this.activeIsDrawable) {
                this.activeDrawable.setBounds(i3, getPaddingTop(), i3 + ((int) this.dotSize), getPaddingTop() + ((int) this.dotSize));
                this.activeDrawable.draw(canvas);
                return;
            }
            this.paint.setColor(this.activeColor);
            float f3 = (float) i3;
            float f4 = this.dotSize;
            canvas.drawCircle(f3 + (f4 / 2.0F), ((float) getPaddingTop()) + (f4 / 2.0F), f4 / 2.0F, this.paint);
        }
    }

    @Override
    protected void onMeasure(int i, int i2) {
        int size = MeasureSpec.getSize(i);
        int size2 = MeasureSpec.getSize(i2);

        super.onMeasure(i, i2);
        // Width takes the spec size whatever the mode, and height is just the padding plus one
        // dot. The dot count is recomputed on every measure.
        setMeasuredDimension(size, (int) (getPaddingTop() + getPaddingBottom() + this.dotSize));
        this.dotCount = computeDotCount(((size - getPaddingLeft()) - getPaddingRight()));
    }

    /**
     * Shows the active dot and starts moving it; a second call does not post the runnable twice.
     */
    public void startProgress() {
        this.hasActiveDot = true;
        this.handler.removeCallbacks(this.animationRunnable);
        this.handler.post(this.animationRunnable);
    }

    /**
     * Hides the active dot and stops the animation.
     */
    public void stopProgress() {
        this.hasActiveDot = false;
        this.handler.removeCallbacks(this.animationRunnable);
        invalidate();
    }
}
