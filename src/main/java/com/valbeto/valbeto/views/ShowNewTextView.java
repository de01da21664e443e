/*
 * A text view drawn on an orange tag shape with a point on its left side, with the text painted
 * over it.
 */
package com.valbeto.valbeto.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valbeto.valbeto.R;

public class ShowNewTextView extends TextView {
  public ShowNewTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Paint rectPaint = new Paint();
    rectPaint.setColor(getResources().getColor(R.color.orangeTransparent));
    Path rectPath = new Path();
    // For a 100 by 40 view the points are (0,20), (30,0), (100,0), (100,40), (30,40), and back to
    // (0,20).
    rectPath.moveTo(0, 0.5f * getHeight());
    rectPath.lineTo(0.3f * getWidth(), 0);
    rectPath.lineTo(getWidth(), 0);
    rectPath.lineTo(getWidth(), getHeight());
    rectPath.lineTo(0.3f * getWidth(), getHeight());
    rectPath.lineTo(0, 0.5f * getHeight());
    // Clipping before super.onDraw also keeps the text inside the shape.
    canvas.clipPath(rectPath);
    canvas.drawPath(rectPath, rectPaint);
    super.onDraw(canvas);
  }
}
