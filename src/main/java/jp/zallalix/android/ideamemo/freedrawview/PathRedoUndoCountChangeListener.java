package jp.zallalix.android.ideamemo.freedrawview;

/**
 * Told by FreeDrawView whenever the number of strokes to undo or to redo changes.
 */
public interface PathRedoUndoCountChangeListener {
    void onUndoCountChanged(int undoCount);

    void onRedoCountChanged(int redoCount);
}
