package com.quavaren.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import java.util.Locale;

public class ProgressRingController implements View.OnClickListener
{
    /**
     * Implemented by clients that need to receive click events from this widget.
     */
    public interface OnClickListener
    {
        void onClick (ProgressRingController source);
    }

    /**
     * @param container         The container view. This view will be assigned an OnClickListener
     *                          that accepts clicks and passes them on using an OnClickListener,
     *                          supplied using the {@link #setOnClickListener(OnClickListener)}
     *                          method. The container will also be set to visible or invisible on
     *                          subsequent {@link #show} and {@link #hide} calls.
     * @param progressBarID     The ID of the progress bar to manage.
     * @param textViewID        The ID of the text view to manage. This view displays either a
     *                          percentage or the progress value.
     * @param showPercentage    Whether to display percentage.
     */
    public ProgressRingController(View container, int progressBarID, int textViewID, boolean showPercentage) {
        // Both IDs must resolve inside the container; the casts throw if the views have other
        // types.
        this(container, (ProgressBar)container.findViewById(progressBarID),
                (TextView)container.findViewById(textViewID), showPercentage);
    }

    public Object getTag () {
        return _tag;
    }

    public void hide () {
        _container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick (View v) {
        if (_onClickListener != null) {
            _onClickListener.onClick(this);
        }
    }

    public void setMax (int m) {
        _progressBar.setMax(m);
    }

    public void setOnClickListener (OnClickListener l) {
        _onClickListener = l;
    }

    public void setProgress (int p) {
        _progressBar.setProgress(p);
        updateLabel(p);
    }

    /**
     * Tints the background and progress layers separately when the drawable is layered, otherwise
     * tints the whole drawable with the progress color.
     */
    public void setProgressColors (@ColorInt int progressColor, @ColorInt int backgroundColor) {
        Drawable progressDrawable = _progressBar.getProgressDrawable();
        if (progressDrawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable)progressDrawable;
            Drawable background = layers.findDrawableByLayerId(android.R.id.background);
            if (background != null) {
                // MULTIPLY tints the layer's existing pixels rather than replacing them.
                background.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            }
            Drawable progress = layers.findDrawableByLayerId(android.R.id.progress);
            if (progress != null) {
                progress.setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
            }
        }
        else {
            progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setTag (Object tag) {
        _tag = tag;
    }

    public void setTextColor (@ColorInt int c) {
        _label.setTextColor(c);
    }

    public void show (){
        _container.setVisibility(View.VISIBLE);
    }

    /**
     * Registers itself as the container's click listener and fills the label from the bar's
     * current progress.
     */
    public ProgressRingController (View container, ProgressBar progressBar, TextView label, boolean showPercentage) {
        _container = container;
        _container.setOnClickListener(this);
        _progressBar = progressBar;
        _label = label;
        _showPercentage = showPercentage;
        updateLabel(-1);
    }

    // A negative progress shows the bar's current progress.
    public final void updateLabel (int progress) {
        // Negative values cannot come from a real progress, so -1 serves as a marker for reading
        // the bar.
        if (progress < 0) {
            progress = _progressBar.getProgress();
        }
        if (_showPercentage) {
            // With a max of 0 the ratio is not finite and the label shows that value; e.g. 37 of
            // 200 gives 18.5, printed as "19%" under half-up rounding.
            float ratio = (float)progress / _progressBar.getMax();
            _label.setText(String.format(DEFAULT_LOCALE, "%1.0f%%", ratio * 100.0f));
        }
        else {
            _label.setText(String.valueOf(progress));
        }
    }

    /**
     * Captured once at class load, so later locale changes do not affect formatting.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

    public final View _container;
    public final ProgressBar _progressBar;
    public final TextView _label;
    public final boolean _showPercentage;
    public OnClickListener _onClickListener;
    public Object _tag;
}
