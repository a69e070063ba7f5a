/*
 * Shows a bitmap fitted and centred in the view, shades everything outside a movable crop box
 * drawn by a CropView, and cuts the selected area out of the bitmap. setAspectRatio must be called
 * before the view is drawn or touched, because it creates the crop box that onDraw and the gesture
 * callbacks use. Touches pass through MultiTouchDetector, whose begin, drag and scale callbacks
 * are forwarded to the crop box before a repaint. updateCropBox, run on every measure and ratio
 * change, recomputes the displayed image rect and the largest centred box of the chosen ratio;
 * getCroppedImage scales that box into bitmap pixels.
 */
package com.renmetia.pencilsketchportrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.share.ui.MultiTouchDetector;

/**
 * 
 * Image view with a movable crop box drawn over it.
 * 
 */

public class CropImageView extends ImageView implements View.OnTouchListener,
        MultiTouchDetector.Listener {

    /**
     * Created by setAspectRatio; null until then.
     */
    private CropView cropBox;

    /**
     * Displayed image area in view coordinates, refreshed by computeImageBounds and read by
     * getCroppedImage.
     */
    private Rect imageBounds;

    private Paint overlayPaint;

    /**
     * Box width divided by height; 1 when no ratio is forced.
     */
    private double aspectRatio;

    private MultiTouchDetector touchHandler;

    public CropImageView(Context context) {
        super(context);
        this.initView();
    }

    private void initView() {
        this.setOnTouchListener(this);
        touchHandler = new MultiTouchDetector(this);
        imageBounds = new Rect();
        overlayPaint = new Paint();
        overlayPaint.setDither(true);
        overlayPaint.setARGB(120, 0, 0, 0);
    }

    /**
     * Example: image shown at 1000x600 with ratio 1 gives 1000/600 = 1.67 > 1, so width becomes
     * 600 and the box is 600x600, filling the image along its shorter side.
     */
    private void updateCropBox() {
        if (cropBox == null) {
            return;
        }
        this.computeImageBounds();
        int cropBoxWidth = imageBounds.width();
        int cropBoxHeight = imageBounds.height();
        if (cropBoxWidth / (float) cropBoxHeight > aspectRatio) {
            cropBoxWidth = (int) (cropBoxHeight * aspectRatio);
        } else {
            cropBoxHeight = (int) (cropBoxWidth / aspectRatio);
        }
        // The stored rect sits minBtnWidth/2 up and left of the visible box; onDraw and
        // getCroppedImage add that back. Example: view 1000x800, box 600x600, minBtnWidth 40 gives
        // left 180, top 80.
        int top = ((getHeight() - cropBoxHeight - cropBox.getMinBtnWidth()) / 2);
        int left = ((getWidth() - cropBoxWidth - cropBox.getMinBtnWidth()) / 2);
        cropBox.getImageRect().set(left, top, left + cropBoxWidth,
                top + cropBoxHeight);
        // Passes the displayed image area to the crop box as its bounds.
        cropBox.setCropBounds(imageBounds.left, imageBounds.top,
                imageBounds.right, imageBounds.bottom);
    }

    // Computes where the image is drawn when it is fitted
    // and centered inside the view
    private void computeImageBounds() {
        int viewWidth = this.getMeasuredWidth();
        int viewHeight = this.getMeasuredHeight();
        // Local variable shadowing the field; it holds the drawable's own size, while the field
        // receives the fitted result below.
        Rect imageBounds = this.getDrawable().getBounds();
        int imageWidth = imageBounds.width();
        int imageHeight = imageBounds.height();

        // Example: image 2000x1000 in view 1000x800: 2 > 1.25, so height becomes 1000*1000/2000 =
        // 500 and width 1000, then left 0 and top 150.
        if (imageWidth / (float) imageHeight > viewWidth / (float) viewHeight) {
            imageHeight = (int) (imageHeight * viewWidth / (float) imageWidth);
            imageWidth = viewWidth;
        } else {
            imageWidth = (int) ((float) viewHeight * imageWidth / imageHeight);
            imageHeight = viewHeight;
        }
        int left = (viewWidth - imageWidth) / 2;
        int top = (viewHeight - imageHeight) / 2;
        this.imageBounds.set(left, top, left + imageWidth, top + imageHeight);
    }

    public void setAspectRatio(int x, int y) {
        cropBox = new CropView(this.getContext());
        Rect cropRect = new Rect();
        cropBox.setDrawFlags(3);
        cropBox.setImageRect(cropRect);
        // A zero or negative part means a free ratio: the box gets -1 but aspectRatio is 1, so the
        // first box is square.
        if (x > 0 && y > 0) {
            aspectRatio = 1.0f * x / y;
            cropBox.setForcedRatio(aspectRatio);
        } else {
            cropBox.setForcedRatio(-1);
            aspectRatio = 1;
        }
        updateCropBox();
        cropBox.measure(0, 0);
    }

    @Override
    public boolean onScale(MultiTouchDetector detector) {
        cropBox.onScale(detector);
        this.postInvalidate();
        return false;
    }

    /**
     * Same ratio logic as setAspectRatio but keeps the existing crop box and repaints, so
     * setAspectRatio must have run before.
     */
    public void updateAspectRatio(int x, int y) {
        if (x > 0 && y > 0) {
            aspectRatio = 1.0f * x / y;
            cropBox.setForcedRatio(aspectRatio);
        } else {
            cropBox.setForcedRatio(-1);
            aspectRatio = 1;
        }
        updateCropBox();
        cropBox.measure(0, 0);
        this.postInvalidate();
    }

    @Override
    public boolean onDrag(MultiTouchDetector detector) {
        cropBox.onDrag(detector);
        this.postInvalidate();
        return true;
    }

    @Override
    public boolean onRotate(MultiTouchDetector detector) {
        return false;
    }

    @Override
    public boolean onTap(MultiTouchDetector detector) {
        return false;
    }

    @Override
    public boolean onBegin(MultiTouchDetector detector) {
        return cropBox.onBegin(detector);
    }

    @Override
    public void onEnd(MultiTouchDetector detector) {
    	
    }

    // Maps the crop box from view coordinates to bitmap pixels;
    // returns null when the area does not fit inside the bitmap.
    public Bitmap getCroppedImage() {

        Bitmap originBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        Rect areaRect = cropBox.getImageRect();

        // Adds back the half-button offset that updateCropBox subtracted, giving the visible box
        // corner.
        int left = areaRect.left + cropBox.getMinBtnWidth() / 2;
        int top = areaRect.top + cropBox.getMinBtnWidth() / 2;
        int width = areaRect.width();
        int height = areaRect.height();

        // One scale serves both axes because computeImageBounds keeps the image's aspect ratio.
        // Example: a 2000-pixel-wide bitmap shown 1000 wide gives ratio 2, so a box 100 right of
        // the image edge and 300 wide becomes dLeft 200 and dWidth 600.
        double ratio = originBitmap.getWidth() / (float) imageBounds.width();

        int dLeft = (int) ((left - imageBounds.left) * ratio);
        int dTop = (int) ((top - imageBounds.top) * ratio);
        int dWidth = (int) (width * ratio);
        int dHeight = (int) (height * ratio);

        // Only the corner is clamped; width and height are not, so a box reaching past the bitmap
        // edge fails the check below.
        dLeft = Math.max(0, Math.min(dLeft, originBitmap.getWidth()));
        dTop = Math.max(0, Math.min(dTop, originBitmap.getHeight()));

        if (dLeft + dWidth <= originBitmap.getWidth()
                && dTop + dHeight <= originBitmap.getHeight() && dLeft >= 0
                && dTop >= 0 && dWidth > 0 && dHeight > 0) {

            return Bitmap.createBitmap(originBitmap, dLeft, dTop,
                    dWidth, dHeight);
        } else {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Saves the canvas so the translate below is undone after the crop box draws.
        int numOfSavedState = canvas.save();

        // Darken everything outside the crop box
        Rect rect = cropBox.getImageRect();
        // Four bands shade the view: full-width strips above and below the box, then left and
        // right strips between them, leaving the box itself clear.
        canvas.drawRect(0, 0, getMeasuredWidth(),
                rect.top + cropBox.getMinBtnWidth() / 2, overlayPaint);
        canvas.drawRect(
                0,
                rect.bottom + cropBox.getMinBtnWidth() / 2,
                getMeasuredWidth(),
                getMeasuredHeight(), overlayPaint);

        canvas.drawRect(
                0,
                rect.top + cropBox.getMinBtnWidth() / 2,
                rect.left + cropBox.getMinBtnWidth() / 2,
                rect.bottom + cropBox.getMinBtnWidth() / 2, overlayPaint);
        canvas.drawRect(
                rect.right + cropBox.getMinBtnWidth() / 2,
                rect.top + cropBox.getMinBtnWidth() / 2,
                getMeasuredWidth(),
                rect.bottom + cropBox.getMinBtnWidth() / 2, overlayPaint);

        // Moves the origin to the stored rect's corner so the crop box draws in its own
        // coordinates.
        canvas.translate(rect.left, rect.top);
        cropBox.draw(canvas);
        canvas.restoreToCount(numOfSavedState);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Recomputed on every measure because the view size decides the image bounds;
        // updateCropBox returns early while there is no crop box.
        this.updateCropBox();
        if (cropBox != null) {
            cropBox.measure(0, 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The detector's return value decides whether the touch is consumed.
        return touchHandler.onTouchEvent(event);
    }
}
