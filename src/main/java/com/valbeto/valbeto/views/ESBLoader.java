/*
 * Full-screen loading overlay inflated from a layout. It reads an optional label from XML
 * attributes, then either shows it in the inflated label view or hides that view when it is
 * absent. It fills its parent over a background colour taken from resources.
 */
package com.valbeto.valbeto.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbeto.valbeto.R;

public class ESBLoader extends RelativeLayout {
  private String label;

  public ESBLoader(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Attributes must be read before setupView, because setupView decides the label's visibility
    // from the label field.
    readAttributes(attrs);
    setupView();
  }

  private void readAttributes(AttributeSet attrs) {
    TypedArray styledAttributes =
        getContext().obtainStyledAttributes(attrs, R.styleable.ESBLoader);

    final int N = styledAttributes.getIndexCount();
    for (int i = 0; i < N; i++) {
      int attr = styledAttributes.getIndex(i);
      switch (attr) {
        case R.styleable.ESBLoader_label:
          label = styledAttributes.getString(attr);
          break;
      }
    }

    // recycle returns the TypedArray to the system, so it must not be used afterwards.
    styledAttributes.recycle();
  }

  private void setupView() {
    // In the layout editor nothing is inflated, so the preview shows an empty layout.
    if(isInEditMode())return;
    View view = inflate(getContext(), R.layout.component_esb_loader,
        this);
    setBackgroundColor(getResources().getColor(R.color.alphaColor));
    if (!TextUtils.isEmpty(label)) {
      ((TextView) view.findViewById(R.id.label)).setText(label);
    }else{
      view.findViewById(R.id.label).setVisibility(GONE);
    }
    setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }
}
