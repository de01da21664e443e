/*
 * Styles buttons with a rounded, outlined background built in code, and renders the first rows of
 * a list into a single bitmap. styleButtonWithIcon calls styleButton and then sets the text colour
 * and a leading icon. captureListView builds each row fresh from the adapter and lays it out at
 * the list's width. It then stacks the rows vertically in a bitmap that has a blank border of
 * margin pixels on every side.
 */
package app.scoreboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;

public class ButtonStyler {

    // Rounded button filled with bgColor, its edge drawn in strokeColor
    public static void styleButton(Context context, Button button, int bgColor, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Corner radius and stroke width are given in dp and converted to pixels, so the shape
        // keeps its proportions across screen densities.
        shape.setCornerRadius(DensityUtils.dpToPx(context, 8));
        shape.setColor(bgColor);
        shape.setStroke(DensityUtils.dpToPx(context, 2), strokeColor);
        button.setBackground(shape);
    }

    public static void styleButtonWithIcon(Context context, Button button, int bgColor, int strokeColor, int textColor, int drawableRes) {
        styleButton(context, button, bgColor, strokeColor);
        button.setTextColor(textColor);
        // The icon goes on the left at its intrinsic size, and the zeros clear any drawable on the
        // other three sides.
        button.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }

    // The list's first rows drawn one under the other, with margin pixels around them
    public static Bitmap captureListView(AbsListView listView, int rows, int margin) {
        ListAdapter adapter = listView.getAdapter();
        // Clamps to the adapter's size: asking for 10 rows of a 4-item adapter captures 4.
        int count = Math.min(rows, adapter.getCount());
        int width = listView.getWidth();
        View[] views = new View[count];
        int height = 0;
        for (int i = 0; i < count; i++) {
            // A null convertView makes every row a new view rather than one reused from the
            // visible list.
            View view = adapter.getView(i, null, listView);
            // Width is forced to the list's width and height is unconstrained, so each row takes
            // its natural height, and those heights are summed for the bitmap.
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            views[i] = view;
            height += view.getMeasuredHeight();
        }

        // Example: a width of 1000, rows totalling 600 px and a margin of 16 give a 1032 x 632
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width + 2 * margin, height + 2 * margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by the margin first leaves the border blank, and each row then moves the origin
        // down by its own laid-out height.
        canvas.translate(margin, margin);
        for (View view : views) {
            view.draw(canvas);
            canvas.translate(0, view.getHeight());
        }
        return bitmap;
    }
}
