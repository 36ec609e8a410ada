/*
 * Republishes generated styleable values under local names: shapeAttrs and sliderAttrs are
 * attribute arrays, and each Index constant is the position of one attribute inside an array, for
 * reading a TypedArray.
 */
package resources;

import eu.ralsaren.pantheonra.R;

/**
 * Helper class to retrieve the style-able values managed by the Android build tools.
 */
public final class StyleableIds {

    public static final int firstIndex = R.styleable.Shape_custom_color;
    public static final int secondIndex = R.styleable.Shape_custom_shape;

    public static final int[] shapeAttrs = R.styleable.Shape;

    /**
     * From thirdIndex onwards the constants index into sliderAttrs, not shapeAttrs.
     */
    public static final int thirdIndex = R.styleable.Slider_android_text;
    public static final int fourthIndex = R.styleable.Slider_min_value;
    public static final int fifthIndex = R.styleable.Slider_max_value;
    public static final int sixthIndex = R.styleable.Slider_start_value;
    public static final int seventhIndex = R.styleable.Slider_text_align;
    public static final int eighthIndex = R.styleable.Slider_unit;
    public static final int ninthIndex = R.styleable.Slider_decimal_places;

    public static final int[] sliderAttrs = R.styleable.Slider;
}
