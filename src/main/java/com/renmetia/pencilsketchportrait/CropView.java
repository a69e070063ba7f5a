/*
 * Draws a rotatable, bordered crop frame with flip-handle icons around an image region, and moves,
 * resizes and rotates that region in response to MultiTouchDetector callbacks. onBegin takes a
 * snapshot of the rectangle, angle and inverse-rotation matrix, then hit-tests the start point to
 * choose a handle. onDrag, onScale and onRotate treat the detector's deltas as totals since that
 * snapshot, rebuild imageRect from it, keep it near cropBounds, and call measure(0, 0). onMeasure
 * then sizes the view to the rectangle plus a button margin and rebuilds rotationMatrix for the
 * next gesture. An image rectangle must be set before the view is first measured.
 */
package com.renmetia.pencilsketchportrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.happysky.pencilsketch.R;
import com.share.ui.MultiTouchDetector;

public class CropView extends View implements View.OnTouchListener, MultiTouchDetector.Listener{
	/**
	 * The order of the constants matters: onDrag treats any ordinal strictly between FLIP_BTN and
	 * NONE as an edge handle, so inserting or reordering constants changes which handles resize an
	 * edge.
	 */
	enum CropHandle { DELETE_BTN, CONFIRM_BTN, RESIZE_BTN, FLIP_BTN, TOPBOUNDS, BOTTOMBOUNDS, LEFTBOUNDS, RIGHTBOUNDS, NONE }
	
	/**
	 * Icons drawn at the midpoints of the edges; each is scaled to a minBtnWidth square when
	 * drawn.
	 */
	private Bitmap horizontalFlipBitmap, verticalFlipBitmap;
	
	/**
	 * 30dp in pixels: the side of each corner hit zone and the margin around the image, half of
	 * which insets the border.
	 */
	private int minBtnWidth;
	/**
	 * 32dp in pixels: the side of each edge hit zone, and the unit for the minimum image size.
	 */
	private int boundsBtnSize;
	private Rect imageRect; //两点方式描述的图像，在中心坐标系下
	private DisplayMetrics displayMetrics;
	
	/**
	 * Rebuilt in onMeasure with the negated angle, so it maps rotated screen points back into the
	 * unrotated frame for hit-testing.
	 */
	private Matrix rotationMatrix; //控制图像旋转的矩阵
	private Paint borderPaint, bitmapPaint;
	
	/**
	 * The default sets both low bits, so both pairs of edge icons are drawn.
	 */
	private int drawFlags = 0xFF;
	private CropHandle touchedHandle = CropHandle.NONE;
	/**
	 * The required width-to-height ratio; zero or less means the sides resize independently.
	 */
	private double forcedRatio;
	private int degrees;
	
	/**
	 * Taken in onBegin and read by every later gesture callback; each stays null until the first
	 * gesture begins.
	 */
	private Matrix startMatrix;
	private Rect startRect;
	private int startDegrees;
	/**
	 * Compared directly with imageRect in every clamp, so it must use the same coordinates; it
	 * stays empty until setCropBounds is called.
	 */
	private Rect cropBounds;
	
	public CropView(Context context) {
		super(context);
		
		// loadBitmaps must run first because it sets the button sizes that every later layout and
		// hit test uses.
		loadBitmaps();
		initPaints();
	}

	/**
	 * Expects a point relative to the view's own unrotated top-left. Zones are checked in order
	 * and the first match wins; the comparisons are strict, so a point exactly on a zone edge
	 * falls through. For example, with minBtnWidth 90, the point (10, 10) returns DELETE_BTN.
	 */
	private CropHandle hitTestHandle(float[] pt) {
		if (pt[0] > 0 && pt[0] < minBtnWidth && pt[1] > 0 && pt[1] < minBtnWidth) {
			return CropHandle.DELETE_BTN;
		} else if (pt[0] > getMeasuredWidth() - minBtnWidth && pt[0] < getMeasuredWidth() && pt[1] > 0 && pt[1] < minBtnWidth) {
			return CropHandle.CONFIRM_BTN;
		} else if (pt[0] > getMeasuredWidth() - minBtnWidth && pt[0] < getMeasuredWidth() && pt[1] > getMeasuredHeight() - minBtnWidth && pt[1] < getMeasuredHeight()) {
			return CropHandle.RESIZE_BTN;
		} else if (pt[0] > 0 && pt[0] < minBtnWidth && pt[1] > getMeasuredHeight() - minBtnWidth && pt[1] < getMeasuredHeight()) {
			return CropHandle.FLIP_BTN;
		} else if (pt[0] > getMeasuredWidth() / 2 - boundsBtnSize / 2 && pt[0] < getMeasuredWidth() / 2 + boundsBtnSize / 2
				&& pt[1] > 0 && pt[1] < boundsBtnSize) {
			return CropHandle.TOPBOUNDS;
		} else if (pt[0] > getMeasuredWidth() / 2 - boundsBtnSize / 2 && pt[0] < getMeasuredWidth() / 2 + boundsBtnSize / 2
				&& pt[1] > getMeasuredHeight() - boundsBtnSize && pt[1] < getMeasuredHeight()) {
			return CropHandle.BOTTOMBOUNDS;
		} else if (pt[0] > 0 && pt[0] < boundsBtnSize
				&& pt[1] > getMeasuredHeight() / 2 - boundsBtnSize / 2 && pt[1] < getMeasuredHeight() / 2 + boundsBtnSize / 2) {
			return CropHandle.LEFTBOUNDS;
		} else if (pt[0] > getMeasuredWidth() - boundsBtnSize && pt[0] < getMeasuredWidth() 
				&& pt[1] > getMeasuredHeight() / 2 - boundsBtnSize / 2 && pt[1] < getMeasuredHeight() / 2 + boundsBtnSize / 2) {
			return CropHandle.RIGHTBOUNDS;
		} else {
			return CropHandle.NONE;
		}
	}
	
	private void loadBitmaps() {
		verticalFlipBitmap = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.reverse_vertical)).getBitmap();
		horizontalFlipBitmap = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.reverse)).getBitmap();
		displayMetrics = getContext().getResources().getDisplayMetrics();
		// At a density of 2.0 this gives 60 px; the int cast drops any fraction.
		minBtnWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		boundsBtnSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
	}
	
	/**
	 * Also creates the matrix and bounds objects that onMeasure and setCropBounds write into, so
	 * they exist before any measure pass.
	 */
	private void initPaints() {
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStrokeWidth(3);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.argb(255, 109, 228, 235));
		
		// Canvas.drawBitmap accepts a null paint and then draws with default settings.
		bitmapPaint = null;
		setOnTouchListener(this);
		rotationMatrix = new Matrix();
		cropBounds = new Rect();
	}
	
	/**
	 * Bit 0x01 draws the vertical flip handles at the top and bottom edges, bit 0x02 the horizontal ones at the left and right edges.
	 * @param flags
	 */
	public void setDrawFlags(int flags) {
		this.drawFlags = flags;
	}
	
	public void setCropBounds(int left, int top, int right, int bottom) {
		cropBounds.set(left, top, right, bottom);
	}
	
	@Override
	public boolean onScale(MultiTouchDetector detector) {
		float scale = detector.getScale();
		assert startRect != null;
		
		int startWidth = startRect.width();
		int imageWidth = imageRect.width();
		int startHeight = startRect.height();
		int imageHeight = imageRect.height();
		
		int newWidth = (int)(startWidth * scale);
		int newHeight = (int)(startHeight * scale);
		
		newWidth = Math.min(cropBounds.width(), newWidth);
		newHeight = Math.min(cropBounds.height(), newHeight);
		
		if (forcedRatio > 0) {
			if (newWidth > forcedRatio * newHeight) {
				newWidth = (int)(forcedRatio * newHeight);
			} else {
				newHeight = (int)(newWidth / forcedRatio);
			}
		}
		
		if (newWidth < boundsBtnSize * 2) {
			newWidth = boundsBtnSize * 2;
			if (forcedRatio > 0) {
				newHeight = (int)(newWidth / forcedRatio);
			}
		}
		
		if (newHeight < boundsBtnSize * 2) {
			newHeight = boundsBtnSize * 2;
			if (forcedRatio > 0) {
				newWidth = (int)(newHeight * forcedRatio);
			}
		}
		
		// Each side moves by half the difference using integer division, so an odd difference of 5
		// grows the width by only 4.
		imageRect.left -= (newWidth - imageWidth) / 2;
		imageRect.right += (newWidth - imageWidth) / 2;
		imageRect.top -= (newHeight - imageHeight) / 2;
		imageRect.bottom += (newHeight - imageHeight) / 2;
		
		// Each limit is the crop edge shifted by minus half a button width; the checks below
		// translate the rectangle without changing its size.
		int left = cropBounds.left - minBtnWidth / 2;
		int right = cropBounds.right - minBtnWidth / 2;
		int top = cropBounds.top - minBtnWidth / 2;
		int bottom = cropBounds.bottom - minBtnWidth / 2;
		
		if (imageRect.left < left) {
			imageRect.right =  imageRect.width() + left;
			imageRect.left = left;
		}
		
		if (imageRect.top < top) {
			imageRect.bottom = imageRect.height() + top;
			imageRect.top = top;
		}
		
		if (imageRect.right > right) {
			imageRect.left =  right - imageRect.width();
			imageRect.right = right;
		}
		
		if (imageRect.bottom > bottom) {
			imageRect.top =  bottom - imageRect.height();
			imageRect.bottom = bottom;
		}
		
		
		// Re-runs onMeasure so that the view size and rotationMatrix follow the new rectangle.
		measure(0, 0);
		return true;
	}
	
	public int getDegrees() {
		return degrees;
	}

	/**
	 * Returns the live field, so callers see later gesture changes and their edits affect this
	 * view.
	 */
	public Rect getImageRect() {
		return imageRect;
	}

	public int getMinBtnWidth() {
		return minBtnWidth;
	}
	
	/**
	 * Converts imageRect into the drawn image area inside the view. For example, with rect
	 * (0,0,200,100) and minBtnWidth 60, the view is 260x160, so left = 0 + 130 - 100 = 30, top = 0
	 * + 80 - 50 = 30, giving (30,30,230,130).
	 */
	public Rect getRealImageRegion() {
		int left = imageRect.left + getMeasuredWidth() / 2 - imageRect.width() / 2;
		int top = imageRect.top + getMeasuredHeight() / 2 - imageRect.height() / 2;
		return new Rect(left, top, imageRect.width() + left, imageRect.height() + top);
	}

    @Override
    public boolean onDrag(MultiTouchDetector detector) {
		float dx = detector.getDeltaX(), dy = detector.getDeltaY();
		float scale = detector.getScale();
		
		// An edge handle resizes symmetrically about the centre: the drag is projected onto the
		// rotated image's axis, and the result is added to both opposite edges.
		if (touchedHandle.ordinal() > CropHandle.FLIP_BTN.ordinal() && touchedHandle.ordinal() < CropHandle.NONE.ordinal()) { //边界拖动, 调整图像边点
			double radians = Math.toRadians(degrees);
			//x = x0cos(θ) +y0sin(θ), y = -x0sin(θ) + y0cos(θ)
			switch (touchedHandle) {
			case TOPBOUNDS:
			case BOTTOMBOUNDS: {
				double newImageHeight;
				if (touchedHandle == CropHandle.BOTTOMBOUNDS) {
					// Projects the drag onto the image's downward axis. At 0 degrees this is just
					// dy; at 90 degrees it is -dx.
					newImageHeight = dy * Math.cos(radians) - dx * Math.sin(radians);
				} else {
					// Negated so that dragging the top edge outward (upward) also grows the
					// height.
					newImageHeight = dx * Math.sin(radians) - dy * Math.cos(radians);
				}
								
				// The most each side may grow is half the spare height, computed with integer
				// division. For example, bounds 1000 and start 600 allow 200 per side.
				double boundsHeight = (cropBounds.height() - startRect.height()) / 2;
				if (forcedRatio > 0) {
					// Converts the spare width into height units so that growth under a fixed
					// ratio fits both directions.
					double boundsWidth = (cropBounds.width() - startRect.width()) / 2 / forcedRatio; 
					
					boundsHeight = Math.min(boundsHeight, boundsWidth);
					
					newImageHeight = Math.min(newImageHeight, boundsHeight);
					// Limits shrinking so the height stays at least minBtnWidth + boundsBtnSize.
					// For example, a start of 300 with 90 + 96 gives -57 per side, leaving 186.
					newImageHeight = Math.max(newImageHeight, -(startRect.height() - minBtnWidth - boundsBtnSize) / 2);
					
					// The matching shrink limit from the width, expressed in height units, so
					// neither side drops below the minimum.
					double newImageWidth = (-(startRect.width() - minBtnWidth - boundsBtnSize) / 2 / forcedRatio);
					
					newImageHeight = Math.max(newImageHeight, newImageWidth);		
					// The width change follows from the height change to keep the ratio.
					newImageWidth = newImageHeight * forcedRatio;
					
					imageRect.top = startRect.top - (int)newImageHeight;
					imageRect.bottom = startRect.bottom + (int)newImageHeight;
					
					imageRect.left = startRect.left - (int)newImageWidth;
					imageRect.right = startRect.right + (int)newImageWidth;
					
				} else {
					newImageHeight = Math.min(newImageHeight, boundsHeight);
					newImageHeight = Math.max(newImageHeight, -(startRect.height() - minBtnWidth - boundsBtnSize) / 2);
					
					imageRect.top = startRect.top - (int)newImageHeight;
					imageRect.bottom = startRect.bottom + (int)newImageHeight;
				}
				
				// After resizing, translates the rectangle back toward the limits; only one side
				// per axis is corrected.
				if (imageRect.left < cropBounds.left - minBtnWidth / 2) {
					imageRect.right += cropBounds.left - minBtnWidth / 2 - imageRect.left;
					imageRect.left += cropBounds.left - minBtnWidth / 2 - imageRect.left;
				} else if (imageRect.right > cropBounds.right - minBtnWidth / 2) {
					imageRect.left -=  imageRect.right - cropBounds.right + minBtnWidth / 2;
					imageRect.right -= imageRect.right - cropBounds.right + minBtnWidth / 2;
				}
				
				if (imageRect.top < cropBounds.top - minBtnWidth / 2) {
					imageRect.bottom += cropBounds.top - minBtnWidth / 2 - imageRect.top;
					imageRect.top += cropBounds.top - minBtnWidth / 2 - imageRect.top;
				} else if (imageRect.bottom > cropBounds.bottom - minBtnWidth / 2) {
					imageRect.top -= imageRect.bottom - cropBounds.bottom + minBtnWidth / 2;
					imageRect.bottom -= imageRect.bottom - cropBounds.bottom + minBtnWidth / 2;
				}
				break;
			}
				
			case LEFTBOUNDS:
			case RIGHTBOUNDS: {
				double newImageWidth;

				if (touchedHandle == CropHandle.RIGHTBOUNDS) {
					// Projects the drag onto the image's rightward axis; at 0 degrees this is just
					// dx.
					newImageWidth = dx * Math.cos(radians) + dy * Math.sin(radians);
				} else {
					newImageWidth = -dx * Math.cos(radians) - dy * Math.sin(radians);
				}
				double boundsWidth = (cropBounds.width() - startRect.width()) / 2;
				if (forcedRatio > 0) {
					// Converts the spare height into width units by multiplying by the ratio.
					double boundsHeight = (cropBounds.height() - startRect.height()) / 2 * forcedRatio; 
					
					boundsWidth = Math.min(boundsWidth, boundsHeight);
					
					newImageWidth = Math.min(newImageWidth, boundsWidth);
					newImageWidth = Math.max(newImageWidth, -(startRect.width() - minBtnWidth - boundsBtnSize) / 2);
					
					double newImageHeight = (-(startRect.height() - minBtnWidth - boundsBtnSize) / 2 * forcedRatio);
					
					newImageWidth = Math.max(newImageWidth, newImageHeight);
					
					imageRect.left = startRect.left - (int)newImageWidth;
					imageRect.right = startRect.right + (int)newImageWidth;
					
					newImageHeight = newImageWidth / forcedRatio;
					
					imageRect.top = startRect.top - (int)newImageHeight;
					imageRect.bottom = startRect.bottom + (int)newImageHeight;
					
				} else {
					newImageWidth = Math.min(newImageWidth, boundsWidth);
					newImageWidth = Math.max(newImageWidth, -(startRect.width() - minBtnWidth - boundsBtnSize) / 2);
					
					imageRect.left = startRect.left - (int)newImageWidth;
					imageRect.right = startRect.right + (int)newImageWidth;
				}
				
				if (imageRect.left < cropBounds.left - minBtnWidth / 2) {
					imageRect.right += cropBounds.left - minBtnWidth / 2 - imageRect.left;
					imageRect.left += cropBounds.left - minBtnWidth / 2- imageRect.left;
				} else if (imageRect.right > cropBounds.right - minBtnWidth / 2) {
					imageRect.left -=  imageRect.right - cropBounds.right + minBtnWidth / 2;
					imageRect.right -= imageRect.right - cropBounds.right + minBtnWidth / 2;
				}
				
				if (imageRect.top < cropBounds.top - minBtnWidth / 2) {
					imageRect.bottom += cropBounds.top - minBtnWidth / 2 - imageRect.top;
					imageRect.top += cropBounds.top - minBtnWidth / 2 - imageRect.top;
				} else if (imageRect.bottom > cropBounds.bottom - minBtnWidth / 2) {
					imageRect.top -= imageRect.bottom - cropBounds.bottom + minBtnWidth / 2;
					imageRect.bottom -= imageRect.bottom - cropBounds.bottom + minBtnWidth / 2;
				}
				break;
			}
			}
		} else {
			// A plain drag or pinch with no edge handle: it moves by the delta and scales about
			// the centre, starting from the snapshot.
			if (startRect == null) return true;
			assert imageRect != null;

			// Half of the growth from the scale. For example, a width of 200 at scale 1.2 moves
			// left by -20 and right by +20, before dx is added.
			int widthDiff = (int)((scale - 1) * startRect.width() / 2);
			int heightDiff = (int)((scale - 1) * startRect.height() / 2);
			int newLeft = startRect.left + (int)dx - widthDiff;
			int newTop = startRect.top + (int)dy - heightDiff;
			int newRight = startRect.right + (int)dx + widthDiff;
			int newBottom = startRect.bottom + (int)dy + heightDiff;
			
			int boundsLeft = cropBounds.left;
			int boundsTop = cropBounds.top;
			int boundsRight = cropBounds.right;
			int boundsBottom = cropBounds.bottom;
			// Clamping translates instead of clipping, which keeps the size computed above.
			if (newLeft < boundsLeft - minBtnWidth / 2) {
				newRight += boundsLeft - minBtnWidth / 2 - newLeft;
				newLeft = boundsLeft - minBtnWidth / 2;
			} else if (newRight > boundsRight - minBtnWidth / 2) {
				newLeft -= newRight - (boundsRight - minBtnWidth / 2);
				newRight = boundsRight - minBtnWidth / 2;
			}
			
			if (newTop < boundsTop - minBtnWidth / 2) {
				newBottom += boundsTop - minBtnWidth / 2 - newTop;
				newTop = boundsTop - minBtnWidth / 2;
			} else if (newBottom > boundsBottom - minBtnWidth / 2) {
				newTop -= newBottom - (boundsBottom - minBtnWidth / 2);
				newBottom = boundsBottom - minBtnWidth / 2;
			}
			imageRect.set(newLeft, newTop, newRight, newBottom);
		}
		
		measure(0, 0);
    	// Requests a redraw after the size and matrix update.
    	postInvalidate();
		return true;
	}

	@Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// The outer save lets the rotation be undone at the end; each icon also gets its own save
    	// so its translate and scale do not build up.
    	int layerId = canvas.save();
    	
    	// Rotates about the view centre by the current angle, so the border and icons turn
    	// together.
    	canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
    	canvas.rotate(degrees);
        canvas.translate(-getMeasuredWidth() / 2, -getMeasuredHeight() / 2);
    	
		canvas.drawRect(minBtnWidth / 2, minBtnWidth / 2,
				getMeasuredWidth() - minBtnWidth / 2, getMeasuredHeight() - minBtnWidth / 2, borderPaint);
		
		if ((drawFlags & 0x02) != 0) {
			
			int layerId1 = canvas.save();
			canvas.translate(0, getMeasuredHeight() / 2 - boundsBtnSize / 2);
			// The icon is scaled to a minBtnWidth square but positioned using boundsBtnSize,
			// matching the edge hit zones in hitTestHandle.
			canvas.scale(1.0f * minBtnWidth / horizontalFlipBitmap.getWidth(), 1.0f * minBtnWidth / horizontalFlipBitmap.getHeight());
			canvas.drawBitmap(horizontalFlipBitmap, 0, 0, bitmapPaint);
			canvas.restoreToCount(layerId1);
			
			
			int layerId2 = canvas.save();
			canvas.translate(getMeasuredWidth() - boundsBtnSize, getMeasuredHeight() / 2 - boundsBtnSize / 2);
			canvas.scale(1.0f * minBtnWidth / horizontalFlipBitmap.getWidth(), 1.0f * minBtnWidth / horizontalFlipBitmap.getHeight());
			canvas.drawBitmap(horizontalFlipBitmap, 0, 0, bitmapPaint);
			canvas.restoreToCount(layerId2);
		}
		
		if ((drawFlags & 0x01) != 0) {
			int layerId1 = canvas.save();
			canvas.translate(getMeasuredWidth() / 2 - boundsBtnSize / 2, 0);
			canvas.scale(1.0f * minBtnWidth / verticalFlipBitmap.getWidth(), 1.0f * minBtnWidth / verticalFlipBitmap.getHeight());
			canvas.drawBitmap(verticalFlipBitmap, 0, 0, bitmapPaint);
			canvas.restoreToCount(layerId1);
			
			int layerId2 = canvas.save();
			canvas.translate(getMeasuredWidth() / 2 - boundsBtnSize / 2, getMeasuredHeight() - boundsBtnSize);
			canvas.scale(1.0f * minBtnWidth / verticalFlipBitmap.getWidth(), 1.0f * minBtnWidth / verticalFlipBitmap.getHeight());
			canvas.drawBitmap(verticalFlipBitmap, 0, 0, bitmapPaint);
			canvas.restoreToCount(layerId2);
		}
		
		canvas.restoreToCount(layerId);
    }
    
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	int measuredWidth = imageRect.width() < minBtnWidth + boundsBtnSize ? minBtnWidth * 2 + boundsBtnSize : imageRect.width() + minBtnWidth;
    	int measuredHeight = imageRect.height() < minBtnWidth + boundsBtnSize ? minBtnWidth * 2 + boundsBtnSize : imageRect.height() + minBtnWidth;
    	setMeasuredDimension(measuredWidth, measuredHeight);
    	
    	rotationMatrix.reset();
    	// The pivot is the rectangle's offset plus half the view, and the negative angle makes
    	// this the inverse of the rotation in onDraw.
    	rotationMatrix.setRotate(-degrees, imageRect.left + getMeasuredWidth() / 2, imageRect.top + getMeasuredHeight() / 2);
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so touches are not consumed here.
		return false; //do nothing
	}
    
    /**
     * Does not remeasure or redraw; onRotate calls measure itself afterwards.
     */
    public void setDegrees(int degrees) {
		this.degrees = degrees;
	}
	
	public void setForcedRatio(double forcedRatio) {
		this.forcedRatio = forcedRatio;
	}
    
	/**
	 * Keeps the caller's Rect object, which the gestures then change in place; requestLayout
	 * triggers onMeasure with it.
	 */
	public void setImageRect(Rect rect) {
		this.imageRect = rect;
		requestLayout();
    }

    @Override
	public boolean onRotate(MultiTouchDetector detector) {
		int rotation = (int)detector.getRotation();
		setDegrees(startDegrees + rotation);
    	
    	measure(0, 0);
		return true;
	}

	@Override
	public boolean onTap(MultiTouchDetector detector) {
		return false;
	}

    @Override
 	public boolean onBegin(MultiTouchDetector detector) {
     	startMatrix = new Matrix(rotationMatrix);
     	startRect = new Rect(imageRect);
     	startDegrees = degrees;
     	
     	PointF startPoint = detector.getStartPoint();
     	assert startMatrix != null;
     	
     	float[] startPt = {startPoint.x, startPoint.y};
     	// Undoes the rotation so the point can be compared with unrotated zones.
     	startMatrix.mapPoints(startPt);
     	
     	// Subtracting the rectangle's offset gives coordinates relative to the view's top-left,
     	// which is what hitTestHandle expects.
     	startPt[0] -= startRect.left;
    	startPt[1] -= startRect.top;
    	
    	touchedHandle = hitTestHandle(startPt);
		return false;
     }

     @Override
     public void onEnd(MultiTouchDetector detector) {
     }

}
