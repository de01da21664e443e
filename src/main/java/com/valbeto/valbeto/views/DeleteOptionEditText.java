/*
 * A white-styled text field that shows a clear icon at its right end only while it holds text;
 * tapping that icon empties the field. A text watcher and a touch listener both call updateIcon,
 * which keeps the icon in step with the content.
 */
package com.valbeto.valbeto.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.valbeto.valbeto.R;

public class DeleteOptionEditText extends EditText {
  /**
   * Loaded when the view is built. init later sets its bounds, which setCompoundDrawables needs
   * before it can draw the icon.
   */
  private Drawable clearIcon = getResources().getDrawable(R.drawable.ic_clear_cross);

  public DeleteOptionEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void updateIcon() {
    if (TextUtils.isEmpty(getText())) {
      // Only the right slot (index 2) is swapped; the left, top and bottom drawables are kept.
      setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null,
          getCompoundDrawables()[3]);
    } else {
      setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearIcon,
          getCompoundDrawables()[3]);
    }
  }

  private void init() {
    clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
    updateIcon();

    setTextColor(getResources().getColor(R.color.baseWhite));
    setHintTextColor(getResources().getColor(R.color.lightGrayTransparent));
    setBackgroundTintList(getResources().getColorStateList(R.color.baseWhite, null));
    setForegroundTintList(getResources().getColorStateList(R.color.baseWhite, null));

    this.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            // A touch counts as a hit when the finger lifts to the right of the icon's left edge.
            // For example, a width of 400, right padding of 16 and an icon of 48 give a hit for x
            // above 336.
            if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
              setText("");
              updateIcon();
            }
          }
        }

        // Returning false lets the EditText still handle the touch, for example to move the
        // cursor.
        return false;
      }
    });

    addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateIcon();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void afterTextChanged(Editable s) {}
    });
  }
}
