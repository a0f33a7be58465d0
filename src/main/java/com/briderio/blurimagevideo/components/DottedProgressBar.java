/*
 * Draws a row of evenly spaced dots, each a filled circle or a drawable, and while progress runs
 * it moves one highlighted dot along the row. onMeasure fixes the height to one dot plus padding
 * and works out how many dots fit the width; onDraw paints every inactive dot and then the active
 * one on top. startProgress posts animationRunnable on the handler, which advances the index,
 * redraws and re-posts itself after animationDelay milliseconds until stopProgress removes it.
 */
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

public class DottedProgressBar extends View {
    private int activeColor;
    private Drawable activeDrawable;
    private boolean activeIsDrawable = false;
    private final int animationDelay;
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps with modulo; before the first measure dotCount is 0, and this check avoids
            // dividing by zero, leaving the index as it is.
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
    /**
     * Half of the width left over after the whole dots, so the row sits centered.
     */
    private int dotOffset;
    private boolean hasActiveDot;
    private Handler handler;
    private int inactiveColor;
    private Drawable inactiveDrawable;
    private boolean inactiveIsDrawable = false;
    private Paint paint;

    public DottedProgressBar(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
        // Attribute 0 sets the active dot and 5 the inactive one, each as a color or a drawable; 3
        // and 7 give dot size and gap in pixels, 2 the starting index and 6 the step delay in
        // milliseconds.
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, StyleableAttrs.dottedProgressBarAttrs, 0, 0);
        this.hasActiveDot = false;
        this.handler = new Handler();
        try {
            TypedValue typedValue = new TypedValue();
            obtainStyledAttributes.getValue(0, typedValue);
            // A color value, or a drawable reference (resolved to its file name, a string)
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                this.activeIsDrawable = false;
                this.activeColor = getResources().getColor(typedValue.resourceId);
            } else if (typedValue.type == TypedValue.TYPE_STRING) {
                this.activeIsDrawable = true;
                this.activeDrawable = getResources().getDrawable(typedValue.resourceId);
            }
            obtainStyledAttributes.getValue(5, typedValue);
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                this.inactiveIsDrawable = false;
                this.inactiveColor = getResources().getColor(typedValue.resourceId);
            } else if (typedValue.type == TypedValue.TYPE_STRING) {
                this.inactiveIsDrawable = true;
                this.inactiveDrawable = getResources().getDrawable(typedValue.resourceId);
            }
            this.dotSize = (float) obtainStyledAttributes.getDimensionPixelSize(3, 5);
            this.dotSpacing = (float) obtainStyledAttributes.getDimensionPixelSize(7, 10);
            // Not limited to the dot count here; the first step of the runnable brings it back
            // into range through the modulo.
            this.currentIndex = obtainStyledAttributes.getInteger(2, 0);
            this.animationDelay = obtainStyledAttributes.getInt(6, 500);
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setStyle(Paint.Style.FILL);
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    /**
     * Each dot takes dotSize plus dotSpacing: with a width of 100, dot size 5 and gap 10, the step
     * is 15, so 6 dots fit and 10 pixels remain, giving an offset of 5.
     */
    private int computeDotCount(int width) {
        this.dotOffset = (int) (width % (this.dotSize+this.dotSpacing) / 2.0F);

        return (int) (width / (this.dotSize + this.dotSpacing));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < this.dotCount; i++) {
            // Half a gap sits before each dot: with the figures above the first dot starts 5 + 5 =
            // 10 pixels past the left padding and the next at 25.
            int x = (int) (((this.dotOffset + (this.dotSpacing / 2.0F)) + (i * (this.dotSpacing + this.dotSize))) + getPaddingLeft());
            if (this.inactiveIsDrawable) {
                this.inactiveDrawable.setBounds(x, getPaddingTop(), x + ((int) this.dotSize), getPaddingTop() + ((int) this.dotSize));
                this.inactiveDrawable.draw(canvas);
            } else {
                this.paint.setColor(this.inactiveColor);
                canvas.drawCircle(x + (this.dotSize / 2.0F), getPaddingTop() + (this.dotSize / 2.0F), this.dotSize / 2.0F, this.paint);
            }
        }
        // Drawn last so it covers the inactive dot at the same index.
        if (this.hasActiveDot) {
            int x = (int) (((this.dotOffset + (this.dotSpacing / 2.0F)) + (this.currentIndex * (this.dotSpacing + this.dotSize))) + getPaddingLeft());
            if (this.activeIsDrawable) {
                this.activeDrawable.setBounds(x, getPaddingTop(), x + ((int) this.dotSize), getPaddingTop() + ((int) this.dotSize));
                this.activeDrawable.draw(canvas);
                return;
            }
            this.paint.setColor(this.activeColor);
            canvas.drawCircle(x + (this.dotSize / 2.0F), getPaddingTop() + (this.dotSize / 2.0F), this.dotSize / 2.0F, this.paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is taken whatever its mode, so the view fills the width it is offered.
        int size = MeasureSpec.getSize(widthMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size, (int) (getPaddingTop() + getPaddingBottom() + this.dotSize));
        // Recomputed on every measure, so the dot count follows width changes.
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
        // Redraws at once so the active dot disappears without waiting for another change.
        invalidate();
    }
}
