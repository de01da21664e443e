/*
 * Shows a ranking screen for one named top as pages, inside the drawer-based activity it extends.
 * onCreate reads the intent extras, styles the title and hands the name plus at most one of top,
 * mode or country to RankTopAdapter. Swiping is turned off, so pages change only through
 * showNextPage, showPreviousPage and SelectedProfileEvent posts on the default EventBus. The
 * activity registers on the bus in onCreate and unregisters in onDestroy. showBanner slides a
 * status banner in and back out after a delay.
 */
package com.valbeto.valbeto.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.RankTopAdapter;

import com.valbeto.valbeto.enums.BannerType;
import com.valbeto.valbeto.events.SelectedProfileEvent;
import app.scoreboard.GroupRepository;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class RankTopActivity extends DrawerActivity {

    /**
     * Set in onCreate; the paging methods, getViewPager and onEvent all assume onCreate has
     * already run.
     */
    public ViewPager2 viewPager;

    public void showNextPage() {
        if (viewPager.getCurrentItem() < viewPager.getAdapter().getItemCount()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Fills the banner views for the given state, then animates the banner to y = 0 and, 6000 ms
     * later, to y = -600 above the screen. SUCCESS and SUCCESS_TOP show the same colour, icon and
     * text. Any other state leaves the views as they were but still runs both animations.
     */
    public void showBanner(BannerType state){
        View banner = findViewById(R.id.bannerWarning);
        ImageView pic = findViewById(R.id.imgBanner);
        TextView text = findViewById(R.id.txtBanner);
        switch (state) {
            case NOINTERNET:
                banner.setBackgroundColor(getResources().getColor(R.color.orangeBanner));
                pic.setImageResource(R.drawable.ic_banner_warning);
                text.setText(R.string.no_internet);
                break;
            case SUCCESS:
                banner.setBackgroundColor(getResources().getColor(R.color.greenBanner));
                pic.setImageResource(R.drawable.ic_banner_success);
                text.setText(R.string.success_vote_send);
                break;
            case SUCCESS_TOP:
                banner.setBackgroundColor(getResources().getColor(R.color.greenBanner));
                pic.setImageResource(R.drawable.ic_banner_success);
                text.setText(R.string.success_vote_send);
                break;
            case WARNINGNOTSENT:
                banner.setBackgroundColor(getResources().getColor(R.color.orangeBanner));
                pic.setImageResource(R.drawable.ic_banner_warning);
                text.setText(R.string.vote_not_sent);
                break;
            default:
                break;
        }
        ObjectAnimator.ofFloat(banner, "y", 0).start();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ObjectAnimator.ofFloat(banner, "y", -600).start();
            }
        };
        // The Handler uses the looper of the calling thread. Each call posts its own hide, so a
        // hide left from an earlier call can pull up a banner that was shown again in the
        // meantime.
        Handler handler = new Handler();
        handler.postDelayed(runnable, 6000);
    }

    public void showPreviousPage() {
        // Stays on page 0 instead of asking for index -1.
        if (viewPager.getCurrentItem() - 1 >= 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    public ViewPager2 getViewPager(){
        return viewPager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vote;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Keeps the title's current typeface and resets only its style to normal.
        mTitle.setTypeface(mTitle.getTypeface(), Typeface.NORMAL);

        String name = intent.getStringExtra("name");
        String top = intent.getStringExtra("id");
        String country = intent.getStringExtra("country");
        String specialMode = intent.getStringExtra("mode");

        // Only the first non-null of top, mode and country reaches the adapter, in that order. The
        // name is always put, even when it is null.
        HashMap<String, String> extras = new HashMap<>();
        extras.put("name", name);
        if (top != null)
            extras.put("top", top);
        else if (specialMode != null)
            extras.put("mode", specialMode);
        else if (country != null)
            extras.put("country", country);

        Typeface myFont = ResourcesCompat.getFont(this, R.font.droid);

        // The prefix "My tops" plus two spaces is 9 characters, so the spans below split at index
        // 9. For the name "Ann" the string is 12 long and the name spans cover 9 to 12. The name
        // must not be null, because name.length() would throw.
        String strTitle = String.format("My tops  %s", name);
        Spannable sTitle = new SpannableString(strTitle);

        sTitle.setSpan(new ForegroundColorSpan(getColor(R.color.white)), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sTitle.setSpan(new RankTopActivity.TypefaceSpan(myFont), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // true makes the sizes 14 and 16 density-independent pixels rather than raw pixels.
        sTitle.setSpan(new AbsoluteSizeSpan(14, true), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Black shadow offset 5 by 5 pixels with a 0.1 radius, applied below to the name part
        // only.
        ShadowSpan ss = new ShadowSpan(getResources().getColor(R.color.black, null), 5, 5, 0.1f);

        sTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 9, name.length() + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sTitle.setSpan(new RankTopActivity.TypefaceSpan(myFont), 9, name.length() + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sTitle.setSpan(new AbsoluteSizeSpan(16, true), 9, name.length() + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sTitle.setSpan(ss, 9, name.length() + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTitle.setText(sTitle);

        viewPager = findViewById(R.id.viewpager_rank_top);
        RankTopAdapter adapter = new RankTopAdapter(this.getSupportFragmentManager(), this.getLifecycle(), extras);
        viewPager.setAdapter(adapter);
        // With user input off, pages move only through the methods of this class.
        viewPager.setUserInputEnabled(false);

        menuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_logo_w3));
        // The button is hidden right after it is set up, so its drawer toggle runs only if the
        // button is shown again elsewhere.
        menuButton.setVisibility(View.GONE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The side menu is set up again before every toggle. The drawer opens from the END
                // edge.
                setupSideMenu(false);
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                } else {
                    drawerLayout.openDrawer(GravityCompat.END);
                }
            }
        });
        // Paired with the unregister in onDestroy. Events reach onEvent while the activity exists.
        EventBus.getDefault().register(this);
    }

    public void onEvent(SelectedProfileEvent ev) {
        // Page 0 comes before the friends, so friend k is on page k + 1. A profile that is not in
        // the list gives indexOf -1 and lands on page 0. Matching uses the profile's equals.
        int i = GroupRepository.getInstance().getFriendsList().indexOf(ev.getProfile()) + 1;
        viewPager.setCurrentItem(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops the bus from holding a destroyed activity or delivering events
        // to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the typeface both when drawing and when measuring, so laid-out widths match the font
     * that is shown.
     */
    private static class TypefaceSpan extends MetricAffectingSpan {
        /**
         * The <code>Typeface</code> being styled.
         */
        private final Typeface typeface;

        /**
         * Creates a span applying the given <code>Typeface</code>.
         */
        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    /**
     * Simple Shadow span
     */
    private class ShadowSpan extends CharacterStyle {
        private final float radius;
        private final float dx;
        private final float dy;
        private final int color;

        /**
         * The arguments come as color, dx, dy, radius, while setShadowLayer below takes the radius
         * first.
         */
        ShadowSpan(int color, float dx, float dy, float radius) {
            this.color = color;
            this.dx = dx;
            this.dy = dy;
            this.radius = radius;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Affects drawing only. Text measurement does not change with the shadow.
            tp.setShadowLayer(radius, dx, dy, color);
        }
    }
}
