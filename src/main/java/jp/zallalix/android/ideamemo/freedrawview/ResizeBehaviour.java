package jp.zallalix.android.ideamemo.freedrawview;

/**
 * What FreeDrawView does with its strokes when its size changes.
 * CROP keeps them as they are; whatever falls outside the new size is cut off.
 */
public enum ResizeBehaviour {
    CROP
}
