/*
 * Builds a view for sharing a ranking. The constructor that takes the score text and picture
 * inflates share_view into itself and fills its text and image. The other constructors only create
 * an empty layout.
 */
package com.valbeto.valbeto.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.groupsWS.Group;

public class ShareView extends RelativeLayout {

    public ShareView(Context context, Spannable scoreRanking, Group g, boolean uniqueGroup, Bitmap pictureIcon) {
        super(context);
        initView(scoreRanking, g, uniqueGroup, pictureIcon);
    }

    public ShareView(Context context) {
        super(context);
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Must run at most once per instance, since each call inflates another copy of share_view into
     * this view.
     */
    private void initView(Spannable scoreRanking, Group g, boolean uniqueGroup, Bitmap pictureIcon) {
        inflate(getContext(), R.layout.share_view, this);

        // These lookups depend on the inflate above having attached share_view to this view.
        TextView showTextView = (TextView) findViewById(R.id.showTextView);
        TextView brandTextView = (TextView) findViewById(R.id.brandTextView);
        ImageView rankingPicture = (ImageView) findViewById(R.id.rankingPicture);

        showTextView.setText(scoreRanking);
        // The brand label comes from resources, not from the arguments.
        brandTextView.setText(R.string.brand);
        rankingPicture.setImageBitmap(pictureIcon);




    }
}
