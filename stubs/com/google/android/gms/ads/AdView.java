// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written for this project.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Banner view. Nothing is fetched: once loaded it draws a gray placeholder of the ad size,
 * centred in the view, with "Advertisement" written on it.
 */
public class AdView extends View {

    private String adUnitId;
    private AdSize adSize;
    private boolean loaded = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        invalidate();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        loaded = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!loaded)
            return;

        float density = getResources().getDisplayMetrics().density;
        float w = Math.min(getWidth(), adSize.getWidth() * density);
        float h = Math.min(getHeight(), adSize.getHeight() * density);
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;

        paint.setColor(Color.LTGRAY);
        canvas.drawRect(left, top, left + w, top + h, paint);

        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(h * 0.4f);
        // Baseline placed so the text sits in the vertical middle of the rect.
        canvas.drawText("Advertisement", left + w / 2, top + h / 2 - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
