/*
 * Radio group that styles its radio button children as one joined segmented control. Colours and
 * sizes come from resources, optionally overridden by XML attributes, and every colour setter
 * re-runs applyStyleToChildren. That method rebuilds transitionsById and calls styleButton for
 * each child. styleButton gives the child a text colour list and a background whose normal state
 * is a TransitionDrawable between the unchecked and checked shapes, rounded by SegmentCornerRadii
 * according to position and orientation. Selection changes go through one internal RadioGroup
 * listener that animates the newly and previously checked buttons, then forwards the event to
 * checkedChangeListener.
 */
package com.garteno.heartrate.ui.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.ColorInt;

import com.garteno.heartrate.R;

import java.util.HashMap;

public class SegmentedGroup extends RadioGroup {

    public Resources resources;
    /**
     * Fill and stroke of the checked shape, stroke of the unchecked shape, and base colour of the
     * pressed highlight.
     */
    public int tintColor;
    public int checkedTextColor = Color.WHITE;
    public int unselectedTextColor;
    public int unselectedColor;
    /**
     * Border width in pixels, also used as the negative margin that overlaps neighbouring borders.
     */
    public int strokeWidth;
    public Float cornerRadius;

    /**
     * Holds the caller's listener. The group's own RadioGroup listener is installed in styleButton
     * and forwards to this one.
     */
    public OnCheckedChangeListener checkedChangeListener;

    /**
     * Maps a child view id, as a boxed Integer, to that child's TransitionDrawable. It is null
     * until applyStyleToChildren first runs.
     */
    public HashMap transitionsById;
    /**
     * Holds the view id of the last checked button, not a position; 0 means none has been
     * recorded.
     */
    public int lastCheckedIndex;
    public SegmentCornerRadii cornerRadii;

    public SegmentedGroup(Context context) {
        super(context);
        resources = getResources();
        tintColor = resources.getColor(R.color.radio_button_selected_color);
        unselectedColor = resources.getColor(R.color.radio_button_unselected_color);
        unselectedTextColor = resources.getColor(R.color.radio_button_unselected_text_color);
        strokeWidth = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);
        cornerRadius = getResources().getDimension(R.dimen.radio_button_conner_radius);
        // This constructor reads no XML attributes, so only the resource defaults apply.
        cornerRadii = new SegmentCornerRadii(cornerRadius);
    }

    public void setTintColor(final @ColorInt int tintColor) {
        this.tintColor = tintColor;
        applyStyleToChildren();
    }

    public void setTintColor(final @ColorInt int tintColor,
                             final @ColorInt int checkedTextColor) {
        this.tintColor = tintColor;
        this.checkedTextColor = checkedTextColor;
        applyStyleToChildren();
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
        tintColor = resources.getColor(R.color.radio_button_selected_color);
        unselectedColor = resources.getColor(R.color.radio_button_unselected_color);
        unselectedTextColor = resources.getColor(R.color.radio_button_unselected_text_color);
        strokeWidth = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);
        cornerRadius = getResources().getDimension(R.dimen.radio_button_conner_radius);
        readAttributes(attrs);
        // Built after readAttributes so that the radius from XML is the one used.
        cornerRadii = new SegmentCornerRadii(cornerRadius);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Children inflated from XML exist only from this point. Buttons added in code later are
        // styled only when a setter calls applyStyleToChildren again.
        applyStyleToChildren();
    }

    @Override
    public void onViewRemoved(final View child) {
        super.onViewRemoved(child);
        // избавляемся от трансшонов удаляемых детей, чтобы не текли
        if (transitionsById != null) {
            // Keys were stored as boxed ids, so removing with the boxed child id finds the entry.
            transitionsById.remove(child.getId());
        }
    }

    @Override
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        // Not passed to super, because RadioGroup keeps the internal listener from styleButton.
        // That listener reads this field on each check change, so setting it before or after
        // styling both work.
        this.checkedChangeListener = listener;
    }

    public void setUnCheckedTintColor(final @ColorInt int unselectedColor,
                                      final @ColorInt int unselectedTextColor) {
        this.unselectedColor = unselectedColor;
        this.unselectedTextColor = unselectedTextColor;
        applyStyleToChildren();
    }

    /**
     * Needs a RadioButton child and shape drawables for both resources, because it casts to
     * RadioButton and GradientDrawable. It also needs transitionsById to exist already.
     */
    public final void styleButton(final View button) {
        int checkedStyle = cornerRadii.getCheckedResId();
        int uncheckedStyle = cornerRadii.getUncheckedResId();
        final ColorStateList colorStateList = new ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_checked},
                new int[] {android.R.attr.state_checked}
        }, new int[] {
                unselectedTextColor,
                checkedTextColor
        });
        ((Button) button).setTextColor(colorStateList);

        // Get the background drawables
        Drawable checked = resources.getDrawable(checkedStyle).mutate();
        // mutate gives each button its own drawable state, so tinting one does not change others
        // loaded from the same resource.
        Drawable unchecked = resources.getDrawable(uncheckedStyle).mutate();

        // Tint Selected
        ((GradientDrawable)checked).setColor(tintColor);
        ((GradientDrawable)checked).setStroke(strokeWidth, tintColor);

        // Tint Unselected
        ((GradientDrawable)unchecked).setStroke(strokeWidth, tintColor);
        ((GradientDrawable)unchecked).setColor(unselectedColor);

        // Define roundness
        ((GradientDrawable)checked).setCornerRadii(cornerRadii.getCornerRadii(button));
        ((GradientDrawable)unchecked).setCornerRadii(cornerRadii.getCornerRadii(button));

        // Make highlighted style
        GradientDrawable highlighted = (GradientDrawable) resources.getDrawable(uncheckedStyle).mutate();
        highlighted.setStroke(strokeWidth, tintColor);
        highlighted.setColor(unselectedColor);

        // Define roundness
        highlighted.setCornerRadii(cornerRadii.getCornerRadii(button));

        // Add light tint color for higlighted style
        int red = Color.red(tintColor);
        int green = Color.green(tintColor);
        int blue = Color.blue(tintColor);
        // An alpha of 50 out of 255 replaces the unselected fill set above. The result is a
        // translucent tint layer drawn over the unchecked shape when the button is pressed.
        highlighted.setColor(Color.argb(50, red, green, blue));

        // Set background layers
        LayerDrawable highlightedLayers = new LayerDrawable(new Drawable[] { unchecked, highlighted });
        Drawable[] layers = new Drawable[] { unchecked, checked };
        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);

        if (((RadioButton)button).isChecked()) {
            // On a fresh TransitionDrawable, reverseTransition fades toward the second layer, so a
            // zero duration shows the checked shape at once.
            transitionDrawable.reverseTransition(0);
            lastCheckedIndex = button.getId();
        }

        StateListDrawable background = new StateListDrawable();
        // Pressed while unchecked shows the highlight layers; every other state falls through to
        // the transition drawable.
        background.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed }, highlightedLayers);
        background.addState(StateSet.WILD_CARD, transitionDrawable);

        transitionsById.put(button.getId(), transitionDrawable);

        button.setBackground(background);

        // Called for each styled button, and each call replaces the previous, identical listener
        // on the RadioGroup.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int checked) {
                final TransitionDrawable transition = (TransitionDrawable) transitionsById.get(checked);
                if (transition != null) {
                    // reverseTransition toggles direction, so the new button fades to checked, and
                    // the previous one, handled below, fades back to unchecked over 200 ms.
                    transition.reverseTransition(200);
                }

                // checked is -1 when the group is cleared. Lookups for -1 find nothing, and
                // lastCheckedIndex then holds -1.
                if (lastCheckedIndex != 0) {
                    final TransitionDrawable lastCheck = (TransitionDrawable) transitionsById.get(lastCheckedIndex);
                    // Ранее выбранный радиобатон мог быть удалён, тогда его Drawable не находится.
                    if (lastCheck != null) {
                        lastCheck.reverseTransition(200);
                    }
                }

                lastCheckedIndex = checked;

                if(checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(radioGroup, checked);
                }
            }
        });
    }

    public final void readAttributes(final AttributeSet attrs) {
        // The numeric indexes below follow the attribute order of the R.styleable.SegmentedGroup
        // array, and each falls back to the matching resource default.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentedGroup, 0, 0);

        try {
            strokeWidth = (int) a.getDimension(0, getResources().getDimension(R.dimen.radio_button_stroke_border));
            cornerRadius = a.getDimension(2, getResources().getDimension(R.dimen.radio_button_conner_radius));
            tintColor = a.getColor(3, resources.getColor(R.color.radio_button_selected_color));
            checkedTextColor = a.getColor(1, resources.getColor(android.R.color.white));
            unselectedColor = a.getColor(5, resources.getColor(R.color.radio_button_unselected_color));
            unselectedTextColor = a.getColor(4, resources.getColor(R.color.radio_button_unselected_text_color));
        } finally {
            // The TypedArray is recycled even if reading fails.
            a.recycle();
        }
    }

    public void applyStyleToChildren() {
        // A fresh map drops the transitions of buttons styled earlier.
        transitionsById = new HashMap();
        final int count = super.getChildCount();
        View child;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            styleButton(child);
            // Не изменяем самый последний радиобатон-дочернее вью.
            if (i == count - 1) break;
            RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) child.getLayoutParams();
            // Only width, height and weight carry over; other margins and gravity of the old
            // params are replaced.
            final LayoutParams newParams = new RadioGroup.LayoutParams(
                    params.width,
                    params.height,
                    params.weight);
            if (getOrientation() == HORIZONTAL) {
                // Example: with strokeWidth 2 in a horizontal group, each button except the last
                // gets a -2 px right margin. The next button's border is then drawn over it, so
                // neighbours share one border line.
                newParams.setMargins(0, 0, -strokeWidth, 0);
            } else {
                newParams.setMargins(0, 0, 0, -strokeWidth);
            }
            child.setLayoutParams(newParams);
        }
    }

    /**
     * Определяет скругление корнеров для дочерних радиобатонов.
     */
    public class SegmentCornerRadii {

        // resources
        public final int checkedDrawableRes = R.drawable.radio_checked;
        public final int uncheckedDrawableRes = R.drawable.radio_unchecked;
        // value cache
        public final float smallRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0.1f,
                getResources().getDisplayMetrics());
        // Массив выбранной скруглинны на вьюхе. Массив radii
        public float[] radii;
        /**
         * Each array holds 8 values, an x and a y radius for the top-left, top-right, bottom-right
         * and bottom-left corners, as GradientDrawable.setCornerRadii expects. smallRadius, which
         * is 0.1 dp in pixels, fills the corners that are not rounded.
         */
        public final float[] leftRoundedRadii;
        public final float[] rightRoundedRadii;
        public final float[] squareRadii;
        public final float[] allRoundedRadii;
        public final float[] topRoundedRadii; // as vertical means
        public final float[] bottomRoundedRadii; // as vertical means

        // caching
        public int cachedCount = -1;
        /**
         * Child count and index of the last updateRadii call; -1 forces the first call to compute.
         */
        public int cachedPosition = -1;
        public float baseRadius;

        /**
         * Every array is built from the radius passed here, so later changes to the group's
         * cornerRadius field do not reach them.
         */
        public SegmentCornerRadii(final float cornerRadius) {
            baseRadius = cornerRadius;
            leftRoundedRadii = new float[] {cornerRadius, cornerRadius, smallRadius, smallRadius,
                    smallRadius, smallRadius, cornerRadius, cornerRadius};
            rightRoundedRadii = new float[] {smallRadius, smallRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, smallRadius, smallRadius};
            squareRadii = new float[] {smallRadius, smallRadius, smallRadius, smallRadius,
                    smallRadius, smallRadius, smallRadius, smallRadius};
            allRoundedRadii = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            topRoundedRadii = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    smallRadius, smallRadius, smallRadius, smallRadius};
            bottomRoundedRadii = new float[] {smallRadius, smallRadius, smallRadius, smallRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        }

        public float[] getCornerRadii(final View child) {
            // Returns the shared array itself, not a copy, for the child's current position.
            updateRadii(countChildren(), indexOfView(child));
            return radii;
        }

        public final int countChildren() {
            return SegmentedGroup.this.getChildCount();
        }

        public final int indexOfView(final View child) {
            return SegmentedGroup.this.indexOfChild(child);
        }

        public int getCheckedResId() {
            return checkedDrawableRes;
        }

        public int getUncheckedResId() {
            return uncheckedDrawableRes;
        }

        public final void updateRadii(final int childCount, final int childIndex) {
            // The cache keys on count and index only; orientation is read only when one of them
            // changes.
            if (cachedCount == childCount && cachedPosition == childIndex) {
                return;
            }
            cachedCount = childCount;
            cachedPosition = childIndex;

            // only one child
            if (childCount == 1) {
                radii = allRoundedRadii;
            }
            // up/left item
            else if (childIndex == 0) {
                // Example: three children in a horizontal group get left, square and right radii
                // for indexes 0, 1 and 2. Vertical groups use top and bottom instead of left and
                // right.
                if (SegmentedGroup.this.getOrientation() == HORIZONTAL) {
                    radii = leftRoundedRadii;
                } else {
                    radii = topRoundedRadii;
                }
            }
            // bottom/right item
            else if (childIndex == childCount - 1) {
                if (SegmentedGroup.this.getOrientation() == HORIZONTAL) {
                    radii = rightRoundedRadii;
                } else {
                    radii = bottomRoundedRadii;
                }
            }
            // in the middle items
            else {
                radii = squareRadii;
            }
        }
    }
}
