package jp.zallalix.android.ideamemo.freedrawview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Transparent drawing surface. Each finger stroke becomes a Path that keeps a copy of the paint
 * it was drawn with. Undone strokes wait in a redo list until a new stroke clears it.
 */
public class FreeDrawView extends View {

    private static class Stroke {
        final Path path;
        final Paint paint;

        Stroke(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Stroke> mStrokes = new ArrayList<>();
    private final ArrayList<Stroke> mRedoStrokes = new ArrayList<>();
    private Path mCurrentPath;     // stroke being drawn, null between strokes
    private boolean mMoved;
    private ResizeBehaviour mResizeBehaviour = ResizeBehaviour.CROP;
    private PathRedoUndoCountChangeListener mListener;

    public FreeDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    // Keeps the alpha set by setPaintAlpha.
    public void setPaintColor(int color) {
        int alpha = mPaint.getAlpha();
        mPaint.setColor(color);
        mPaint.setAlpha(alpha);
    }

    public void setPaintWidthPx(float widthPx) {
        mPaint.setStrokeWidth(widthPx);
    }

    public void setPaintWidthDp(float widthDp) {
        mPaint.setStrokeWidth(widthDp * getResources().getDisplayMetrics().density);
    }

    public void setPaintAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    // With CROP the strokes stay as they are when the size changes, so nothing else is done.
    public void setResizeBehaviour(ResizeBehaviour behaviour) {
        mResizeBehaviour = behaviour;
    }

    // Does not call the listener; the counts are reported only when they change.
    public void setPathRedoUndoCountChangeListener(PathRedoUndoCountChangeListener listener) {
        mListener = listener;
    }

    public void undoLast() {
        if (mStrokes.isEmpty()) return;
        mRedoStrokes.add(mStrokes.remove(mStrokes.size() - 1));
        countsChanged();
    }

    public void redoLast() {
        if (mRedoStrokes.isEmpty()) return;
        mStrokes.add(mRedoStrokes.remove(mRedoStrokes.size() - 1));
        countsChanged();
    }

    public void clearDraw() {
        mStrokes.clear();
        mRedoStrokes.clear();
        mCurrentPath = null;
        countsChanged();
    }

    private void countsChanged() {
        invalidate();
        if (mListener != null) {
            mListener.onUndoCountChanged(mStrokes.size());
            mListener.onRedoCountChanged(mRedoStrokes.size());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentPath = new Path();
                mCurrentPath.moveTo(x, y);
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentPath == null) return false;
                mCurrentPath.lineTo(x, y);
                mMoved = true;
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrentPath == null) return false;
                // A tap without a move still leaves a dot (round caps on a tiny line).
                mCurrentPath.lineTo(mMoved ? x : x + 0.1f, y);
                mStrokes.add(new Stroke(mCurrentPath, new Paint(mPaint)));
                mRedoStrokes.clear();
                mCurrentPath = null;
                countsChanged();
                return true;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : mStrokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        if (mCurrentPath != null) {
            canvas.drawPath(mCurrentPath, mPaint);
        }
    }
}
