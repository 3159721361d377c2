package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indicator faded out by animColor: a circle in the chosen colour (type 0), or the word "New"
 * (type 1) or "Share" (type 2) in white on a gray rounded box.
 */
public class IconDrawView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.BLACK;
    private int mType = 0;

    public IconDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // A colour choice always shows the colour again.
    public void setPaintColor(int color) {
        mColor = color;
        mType = 0;
    }

    public void setTypeShown(int type) {
        mType = type;
    }

    public void showColorIcon() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float size = Math.min(getWidth(), getHeight());

        if (mType == 0) {
            // Filled circle with a thin gray outline, so white shows too.
            float radius = size * 0.4f;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColor);
            canvas.drawCircle(cx, cy, radius, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(Math.max(1f, size * 0.02f));
            mPaint.setColor(Color.GRAY);
            canvas.drawCircle(cx, cy, radius, mPaint);
            return;
        }

        String text = mType == 1 ? "New" : "Share";
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(size * 0.2f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        float halfW = mPaint.measureText(text) / 2f + size * 0.08f;
        float halfH = size * 0.18f;
        mPaint.setColor(Color.DKGRAY);
        canvas.drawRoundRect(new RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH),
                halfH / 2f, halfH / 2f, mPaint);
        mPaint.setColor(Color.WHITE);
        // Baseline so the text is centred vertically.
        canvas.drawText(text, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
    }
}
