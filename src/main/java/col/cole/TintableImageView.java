/*
 * Draws an ImageView tinted by a ColorStateList applied as a color filter. The tint comes from the
 * XML tint attribute or from setTint, and drawableStateChanged recomputes it when the list depends
 * on state such as pressed or focused.
 */
package col.cole;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int styleAttr) {
        // A null context or a Resources.NotFoundException leaves the view untinted.
        if (context != null) {
            int tintResourceId;

            try {
                TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, styleAttr, 0);
                // The tint is read first as a resource id, so a color-state-list resource is
                // resolved. Otherwise the same attribute is read as an inline color.
                tintResourceId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tint, 0);

                if (tintResourceId != 0)
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResourceId);
                else
                    tintList = tintTypedArray.getColorStateList(R.styleable.TintableImageView_tint);

                tintTypedArray.recycle();

                updateTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    private void updateTint() {
        // The color for the current drawable state is used, with transparent as the fallback. For
        // a list holding only a pressed entry on an unpressed view, SRC_IN with transparent makes
        // the image fully invisible.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
            this.tintList = tint;
            this.tintMode = tintMode;

        // A null tint clears the filter, but the passed mode is still stored for later use.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Non-stateful lists give one color for every state, so only stateful ones need
        // recomputing here.
        if (tintList != null && tintList.isStateful())
            updateTint();
    }
}
