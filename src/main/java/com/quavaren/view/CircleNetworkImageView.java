/*
 * Shows its current image cropped to a circle that fills the view, optionally ringed by a stroked
 * border. Every image setter and every size or border change funnels into setup(), which turns the
 * image into a Bitmap, builds a clamped BitmapShader with a center-crop matrix for the inner
 * rectangle, then invalidates. onDraw only paints two circles from that cached state. Calls to
 * setup() made while the superclass constructor runs are deferred through _ready and _setupPending
 * until the border attributes have been read.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

import java.util.Locale;

/**
 * Draws a Bitmap as a circle, with an optional border.
 */
public class CircleNetworkImageView extends NetworkImageView {

    /**
     * Only scale type accepted; setScaleType rejects any other, and setup() computes its own
     * center-crop, so drawing does not depend on the superclass scaling.
     */
    public static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;
    /**
     * Pixel format for bitmaps rendered from non-bitmap drawables in getBitmapFromDrawable.
     */
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Area the image circle is fitted to; equals _borderRect, or _borderRect inset by the border
     * width when the border does not overlay the image.
     */
    public final RectF _drawableRect = new RectF();
    /**
     * Full view bounds that the stroked border ring is fitted to, recomputed by setup().
     */
    public final RectF _borderRect = new RectF();

    /**
     * Maps bitmap pixels into _drawableRect with one scale and an offset; installed as the
     * shader's local matrix.
     */
    public final Matrix _shaderMatrix = new Matrix();
    /**
     * Fills the image circle through the bitmap shader.
     */
    public final Paint _bitmapPaint = new Paint();
    /**
     * Strokes the border ring; color, width and style are reapplied on every setup().
     */
    public final Paint _borderPaint = new Paint();

    public int _borderColor = Color.BLACK;
    public int _borderWidth = 0;

    /**
     * Bitmap form of the current image, kept in step by every image setter; while it is null,
     * setup() does nothing.
     */
    public Bitmap _bitmap;
    public BitmapShader _bitmapShader;
    public int _bitmapWidth;
    public int _bitmapHeight;

    /**
     * Radius of the image circle, written by setup() and read by onDraw; stays zero or stale until
     * setup() has run with a bitmap and a real size.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public float _drawableRadius;
    public float _borderRadius;

    @SuppressWarnings("FieldCanBeLocal")
    public ColorFilter _colorFilter;

    /**
     * False while the superclass constructor runs, so any setup() call made from inside it only
     * sets _setupPending. Because _setupPending and _bitmap have no initializers, values assigned
     * during super() survive.
     */
    public final boolean _ready;
    public boolean _setupPending;
    /**
     * True lets the image fill the whole view with the border drawn over its rim; false insets the
     * image by the border width.
     */
    public boolean _borderOverlay;

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Fields with initializers, such as border color and width, are assigned only after super()
     * returns and are then overwritten from the styled attributes, so the pending setup runs last
     * to see those values.
     */
    @SuppressWarnings("deprecation")
    public CircleNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleNetworkImageView, defStyle, 0);

        // border width, border color, border overlay
        _borderWidth = a.getDimensionPixelSize(2, 0);
        _borderColor = a.getColor(0, Color.BLACK);
        _borderOverlay = a.getBoolean(1, false);

        a.recycle();

        // Goes straight to the superclass because this class's setScaleType only validates and
        // never passes the value on.
        super.setScaleType(SCALE_TYPE);
        _ready = true;

        // Replays a setup() that was requested during super() and skipped because _ready was still
        // false.
        if (_setupPending) {
            setup();
            _setupPending = false;
        }
    }

    public int getBorderColor() {
        return _borderColor;
    }

    public int getBorderWidth() {
        return _borderWidth;
    }

    @Override
    public ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    /**
     * Draws nothing without a drawable. Centers use integer division, so a 101-pixel-wide view
     * centers at 50. The ring is skipped at zero width because a Paint with stroke width 0 would
     * still draw a hairline.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }

        canvas.drawCircle(getWidth() / 2, getHeight() / 2, _drawableRadius, _bitmapPaint);
        if (_borderWidth != 0) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, _borderRadius, _borderPaint);
        }
    }

    /**
     * Every radius and rectangle in setup() depends on the view size, so they are rebuilt on each
     * size change.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setup();
    }

    /**
     * Turning adjustViewBounds on throws; false is accepted but never forwarded to the superclass.
     */
    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported");
        }
    }

    /**
     * A color change needs no new geometry, so only the paint is updated and the view redrawn; the
     * same color is a no-op.
     */
    public void setBorderColor(int borderColor) {
        if (borderColor == _borderColor) {
            return;
        }

        _borderColor = borderColor;
        _borderPaint.setColor(borderColor);
        invalidate();
    }

    public void setBorderColorResource(int borderColorRes) {
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    /**
     * Changes which rectangle the image is fitted to, so the whole geometry is rebuilt.
     */
    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == _borderOverlay) {
            return;
        }

        _borderOverlay = borderOverlay;
        setup();
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == _borderWidth) {
            return;
        }

        _borderWidth = borderWidth;
        setup();
    }

    /**
     * Compared by reference, so an equal but distinct filter object is still applied; only the
     * paint changes, so no setup() is needed.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        if (cf == _colorFilter) {
            return;
        }

        _colorFilter = cf;
        _bitmapPaint.setColorFilter(cf);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Stored as given, while the other image setters convert the drawable the superclass ends
        // up holding.
        _bitmap = bm;
        setup();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        _bitmap = getBitmapFromDrawable(drawable);
        setup();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Reads back the drawable the superclass resolved from the resource rather than decoding
        // it again.
        _bitmap = getBitmapFromDrawable(getDrawable());
        setup();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        _bitmap = getBitmapFromDrawable(getDrawable());
        setup();
    }

    /**
     * CENTER_CROP is accepted silently and anything else throws; the value is never forwarded.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format(Locale.US, "ScaleType %s not supported.", scaleType));
        }
    }

    /**
     * Geometry: a stroke is centered on its path, so a radius of (side - width) / 2 puts the
     * ring's outer edge on the view edge.
     */
    public final void setup() {
        if (!_ready) {
            _setupPending = true;
            return;
        }

        if (_bitmap == null) {
            return;
        }

        _bitmapShader = new BitmapShader(_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        _bitmapPaint.setAntiAlias(true);
        _bitmapPaint.setShader(_bitmapShader);

        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setAntiAlias(true);
        _borderPaint.setColor(_borderColor);
        _borderPaint.setStrokeWidth(_borderWidth);

        _bitmapHeight = _bitmap.getHeight();
        _bitmapWidth = _bitmap.getWidth();

        _borderRect.set(0, 0, getWidth(), getHeight());
        // For a 100x80 view with a 4-pixel border, min((80-4)/2, (100-4)/2) = 38, and the stroke
        // spans radii 36 to 40, touching the top and bottom edges.
        _borderRadius = Math.min((_borderRect.height() - _borderWidth) / 2, (_borderRect.width() - _borderWidth) / 2);

        _drawableRect.set(_borderRect);
        if (!_borderOverlay) {
            // In that example the rect becomes 92x72 at (4,4), giving an image radius of 36,
            // exactly the ring's inner edge.
            _drawableRect.inset(_borderWidth, _borderWidth);
        }
        _drawableRadius = Math.min(_drawableRect.height() / 2, _drawableRect.width() / 2);

        float dy = 0;
        float dx = 0;
        float scale;

        _shaderMatrix.set(null);

        // Cross-multiplied aspect comparison: true when the bitmap is relatively wider, so height
        // sets the scale and the excess width is centered with a negative dx. A 200x100 bitmap in
        // the 92x72 rect gives 14400 > 9200, scale 0.72, scaled width 144, dx = (92-144)/2 = -26.
        if (_bitmapWidth * _drawableRect.height() > _drawableRect.width() * _bitmapHeight) {
            scale = _drawableRect.height() / (float) _bitmapHeight;
            dx = (_drawableRect.width() - _bitmapWidth * scale) * 0.5f;
        } else {
            scale = _drawableRect.width() / (float) _bitmapWidth;
            dy = (_drawableRect.height() - _bitmapHeight * scale) * 0.5f;
        }

        _shaderMatrix.setScale(scale, scale);
        // Offsets are rounded with (int)(d + 0.5f), which truncates toward zero, so -26 becomes
        // -25; adding the rect's left and top moves them into view coordinates, giving (-21, 4) in
        // the example.
        _shaderMatrix.postTranslate((int) (dx + 0.5f) + _drawableRect.left, (int) (dy + 0.5f) + _drawableRect.top);
        _bitmapShader.setLocalMatrix(_shaderMatrix);

        invalidate();
    }

    /**
     * Returns the bitmap itself for a BitmapDrawable, otherwise renders the drawable into a new
     * ARGB_8888 bitmap. Returns null on null input, when the drawable has no usable size, or when
     * memory runs out.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                // A ColorDrawable is a single color, so a 2x2 bitmap carries it and the clamped
                // shader stretches it over the circle.
                bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            } else {
                // Drawables with no intrinsic size report -1 here, and createBitmap rejects
                // non-positive sizes with an IllegalArgumentException, which is caught below.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            // Bounds are set to the new bitmap's size before drawing so the drawable fills it
            // exactly.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
