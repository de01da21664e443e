/*
 * Binds a list of shows into rows with sticky category headers. Each row shows a flag, a country
 * and a name, dimmed when the show is unpaid, with a live or new badge and a mask for treated
 * shows. Live and new rows also get a looping heartbeat scale animation on the flag. Three static
 * helpers run that animation and keep all its state in keyed tags on the view: a loop flag, the
 * running AnimatorSet and the pending restart Runnable. Each cycle starts on a multiple of the
 * period in uptime, so every animated row beats in step.
 */
package com.valbeto.valbeto.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.scoreboard.ImageLoader;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.views.LiveOnTvTextView;
import com.valbeto.valbeto.views.ShowNewTextView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class HomeAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied, so count, items and headers always read the caller's current
     * list.
     */
    private List<Show> mShowsList;

    /**
     * Plays one beat cycle on the view, then reschedules itself at the next period boundary for as
     * long as the loop flag tag stays true. The active part of the cycle is the total minus the
     * buffer, so the beat ends slightly before the next boundary.
     */
    static void launchHeartbeatAnim(final View view,
                                    final long totalDurationMs,
                                    final long bufferMs) {
        // Clamps
        float fraction = Math.max(0f, Math.min(0.45f, 0.8f));

        // Split the active part of the cycle
        float firstPart = 1f - fraction;
        // fraction evaluates to 0.45 here, so firstPart is 0.55 and these shares are about 0.11,
        // 0.099, 0.077 and 0.088 of the active time.
        float firstVal = 0.2f * firstPart;
        float secondVal = 0.18f * firstPart;
        float thirdVal = 0.14f * firstPart;
        float fourthVal = 0.16f * firstPart;

        // Cycle duration minus the buffer
        float remainingDuration = totalDurationMs - bufferMs;

        // Calculate heart beat animations
        long firstAnim = (long) (firstVal * remainingDuration);
        // With a total of 1950 and a buffer of 50, the active time is 1900 ms, giving roughly 209,
        // 188, 146 and 167 ms for the four beat phases.
        long secondAnim = (long) (secondVal * remainingDuration);
        long thirdAnim = (long) (thirdVal * remainingDuration);
        long fourthAnim = (long) (fourthVal * remainingDuration);
        // The idle phase takes what is left of firstPart after the four phases, about 0.176 of the
        // active time or 334 ms in the example.
        long idle = (long) ((firstPart - (firstVal + secondVal + thirdVal + fourthVal)) * remainingDuration);
        // The rest takes the remaining 0.45 share, 855 ms in the example, so all phases add up to
        // roughly the 1900 ms active time.
        long restStop = (long) (fraction * remainingDuration);

        // The first pulse peaks at 1.3 times normal size, and the second, smaller pulse below
        // peaks at 1.15.
        ObjectAnimator first_inhale_scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.3f);
        ObjectAnimator first_inhale_scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.3f);
        first_inhale_scaleX.setDuration(firstAnim);
        first_inhale_scaleY.setDuration(firstAnim);

        ObjectAnimator first_exhale_scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.3f, 1f);
        ObjectAnimator first_exhale_scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.3f, 1f);
        first_exhale_scaleX.setDuration(secondAnim);
        first_exhale_scaleY.setDuration(secondAnim);

        ObjectAnimator tiny_inhale_scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.15f);
        ObjectAnimator tiny_inhale_scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.15f);
        tiny_inhale_scaleX.setDuration(thirdAnim);
        tiny_inhale_scaleY.setDuration(thirdAnim);

        ObjectAnimator tiny_exhale_scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.15f, 1f);
        ObjectAnimator tiny_exhale_scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.15f, 1f);
        tiny_exhale_scaleX.setDuration(fourthAnim);
        tiny_exhale_scaleY.setDuration(fourthAnim);

        // Both scale from 1 to 1, so nothing moves; these two idle steps only fill time so the set
        // lasts the whole active part of the cycle.
        ObjectAnimator idle_scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1f);
        ObjectAnimator idle_scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1f);
        idle_scaleX.setDuration(idle);
        idle_scaleY.setDuration(idle);

        ObjectAnimator idle_stop_scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1f);
        ObjectAnimator idle_stop_scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1f);
        idle_stop_scaleX.setDuration(restStop);
        idle_stop_scaleY.setDuration(restStop);

        AnimatorSet firstInhale = new AnimatorSet();
        firstInhale.playTogether(first_inhale_scaleX, first_inhale_scaleY);

        AnimatorSet firstExhale = new AnimatorSet();
        firstExhale.playTogether(first_exhale_scaleX, first_exhale_scaleY);

        AnimatorSet tinyInhale = new AnimatorSet();
        tinyInhale.playTogether(tiny_inhale_scaleX, tiny_inhale_scaleY);

        AnimatorSet tinyExhale = new AnimatorSet();
        tinyExhale.playTogether(tiny_exhale_scaleX, tiny_exhale_scaleY);

        AnimatorSet aIdle = new AnimatorSet();
        aIdle.playTogether(idle_scaleX, idle_scaleY);

        AnimatorSet aIdleStop = new AnimatorSet();
        aIdleStop.playTogether(idle_stop_scaleX, idle_stop_scaleY);

        final AnimatorSet heartBeat = new AnimatorSet();
        // The phases run in order, and each one scales X and Y together so the flag grows evenly.
        heartBeat.playSequentially(firstInhale, firstExhale, tinyInhale, tinyExhale, aIdle, aIdleStop);
        // Stored so stopHeartbeatAnimation can cancel it and the end listener can tell whether a
        // newer cycle has replaced this one.
        view.setTag(R.id.heartbeat_animation, heartBeat);

        heartBeat.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Check if looping should continue
                Boolean shouldLoop = (Boolean) view.getTag(R.id.heartbeat_loop_flag);
                // The listener stops looping if the flag is off, or if a later launch has stored a
                // different set on the view. Without the identity check, an old set could schedule
                // a second loop alongside the new one.
                if (!Boolean.TRUE.equals(shouldLoop) ||
                        view.getTag(R.id.heartbeat_animation) != heartBeat) {
                    stopHeartbeatAnimation(view);
                    return;
                }
                // Synchronization of the next animation
                long now = SystemClock.uptimeMillis();
                long period = totalDurationMs;
                // This rounds up to the next multiple of the period. For example, with now = 10000
                // and period = 1950, nextTick is 11700 and the delay is 1700 ms.
                long nextTick = ((now / period) + 1) * period;
                long delay = nextTick - now;
                if (delay < 0) delay = 0;

                // Clean up pending Runnable
                Runnable oldRunnable = (Runnable) view.getTag(R.id.heartbeat_restart_runnable);
                // Removing any pending restart first means at most one scheduled cycle exists per
                // view.
                if (oldRunnable != null) {
                    view.removeCallbacks(oldRunnable);
                }

                // Schedule next cycle
                final Runnable heartbeatRunnable = new Runnable() {
                    // The flag is checked again when the Runnable fires, because stop may have
                    // been called during the delay.
                    @Override
                    public void run() {
                        Boolean nowShouldLoop = (Boolean) view.getTag(R.id.heartbeat_loop_flag);
                        if (Boolean.TRUE.equals(nowShouldLoop)) {
                            launchHeartbeatAnim(view, totalDurationMs, bufferMs);
                        } else {
                            stopHeartbeatAnimation(view);
                        }
                        // Clearing the tag after running prevents a later stop or start from
                        // trying to remove a Runnable that has already run.
                        view.setTag(R.id.heartbeat_restart_runnable, null);
                    }
                };

                view.setTag(R.id.heartbeat_restart_runnable, heartbeatRunnable);
                view.postDelayed(heartbeatRunnable, delay);
            }
        });

        // Launch the main animation
        view.clearAnimation();
        // Scale is reset before starting, so the first pulse always begins from normal size, even
        // after a cancelled cycle.
        view.setScaleX(1f);
        view.setScaleY(1f);
        heartBeat.start();
    }

    /**
     * Always restarts from a clean state and waits until the next 1950 ms boundary of uptime
     * before the first beat. Calling it again on every row bind therefore keeps the row in phase
     * with the others.
     */
    static void startHeartbeatAnimation(final View view) {
        stopHeartbeatAnimation(view); // cleanup, to be sure

        // The flag must be set before the Runnable is posted; otherwise the Runnable would see it
        // as off and stop immediately.
        view.setTag(R.id.heartbeat_loop_flag, true);

        long period = 1950L; // 1.95s
        long now = SystemClock.uptimeMillis();
        long nextTick = ((now / period) + 1) * period;
        long initialDelay = nextTick - now;

        // Cancel old Runnable if any
        Runnable oldRunnable = (Runnable) view.getTag(R.id.heartbeat_restart_runnable);
        if (oldRunnable != null) {
            view.removeCallbacks(oldRunnable);
        }

        final Runnable heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                Boolean shouldLoop = (Boolean) view.getTag(R.id.heartbeat_loop_flag);
                if (Boolean.TRUE.equals(shouldLoop)) {
                    // A 50 ms buffer leaves a margin before the next boundary, so the end listener
                    // can schedule the following cycle on that boundary.
                    launchHeartbeatAnim(view, period, 50L);
                } else {
                    stopHeartbeatAnimation(view);
                }
                view.setTag(R.id.heartbeat_restart_runnable, null);
            }
        };
        view.setTag(R.id.heartbeat_restart_runnable, heartbeatRunnable);
        view.postDelayed(heartbeatRunnable, initialDelay);
    }

    /**
     * Turns the loop flag off, cancels both the pending restart and the running set, and puts the
     * view back to scale 1. Any later callback that checks the flag then ends without restarting.
     */
    static void stopHeartbeatAnimation(View view) {
        view.setTag(R.id.heartbeat_loop_flag, false);

        // Cancel delayed restart
        Runnable oldRunnable = (Runnable) view.getTag(R.id.heartbeat_restart_runnable);
        if (oldRunnable != null) {
            view.removeCallbacks(oldRunnable);
        }

        // Stop current combo animation
        AnimatorSet anim = (AnimatorSet) view.getTag(R.id.heartbeat_animation);
        if (anim != null) {
            anim.cancel();
        }

        // Back to normal
        view.setScaleX(1f);
        // Both tags are cleared, so a later start or a rebind finds no stale Runnable or
        // AnimatorSet on this view.
        view.setScaleY(1f);
        view.setTag(R.id.heartbeat_restart_runnable, null);
        view.setTag(R.id.heartbeat_animation, null);
    }

    public HomeAdapter(Context context, List<Show> showsList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.mShowsList = showsList;
    }

    public int getCount() {
        return mShowsList.size();
    }

    public Object getItem(int i) {
        return mShowsList.get(i);
    }

    public long getItemId(int i) {
        // The position is the id, so an id is only stable while the list order stays unchanged.
        return i;
    }

    @Override
    public long getHeaderId(int position) {
        Show show = mShowsList.get(position);
        // Rows whose category text is equal get the same header id, which is how rows are grouped
        // under one header.
        return show.getCategory(mContext).hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.header, parent, false);
            holder.countrySection = (TextView) convertView.findViewById(R.id.country);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        CharSequence headerChar = mShowsList.get(position).getCategory(mContext);
        // The favorites category is shown under the my_shows label; every other category is shown
        // as its own text, upper-cased.
        if(headerChar.equals(mContext.getResources().getString(R.string.favorites))){
            holder.countrySection.setText(mContext.getResources().getString(R.string.my_shows).toUpperCase());
        }else{
            holder.countrySection.setText(headerChar.toString().toUpperCase());
        }

        return convertView;
    }

    /**
     * Keyed to the row through the convertView tag, so recycled rows can skip findViewById.
     */
    public class ViewHolder {
        TextView countryLabel;
        TextView showLabel;
        ImageView countryImageView;
        LiveOnTvTextView liveOnTvView;
        ShowNewTextView showNew;
        View mask;
    }

    class HeaderViewHolder {
        TextView countrySection;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        final ViewHolder holder;

        final Show show = (Show) getItem(position);

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_item, parent, false);

            // Creates a ViewHolder and store references to the children views
            holder.mask = convertView.findViewById(R.id.maskShow);
            holder.countryImageView = (ImageView) convertView.findViewById(R.id.country_flag);
            holder.countryLabel = (TextView) convertView.findViewById(R.id.country_label);
            holder.showLabel = (TextView) convertView.findViewById(R.id.show_label);
            holder.liveOnTvView = (LiveOnTvTextView) convertView.findViewById(R.id.live_on_tv);
            holder.showNew = (ShowNewTextView) convertView.findViewById(R.id.show_new);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The row is blanked, including its badges, heartbeat and mask, because a recycled row may
        // still show the previous show's state. It then returns before any of the show's other
        // fields are read.
        if (!show.isValid()) {
            Log.w("HomeAdapter", "Show object at position " + position + " is no longer valid");
            holder.countryImageView.setAlpha(0.5f);
            holder.countryLabel.setAlpha(0.5f);
            holder.showLabel.setAlpha(0.5f);
            holder.liveOnTvView.setVisibility(View.GONE);
            holder.showNew.setVisibility(View.GONE);
            stopHeartbeatAnimation(holder.countryImageView);
            holder.countryLabel.setText("");
            holder.showLabel.setText("");
            holder.mask.setVisibility(View.GONE);
            return convertView;
        }

        // Both branches set alpha explicitly, so a recycled row never keeps the dimming of its
        // previous show.
        if (show.isPaid()) {
            holder.countryImageView.setAlpha(1f);
            holder.countryLabel.setAlpha(1f);
            holder.showLabel.setAlpha(1f);
        } else {
            holder.countryImageView.setAlpha(0.5f);
            holder.countryLabel.setAlpha(0.5f);
            holder.showLabel.setAlpha(0.5f);
        }

        Boolean live = show.isShowLive();
        Boolean isShowNew = show.isNew();

        // Logique d'affichage mutuellement exclusive pour is_live et is_new
        if (live) {
            // Si la show est live, afficher live_on_tv
            holder.showNew.clearAnimation();
            // When a show is both live and new, only the live badge is shown.
            holder.showNew.setVisibility(View.GONE);

            holder.liveOnTvView.setVisibility(View.VISIBLE);
            Animation pulseAnimation = AnimationUtils.loadAnimation(mContext, R.anim.live_on_tv_pulse);
            holder.liveOnTvView.startAnimation(pulseAnimation);

            // The flag beats for both live and new shows. Starting again on every bind still stays
            // in step, because each cycle waits for the shared period boundary.
            startHeartbeatAnimation(holder.countryImageView);
        } else if (isShowNew) {
            // Si la show n'est pas live mais qu'elle est nouvelle, afficher show_new
            holder.liveOnTvView.clearAnimation();
            holder.liveOnTvView.setVisibility(View.GONE);

            holder.showNew.setVisibility(View.VISIBLE);
            Animation newAnimation = AnimationUtils.loadAnimation(mContext, R.anim.live_on_tv_pulse);
            holder.showNew.startAnimation(newAnimation);

            startHeartbeatAnimation(holder.countryImageView);
        } else {
            // Si aucune option n'est applicable, masquer les deux vues
            holder.showNew.clearAnimation();
            holder.showNew.setVisibility(View.GONE);

            holder.liveOnTvView.clearAnimation();
            holder.liveOnTvView.setVisibility(View.GONE);

            // Stopping here keeps a recycled row from carrying on the heartbeat of a previous live
            // or new show.
            stopHeartbeatAnimation(holder.countryImageView);
        }

        // This plain tag is separate from the keyed heartbeat tags, so it does not overwrite the
        // animation state.
        holder.countryImageView.setTag(live);

        if (live) {
            holder.countryImageView.setTag(true);
        }

        // Bind the data efficiently with the holder.
        holder.countryLabel.setText(show.displayedCountry().toUpperCase());
        holder.showLabel.setText(show.displayedName());

        if (show.getCountryISO2() != null) {
            // Remplace le i sans point que toLowerCase() peut produire
            String newCountryISO2 = show.getCountryISO2().toLowerCase().replace("ı", "i") + "w";
            // The flag key is the lower-cased ISO2 code with "w" appended; for example, "FR"
            // becomes "frw".
            ImageLoader.loadImage(mContext, holder.countryImageView, newCountryISO2, Boolean.TRUE);
        }

        // Treated state is looked up by displayed title, so shows with the same title share it.
        boolean isShowTreated = CacheManager.getInstance().isShowTreated(show.getDisplayedTitle());
        if (isShowTreated) {
            holder.showLabel.setTextColor(mContext.getResources().getColor(R.color.colorAccentSelected));
            holder.mask.setVisibility(View.VISIBLE);
            holder.mask.setAlpha(1);
        } else {
            holder.showLabel.setTextColor(mContext.getResources().getColor(R.color.colorDarkGray));
            holder.mask.setVisibility(View.GONE);
            // The alpha is set even while the mask is hidden, so it is 0.4 if something else makes
            // the mask visible.
            holder.mask.setAlpha(0.4f);
        }

        return convertView;
    }
}
