/*
 * A custom layout that inflates a plain text button and an image button into itself and shows only
 * one of them at a time. The image and caption come from XML attributes when the view is built.
 * Afterwards, updateState chooses which child is visible, updateButtonImage swaps the image, and
 * updateTheme restyles both children. A click on the container or on either child reaches the same
 * listener.
 */
package sedi.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ru.taxioptimal.driver.R;

public class TaximeterButtonView extends RelativeLayout {
    private Drawable mImage;
    private String mText;

    private Button btnTaximeter;
    private ImageButton ibtnTaximeter;

    public TaximeterButtonView(Context context) {
        super(context);
        init(context, null);
    }

    public TaximeterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TaximeterButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public TaximeterButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Every constructor calls this. With attrs null, as from the one-argument constructor, no XML
     * values are read, so the image and text are null unless the theme supplies them.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TaximeterButtonView, 0, 0);
        // Attribute indices: 0 - image, 1 - text
        mImage = ta.getDrawable(0);
        mText = ta.getString(1);
        // The TypedArray is recycled only after both values are copied into fields, because it
        // must not be read after recycle.
        ta.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Because attachToRoot is true, the layout's children are added to this view and root is
        // this view, so the id lookups below search these children.
        View root = inflater.inflate(ru.taxioptimal.driver.R.layout.view_taximeter_button, this, true);

        ibtnTaximeter = root.findViewById(ru.taxioptimal.driver.R.id.ibtn_taximeter);
        ibtnTaximeter.setImageDrawable(mImage);

        btnTaximeter = root.findViewById(ru.taxioptimal.driver.R.id.btn_taximeter);
        btnTaximeter.setText(mText);

        requestLayout();
    }

    /**
     * A null or empty message clears the caption. showText picks exactly one visible child: for
     * example, updateState("12.50", true) shows the text button with "12.50" and removes the image
     * button from layout (GONE), and false does the reverse.
     */
    public void updateState(String message, boolean showText) {
        if (!TextUtils.isEmpty(message))
            btnTaximeter.setText(message);
        else
            btnTaximeter.setText("");

        btnTaximeter.setVisibility(showText ? View.VISIBLE : View.GONE);
        ibtnTaximeter.setVisibility(showText ? View.GONE : View.VISIBLE);

        requestLayout();
    }

    public void updateButtonImage(Drawable image) {
        ibtnTaximeter.setImageDrawable(image);
        requestLayout();
    }

    /**
     * The same background resource goes on the container and on both children so they look like
     * one control. Only the text button gets the color and size, and setTextSize reads the number
     * in sp.
     */
    public void updateTheme(int backgroundResId, int textColor, int textSize) {
        setBackgroundResource(backgroundResId);
        btnTaximeter.setBackgroundResource(backgroundResId);
        ibtnTaximeter.setBackgroundResource(backgroundResId);

        btnTaximeter.setTextColor(textColor);
        btnTaximeter.setTextSize(textSize);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        ibtnTaximeter.setOnClickListener(l);
        btnTaximeter.setOnClickListener(l);
    }
}
