/*
 * Seek bar whose thumb position maps to a signed percentage drawn as text beside the thumb.
 * Progress 5000 means zero; onDraw turns the distance from it into a percent using step sizes
 * derived from maxPercent (right half) and minPercent (left half). Nothing is computed or drawn
 * until setWasTouched(true), and getPercent returns what onDraw last computed.
 */
package sedi.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import ru.taxioptimal.driver.R;

public class PercentSeekBar extends AppCompatSeekBar {
    private double marginLeft;
    private double marginRight;
    private int maxPercent;
    private int minPercent;
    private int RightStep;
    private int LeftStep;
    private TextPaint mTextPaint;
    private Rect bounds = new Rect();
    private int percent = 0;
    private int mThumbSize;
    private boolean wasTouched = false;

    public PercentSeekBar(Context context) {
        this(context, null);
    }

    public PercentSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs,android.R.attr.seekBarStyle);
    }

    public PercentSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.thumb_text_size));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Range 0..10000 with the thumb starting at the midpoint, which reads as 0%.
        setMax(10000);
        setProgress(5000);
    }

    public void setWasTouched(boolean wasTouched) {
        this.wasTouched = wasTouched;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x;
        float y;
        if (maxPercent != 0){
        // Progress units per percent, e.g. maxPercent 20 gives RightStep 250, so progress 7600
        // yields (7600-5000)/250 = 10.
        RightStep = 5000/maxPercent;}
        if (minPercent != 0){
        LeftStep = 5000/minPercent;}
        // At exactly 5000 percent is reset to zero.
        if (wasTouched) {
            // With a zero bound on the thumb's side no branch matches and percent keeps its
            // previous value.
            if (getProgress() > 5000 && maxPercent != 0) {
                percent = (getProgress() - 5000) / RightStep;
                // The step is truncated, so the quotient can exceed maxPercent: maxPercent 95
                // gives step 52 and full right gives 96, decremented to 95.
                if (percent > maxPercent) percent--;
            }
            else if (getProgress() < 5000 && minPercent != 0){
                // The numerator is negative and Java division truncates toward zero, e.g.
                // minPercent 20 and progress 2400 give -2600/250 = -10.
                percent = (getProgress() - 5000) / LeftStep;
                if (percent < -minPercent) percent++;
            }
            else if (getProgress() == 5000) {
                percent = 0;
            }
            String text = String.valueOf(percent);
            // Only the digits are measured, not the percent sign; bounds serves just for its
            // height when centring vertically.
            mTextPaint.getTextBounds(text + "%", 0, text.length(), bounds);

            int paddingLeft = getPaddingLeft() - getThumbOffset();
            int paddingRight = getPaddingRight() - getThumbOffset();
            int width = getWidth() - paddingLeft - paddingRight;

            float fraction = (float) getProgress() / (float) getMax();

            x = fraction * width + paddingLeft + (0.5f - fraction);
            y = (getHeight() / 2.0f) + (bounds.height() / 2.0f);

            // Nonzero labels shift 40 px toward the bar's centre; all labels sit 30 px above the
            // vertical middle.
            if (percent > 0) {
                canvas.drawText(text + "%", x - 40, y - 30, mTextPaint);}
               else if (percent == 0) {
                canvas.drawText(text + "%", x, y - 30, mTextPaint);}
                else {canvas.drawText(text + "%", x + 40, y - 30, mTextPaint);}
            }
        }
    public void setMaxPercent(int maxPercent) { this.maxPercent = maxPercent; }
    public void setMinPercent(int minPercent) { this.minPercent = minPercent; }
    public int getPercent() { return percent; }

}
