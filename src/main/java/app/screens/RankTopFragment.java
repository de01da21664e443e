/*
 * Shows the user's own ranking of a list of participants as two views over the same data: a drag
 * list where each ranked row's position sets its points, and a read-only list sorted by points.
 * Points are cached in CacheManager under keys built from the request params, merged over server
 * data, and sent to the server on submit. The fragment tracks sent and unsent state in preferences
 * derived from the same params. Lifecycle drives the flow: onCreate reads arguments, onCreateView
 * builds the views, and each onResume registers on EventBus and fetches. A fetch leads to an
 * optional refreshPoints call, then populateList, then updateAdapters, then updateButtonState.
 */
package app.screens;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.RankTopActivity;
import com.valbeto.valbeto.adapters.PointsTopAdapter;
import com.valbeto.valbeto.adapters.RankingTopAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.requests.ApiCallback;
import com.woxthebox.draglistview.DragListView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import app.scoreboard.AudioPlayer;
import app.scoreboard.ButtonStyler;
import app.scoreboard.DensityUtils;
import app.scoreboard.GroupRepository;
import app.scoreboard.ImageLoader;
import app.scoreboard.PointRepository;
import com.valbeto.valbeto.enums.BannerType;
import androidx.activity.result.contract.ActivityResultContracts;
import com.valbeto.valbeto.events.ShowEvent;
import com.valbeto.valbeto.views.EditGroupRowView;
import com.valbeto.valbeto.views.ShareView;

/**
 * Fragment for one page of a paged host; it is itself the click listener that slides the panel
 * shape back to a zero left margin.
 */
public class RankTopFragment extends BaseFragment<BaseActivity> implements View.OnClickListener {
    private static final String TAG = ShowPointsFragment.class.getSimpleName();
    private RelativeLayout overlayLayout;
    private RelativeLayout pointsLayout;
    private RelativeLayout rankingLayout;
    /**
     * Its shapeView's left margin is what onClick animates through onPanelAnimationUpdate.
     */
    private EditGroupRowView panel;
    /**
     * isFirst and isLast decide in initViews whether the previous and next arrows get click
     * listeners.
     */
    private boolean isFirst;
    private boolean isLast;
    private int position;
    private Profile profile;
    /**
     * Read-only ranking list; it starts invisible, and toggleList cross-fades it against
     * dragListView.
     */
    ListView listView;
    /**
     * Editable list backed by pointsAdapter; its row order is the ranking, and a row's index picks
     * its points.
     */
    private DragListView dragListView;
    PointsTopAdapter pointsAdapter;
    private RankingTopAdapter rankingAdapter;
    private ImageButton menuButton;
    private ImageButton toggleButton;
    private ImageButton leftButton;
    private View headerView;
    private View topBar;
    private View bottomBar;
    private LinearLayout footerLayout;
    private TextView emptyText;
    private Button submitButton;
    /**
     * Requests WRITE_EXTERNAL_STORAGE on pre-Q devices; the result goes to onPermissionResult,
     * which retries shareBitmap.
     */
    private ActivityResultLauncher saveImageLauncher;


    /**
     * Participants as loaded from the server, with cached points merged in; it is read by
     * populateList, updateAdapters and allPointsSet and is replaced on every fetch.
     */
    private List participants;
    /**
     * Set to true in updateAdapters as soon as any participant is found ranked.
     */
    private boolean anyMoved = false;

    /**
     * Rendered by captureAndShare and written out by shareBitmap; it is kept in a field so the
     * permission callback can share the same image after the grant.
     */
    private Bitmap snapshot;
    /**
     * Request parameters read by key ("top", "country", "mode", "name"); toggleList also writes
     * indexed point and participant id entries into this same map before sending.
     */
    private HashMap params;


    /**
     * Padding is cleared once the header is cancelled or collapsed; footerLayout has no null
     * check, so initViews must have run.
     */
    private void resetPadding() {
        if  (this.dragListView != null) {
            this.dragListView.setPadding(0, 0, 0, 0);
        }
        this.footerLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * Sentinel for "no points": a cached value equal to it is ignored, and a participant holding
     * it counts as unranked everywhere in this class.
     */
    private int unsetPoints = -100;
    private NetworkImageView avatarView;

    /**
     * Loads the participant list and overlays each participant's cached points, keyed per list by
     * buildParticipantKey. For an own top (params has "top"), the moved flag comes straight from
     * those points. Any other list first asks the server for its points through refreshPoints.
     * Null params skips refreshPoints and goes straight to populateList.
     */
    final void fetchParticipants() {
        ApiManager.getInstance().getParticipants(this.params, new ApiCallback(getSuperActivity()) {
            // Not an override; onResponseHTTP casts the response and forwards it here.
            public void onParticipantsLoaded(List participants) {
                for (Participant participant : (List<Participant>)participants) {
                    String participantKey = buildParticipantKey(participant.getIdParticipant());
                    int participantPoints = CacheManager.getInstance().getIntPref(participantKey);
                    if (participantPoints != unsetPoints) {
                        participant.setPoints(participantPoints);
                    }
                    // Example: on an own top, a cached value of 25 marks the participant moved,
                    // while a participant left at -100 stays unmoved.
                    if (params != null && params.get("top") != null) {
                        participant.setMoved(participant.getPoints() > unsetPoints);
                    }
                }

                RankTopFragment.this.participants = participants;
                // Lists without "top" need server points merged before display; own tops are built
                // from cached points alone.
                if (params != null && params.get("top") == null) {
                    RankTopFragment.this.refreshPoints(params);
                } else {
                    RankTopFragment.this.populateList();
                }

            }
            @Override
            public void onErrorFunctional(VolleyError object) {
                super.onErrorFunctional(object);
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse object) {
                super.onErrorFunctionalJSON(object);
            }

            @Override
            public void onResponseHTTP(Object object) {
                this.onParticipantsLoaded((List)object);
            }
        });
    }

    /**
     * Merges server points into the already loaded participants by matching ids in a nested loop;
     * server entries with no match are ignored. A cached local value wins over the server.
     * Example: cached 12 and server 8 gives 12; no cached value and server 8 gives 8. The moved
     * flag is then recomputed, and the list is rebuilt through populateList.
     */
    private void refreshPoints(HashMap params) {
        ApiManager.getInstance().getTopPoints(params, new ApiCallback(getSuperActivity()) {

            public void onParticipantsLoaded(List participants) {
                for (Participant participant : (List<Participant>)participants) {
                    for (Participant existingParticipant : (List<Participant>) RankTopFragment.this.participants) {
                        if (participant.getIdParticipant().equals(existingParticipant.getIdParticipant())) {
                            String participantKey = buildParticipantKey(participant.getIdParticipant());
                            int participantPoints = CacheManager.getInstance().getIntPref(participantKey);
                            if (participantPoints != unsetPoints) {
                                existingParticipant.setPoints(participantPoints);
                            } else {
                                existingParticipant.setPoints(participant.getPoints());
                            }
                            // A participant whose final points are -100 (nothing cached and
                            // nothing from the server) stays unranked.
                            existingParticipant.setMoved(existingParticipant.getPoints() > unsetPoints);
                        }
                    }
                }
                RankTopFragment.this.populateList();
            }

            @Override
            public void onErrorFunctional(VolleyError object) {
                super.onErrorFunctional(object);
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse object) {
                super.onErrorFunctionalJSON(object);
            }

            @Override
            public void onResponseHTTP(Object object) {
                this.onParticipantsLoaded((List)object);
            }
        });
    }

    /**
     * Asks for confirmation; yes calls onResetConfirmed, which asks the server to reset this list,
     * and no only dismisses.
     */
    private void showResetDialog() {
        new AlertDialog.Builder(this.getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(this.getString(2131886468)).setMessage(this.getString(2131886209)).setPositiveButton(android.R.string.yes, (dialog, which) -> onResetConfirmed(dialog, which)).setNegativeButton(2131886134, (dialog, which) -> dismissDialog(dialog, which)).create().show();
    }

    /**
     * Reads the sent flag under a name built from getComputeTop with the same format string
     * setSentToServer writes with, so the two use one key per list.
     */
    private boolean wasSentToServer() {
        String prefName = String.format("%SentToServer", this.getComputeTop());
        return CacheManager.getInstance().isPrefEnabled(prefName);
    }

    /**
     * Builds the whole view tree and must run before anything that touches the view fields. It
     * hides the host's top and bottom bars and fills the header with the profile avatar and name.
     * It creates both adapters and hooks the drag callbacks that turn positions into points.
     * Because participants is reset to an empty list just before the final check, the empty-state
     * text is always set here; populateList makes it visible only when the fetched list is empty.
     */
    private void initViews() {
        this.topBar = this.getSuperActivity().findViewById(2131362195);
        if (this.topBar != null) {
            this.topBar.setVisibility(View.GONE);
        }
        View prev = this.rootView.findViewById(2131361871);
        View next = this.rootView.findViewById(2131361870);
        this.rootView.findViewById(2131362238);
        NetworkImageView bgView = (NetworkImageView)this.rootView.findViewById(2131362152);
        avatarView = (NetworkImageView)this.rootView.findViewById(2131361877);
        TextView nameView = (TextView)this.rootView.findViewById(2131362145);
        TextView yearView = (TextView)this.rootView.findViewById(2131362019);
        yearView.setVisibility(View.GONE);
        TextView participantsView = (TextView)this.rootView.findViewById(2131362148);
        participantsView.setVisibility(View.GONE);
        this.getSuperActivity().getActionBarButtonR();
        // A ViewStub replaces itself when inflated, so this works once per root view; everything
        // below is looked up inside the inflated layout.
        View inflatedView = ((ViewStub)this.rootView.findViewById(2131362181)).inflate();
        this.headerView = inflatedView.findViewById(2131362326);
        Animation fadeIn = AnimationUtils.loadAnimation(this.getContext(), R.anim.anim_button);
        this.bottomBar = this.getSuperActivity().findViewById(2131361890);
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        bgView.setVisibility(View.GONE);

        this.avatarView.setDefaultImageResId(2131230817);
        ImageLoader.loadImage(this.getSuperActivity(), this.avatarView, this.profile.getAvatar());
        nameView.setText(this.profile.getName());
        // On the first or last page the matching arrow gets no listener and does nothing.
        if (!this.isFirst) {
            prev.setOnClickListener(v -> onPreviousClick(v));
        }
        if (!this.isLast) {
            next.setOnClickListener(v -> onNextClick(v));
        }
        this.headerView.startAnimation(fadeIn);
        // overlayLayout comes from the activity, not the fragment layout, and all three panels
        // start hidden.
        this.overlayLayout = (RelativeLayout)this.getSuperActivity().findViewById(2131362063);
        this.pointsLayout = (RelativeLayout)inflatedView.findViewById(2131362064);
        this.rankingLayout = (RelativeLayout)inflatedView.findViewById(2131362065);
        this.overlayLayout.setVisibility(View.GONE);
        this.pointsLayout.setVisibility(View.GONE);
        this.rankingLayout.setVisibility(View.GONE);
        this.listView = (ListView)inflatedView.findViewById(2131362202);
        this.dragListView = (DragListView)inflatedView.findViewById(2131362095);

        this.footerLayout = (LinearLayout)inflatedView.findViewById(2131361976);

        this.participants = new ArrayList();
        this.emptyText = (TextView)inflatedView.findViewById(2131362189);

        this.submitButton = (Button)inflatedView.findViewById(2131362144);

        ButtonStyler.styleButton(this.getSuperActivity(), this.submitButton, this.getResources().getColor(2131099740), this.getResources().getColor(2131099804));

        this.menuButton = (ImageButton)inflatedView.findViewById(2131362241);
        this.menuButton.setOnClickListener(v -> onMenuClick(v));
        this.leftButton = inflatedView.findViewById(2131361936);
        this.leftButton.setVisibility(View.GONE);
        this.toggleButton = inflatedView.findViewById(2131362162);
        this.toggleButton.setVisibility(View.GONE);
        this.listView.setVisibility(View.INVISIBLE);
        this.submitButton.setOnClickListener(v -> onSubmitClick(v));
        this.rankingAdapter = new RankingTopAdapter(this.getSuperActivity());
        // The swing-in wrapper needs the list view set before it becomes the list's adapter, so
        // the rows animate as they appear.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(this.rankingAdapter);
        animationAdapter.setAbsListView(this.listView);
        this.listView.setAdapter(animationAdapter);
        this.pointsAdapter = new PointsTopAdapter(this.getSuperActivity(), false);
        this.dragListView.setAdapter(this.pointsAdapter, true);
        this.dragListView.setLongClickable(true);
        // Dragging ranks rows by position: the dragged row is marked moved, and every moved row
        // gets PointRepository.scoreForRank of its current index, saved at once to the cache.
        // Unmoved rows keep -100.
        this.dragListView.setDragListListener(new DragListView.DragListListener(){

            private void collapseHeader() {
                RankTopFragment.this.animateHeaderCollapse();
            }

            @Override
            public void onItemDragEnded(int itemPosition, int fromIndex) {
                if (itemPosition != fromIndex) {
                    if (RankTopFragment.this.isDropAllowed(fromIndex)) {
                        RankTopFragment.this.pointsAdapter.getItems().get(fromIndex).setMoved(true);
                        for (int i = 0; i < RankTopFragment.this.pointsAdapter.getItems().size(); ++i) {
                            Participant participant = RankTopFragment.this.pointsAdapter.getItems().get(i);
                            if (participant.isMoved()) {
                                // Points follow the index, so a moved row now at index 0 gets
                                // scoreForRank(0), and rows shifted by the drop get the score of
                                // their new index.
                                participant.setPoints(PointRepository.scoreForRank(i));
                                String participantKey = RankTopFragment.this.buildParticipantKey(participant.getIdParticipant());
                                CacheManager.getInstance().setIntPref(participantKey, participant.getPoints());
                            }
                        }
                        RankTopFragment.this.pointsAdapter.notifyDataSetChanged();
                        // Marks unsent edits for this list; setHasChanges also refreshes the
                        // submit button.
                        RankTopFragment.this.setHasChanges(true);
                        RankTopFragment.this.animateHeaderCollapse();
                    } else {
                        // dropped too far below the ranked items: undo the move
                        RankTopFragment.this.pointsAdapter.getItems().add(itemPosition, RankTopFragment.this.pointsAdapter.getItems().remove(fromIndex));
                        RankTopFragment.this.pointsAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }

            @Override
            public void onItemDragStarted(int itemPosition) {
                if (RankTopFragment.this.isDropAllowed(itemPosition)) {
                    RankTopFragment.this.pointsAdapter.getItems().get(itemPosition).setMoved(true);
                    for (int i = 0; i < RankTopFragment.this.pointsAdapter.getItems().size(); ++i) {
                        Participant participant = RankTopFragment.this.pointsAdapter.getItems().get(i);
                        if (participant.isMoved()) {
                            participant.setPoints(PointRepository.scoreForRank(i));
                            String participantKey = RankTopFragment.this.buildParticipantKey(participant.getIdParticipant());
                            CacheManager.getInstance().setIntPref(participantKey, participant.getPoints());
                        }
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(() -> this.collapseHeader(), 700L);
                    RankTopFragment.this.pointsAdapter.notifyDataSetChanged();
                    RankTopFragment.this.setHasChanges(true);
                }
            }
        });
        this.dragListView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.dragListView.setCanDragHorizontally(false);
        if (this.participants.size() == 0) {
            this.emptyText.setText(this.getString(2131886367));
        }
    }

    /**
     * Copies participants into both adapters and sorts the ranking adapter by points, highest
     * first. If any participant is already ranked, the header is hidden at once without animation.
     * Then it hides the loading indicator, stores the all-moved flag and restyles the button.
     * populateList calls this first and then replaces the drag list's items.
     */
    private void updateAdapters() {
        if (this.pointsAdapter.getItems() != null) {
            this.pointsAdapter.getItems().clear();
        }
        this.pointsAdapter.getItems().addAll(this.participants);

        this.rankingAdapter.clear();
        this.rankingAdapter.addAll(this.participants);
        // Descending by points, for example 30, 20, -100, so unranked rows sink to the bottom.
        Collections.sort(this.rankingAdapter.getItems(), (first, second) -> RankTopFragment.compareByPointsInRanking(first, second));
        this.rankingAdapter.notifyDataSetChanged();
        for (Participant participant : (List<Participant>) this.participants) {
            if (!participant.isMoved()) continue;
            this.anyMoved = true;
            if (this.headerView.getAnimation() != null) {
                this.headerView.getAnimation().cancel();
                this.headerView.setAnimation(null);
                this.resetPadding();
            }
            this.headerView.setVisibility(View.GONE);
            break;
        }
        this.getSuperActivity().hideLoading();
        this.saveAllMovedFlag();
        this.updateButtonState();
    }

    /**
     * The rate library shows its dialog only if its own conditions are met; the counter is reset
     * to 0, so the next chance comes after three more successful sends.
     */
    private void promptRateApp() {
        com.vorlonsoft.android.rate.AppRate.showRateDialogIfMeetsConditions(this.getSuperActivity());
        CacheManager.getInstance().setIntPref("showTreated", 0);
    }

    /**
     * Rebuilds the drag list from participants, marking a participant moved when its points are
     * not -100. If nobody is ranked, rows are sorted by year, newest first. Otherwise they are
     * sorted by points, highest first, so ranked rows lead and -100 rows trail. Example: points
     * 30, -100, 20 become 30, 20, -100.
     */
    private void populateList() {
        List<Participant> copiedParticipants = new ArrayList<Participant>();
        this.getSuperActivity().hideLoading();
        int anyMovedCount = 0;
        int sameOrder = 0;
        for (Participant p : (List<Participant>) this.participants) {
            p.setMoved(p.getPoints() != unsetPoints);
            copiedParticipants.add(p);

            if (p.isMoved()) {
                anyMovedCount++;
                sameOrder = 1;
            }
        }

        // nothing ranked yet: newest years first, otherwise by points
        if (sameOrder == 0) {
            Collections.sort(copiedParticipants, (first, second) -> RankTopFragment.compareByYear(first, second));
        } else {
            Collections.sort(copiedParticipants, (first, second) -> RankTopFragment.compareByPointsMoved(first, second));
        }

        // updateAdapters fills pointsAdapter from the unsorted list, so setItemList must come
        // after it, or the sorted copy would be overwritten.
        this.updateAdapters();
        this.pointsAdapter.setItemList(copiedParticipants);
        this.pointsAdapter.notifyDataSetChanged();
        if (this.participants != null) {
            // When every participant is ranked, the first sorted one has points other than -100
            // too, so this records the list as sent.
            if (this.participants.size() > 0 && anyMovedCount == this.participants.size()) {
                this.setSentToServer(copiedParticipants.get(0).getPoints() != this.unsetPoints);
            }
        }
        // An empty list hides both lists and shows only the empty-state text.
        if (this.participants != null && this.participants.isEmpty()) {
            this.dragListView.setVisibility(View.GONE);
            this.listView.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the snapshot as a PNG and opens a share chooser for it. On Android Q and later it
     * writes through MediaStore into Pictures with no permission needed. Earlier versions need
     * WRITE_EXTERNAL_STORAGE; without it, the method requests the permission and returns, and
     * onPermissionResult calls it again with the stored snapshot. If no Uri comes back, nothing is
     * shared.
     */
    private void shareBitmap() {
        String imageName = "IMG_" + System.currentTimeMillis() + ".png";
        Uri bitmapPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // IS_PENDING keeps the new row hidden from other apps until the bytes are written and
            // the flag is cleared.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            ContentResolver resolver = this.getSuperActivity().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            bitmapPath = null;
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    // PNG is lossless, so the quality argument has no effect.
                    this.snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                    bitmapPath = uri;
                } catch (IOException e) {
                    // not written: the row stays pending, so nothing is published or shared
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(this.getSuperActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.saveImageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
            // insertImage returns the new item's Uri as a string, or null when the insert fails.
            String imagePath = MediaStore.Images.Media.insertImage(this.getSuperActivity().getContentResolver(), this.snapshot, imageName, null);
            bitmapPath = imagePath != null ? Uri.parse(imagePath) : null;
        }
        if (bitmapPath != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapPath);
            shareIntent.setType("image/png");
            // NEW_TASK starts the share target as its own task.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getSuperActivity().startActivity(shareIntent);
        }
    }

    /**
     * Sorts the ranking highest first and captures the list into a bitmap with
     * ButtonStyler.captureListView, passing 10 and a 40 dp size. It wraps the bitmap in a
     * ShareView titled with the list name, or "NULL" without params. captureAndShare then renders
     * and shares it off screen.
     */
    public void shareTop() {
        int standardSize = DensityUtils.dpToPx(this.getSuperActivity(), 40.0f);
        Collections.sort(this.rankingAdapter.getItems(), (first, second) -> RankTopFragment.compareByPointsForShare(first, second));
        this.rankingAdapter.notifyDataSetChanged();
        Bitmap bitmap = ButtonStyler.captureListView(this.listView, 10, standardSize);
        String title = String.format("My tops | %s", this.params != null ? this.params.get("name") : "NULL");
        SpannableString text = new SpannableString(title);
        ShareView shareView = new ShareView(this.getSuperActivity(), text, null, false, bitmap);
        this.captureAndShare(shareView);
    }

    /**
     * Two separate choices. The button color has three states: sent and complete, complete but not
     * sent, and incomplete. The text depends on which list is showing: the ranking view always
     * gets one label. In the drag view, a sent and complete list shows one label if it has unsent
     * edits and another if not. Only that last case sets allParticipantsTreated on the adapter.
     */
    private void updateButtonState() {
        if (this.getContext() != null) {
            if (this.wasSentToServer() && this.allPointsSet()) {
                ButtonStyler.styleButton(this.getSuperActivity(), this.submitButton, this.getContext().getResources().getColor(2131099741), this.getResources().getColor(2131099809));
            } else if (this.allPointsSet()) {
                ButtonStyler.styleButton(this.getSuperActivity(), this.submitButton, this.getContext().getResources().getColor(2131099837), this.getResources().getColor(2131099684));
            } else {
                ButtonStyler.styleButton(this.getSuperActivity(), this.submitButton, this.getContext().getResources().getColor(2131099740), this.getResources().getColor(2131099804));
            }
        }
        // isShown is true only when the list and all its ancestors are visible, so this tells
        // which of the two lists is on screen.
        if (this.listView.isShown()) {
            this.submitButton.setText(2131886216);
        } else {
            this.toggleButton.setActivated(false);
            this.pointsAdapter.allParticipantsTreated = false;
            if (this.wasSentToServer() && this.allPointsSet()) {
                if (this.hasUnsavedChanges()) {
                    this.submitButton.setText(2131886438);
                    if (this.getContext() != null) {
                        // Unsent edits on a sent list take the complete-but-unsent colors again.
                        ButtonStyler.styleButton(this.getSuperActivity(), this.submitButton, this.getContext().getResources().getColor(2131099837), this.getResources().getColor(2131099684));
                    }
                } else {
                    this.submitButton.setText(2131886348);
                    this.pointsAdapter.allParticipantsTreated = true;
                }
            } else {
                this.submitButton.setText(2131886438);
            }
            this.pointsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True when every drag-list row is ranked, and also when the list is empty. It is stored under
     * "top-" plus the list name and skipped when params has no name.
     */
    final void saveAllMovedFlag() {
        boolean movedAll = true;
        for (Participant participant : this.pointsAdapter.getItems()) {
            if (participant.isMoved()) continue;
            movedAll = false;
            break;
        }
        if (this.params != null && this.params.get("name") != null) {
            String tops = "top-" + (String)this.params.get("name");
            CacheManager.getInstance().setShowTreated(tops, movedAll);
        }
    }

    /**
     * Every participant must be off the -100 sentinel, and an empty list never counts as complete.
     * Example: three participants with one at -100 collect two ids, and 2 is not 3, so false.
     */
    private boolean allPointsSet() {
        List<String> participantIds = new ArrayList<String>();
        for (Participant participant : (List<Participant>) this.participants) {
            if (participant.getPoints() == this.unsetPoints) continue;
            participantIds.add(participant.getIdParticipant());
        }
        return participantIds.size() == this.participants.size() && !this.participants.isEmpty();
    }

    /**
     * Shrinks the header from its measured height to 0 over 300 ms; onHeaderAnimationUpdate
     * applies each height and hides the header at 0.
     */
    private void animateHeaderCollapse() {
        ValueAnimator collapseAnimator = ValueAnimator.ofInt(new int[]{this.headerView.getMeasuredHeight(), 0});
        collapseAnimator.addUpdateListener(animation -> this.onHeaderAnimationUpdate(animation));
        collapseAnimator.setDuration(300L);
        collapseAnimator.start();
    }

    // an item may only be placed directly below the last ranked item (the dragged one aside)
    private boolean isDropAllowed(int fromIndex) {
        // Example: moved rows at 0, 1 and 2 give lastSetIndex 2, so index 3 is allowed and 5 is
        // not. With no moved rows besides the dragged one, lastSetIndex stays -1 and only index 0
        // passes.
        int lastSetIndex = -1;
        for (int i = 0; i < this.pointsAdapter.getItems().size(); ++i) {
            if (i == fromIndex || !this.pointsAdapter.getItems().get(i).isMoved()) continue;
            lastSetIndex = i;
        }
        return fromIndex <= lastSetIndex + 1;
    }

    /**
     * The view must be attached to be measured and laid out, so it is added to the host container
     * and rendered in the first pre-draw callback. The listener removes itself first, so the
     * capture runs once. The bitmap is square, the layout's width on each side, on a white
     * background. Returning false cancels that frame, and the view is removed right after sharing.
     */
    private void captureAndShare(final RelativeLayout layout) {
        layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){

            @Override
            public boolean onPreDraw() {
                layout.getViewTreeObserver().removeOnPreDrawListener(this);
                RankTopFragment.this.snapshot = Bitmap.createBitmap(layout.getWidth(), layout.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(RankTopFragment.this.snapshot);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(RankTopFragment.this.snapshot, 0.0f, 0.0f, null);
                layout.draw(canvas);
                RankTopFragment.this.shareBitmap();
                RankTopFragment.this.getSuperActivity().getContainerView().removeView(layout);
                RankTopFragment.this.getSuperActivity().hideLoading();
                return false;
            }
        });
        this.getSuperActivity().getContainerView().addView(layout);
    }

    /**
     * Identifies the list for preference names, with "top" taking precedence over "country" and
     * then "mode". Example: params holding only country "es" gives "country-es"; null params gives
     * "".
     */
    private String getComputeTop() {
        if (this.params == null) {
            return "";
        }
        if (this.params.get("top") != null) {
            return String.format("own-%s", this.params.get("top"));
        }
        if (this.params.get("country") != null) {
            return String.format("country-%s", this.params.get("country"));
        }
        return String.format("default-%s", this.params.get("mode"));
    }

    /**
     * Same precedence as getComputeTop plus the participant id, so one participant keeps separate
     * cached points in each list. Example: top "7" and id "42" give "own-7-42". Null params gives
     * "" for every participant, so they would all share one key.
     */
    final String buildParticipantKey(String participantId) {
        if (this.params == null) {
            return "";
        }
        String key = this.params.get("top") != null ? String.format("own-%s-%s", this.params.get("top"), participantId) : ( this.params.get("country") != null ? String.format("country-%s-%s", this.params.get("country"), participantId) : String.format("default-%s-%s", this.params.get("mode"), participantId));
        return key;
    }

    /**
     * Persists the flag and restyles the button, so callers need no separate refresh.
     */
    final void setSentToServer(boolean sent) {
        String prefName = String.format("%SentToServer", this.getComputeTop());
        CacheManager.getInstance().setBooleanPref(prefName, sent);
        this.updateButtonState();
    }

    private void setHasChanges(boolean changes) {
        String prefName = String.format("%sHasChanges", this.getComputeTop());
        CacheManager.getInstance().setBooleanPref(prefName, changes);
        this.updateButtonState();
    }

    private boolean hasUnsavedChanges() {
        String prefName = String.format("%sHasChanges", this.getComputeTop());
        return CacheManager.getInstance().isPrefEnabled(prefName);
    }

    /**
     * Applies each animated height to the header's layout params. At 0 it also cancels any running
     * fade and clears padding, matching what updateAdapters and toggleList do when they hide the
     * header.
     */
    private void onHeaderAnimationUpdate(ValueAnimator valueAnimator) {
        int height = (Integer)valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams params = this.headerView.getLayoutParams();
        params.height = height;
        this.headerView.setLayoutParams(params);
        if (height == 0) {
            if (this.headerView.getAnimation() != null) {
                this.headerView.getAnimation().cancel();
                this.headerView.setAnimation(null);
                this.resetPadding();
            }
            this.headerView.setBackground(null);
            this.headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the left margin is animated; the other three margins are copied back unchanged.
     */
    private void onPanelAnimationUpdate(RelativeLayout.LayoutParams param, ValueAnimator valueAnimator) {
        param.setMargins((Integer)valueAnimator.getAnimatedValue(), param.topMargin, param.rightMargin, param.bottomMargin);
        panel.shapeView.setLayoutParams(param);
    }

    /**
     * Granting retries shareBitmap with the stored snapshot; refusing shows a message dialog.
     */
    private void onPermissionResult(Boolean permissionOK) {
        if (permissionOK.booleanValue()) {
            this.shareBitmap();
        } else {
            new AlertDialog.Builder(this.getActivity()).setMessage(2131886434).create().show();
        }
    }

    /**
     * All points comparators here sort highest first by subtracting, as b minus a.
     */
    private static int compareByPointsDescending(Participant a, Participant b) {
        return b.getPoints() - a.getPoints();
    }

    /**
     * The reset runs on the server; ResetTopCallback gets the fragment and the dialog to act on
     * the result.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        ApiManager.getInstance().resetTopPoints(this.params, new ResetTopCallback(this, this.getSuperActivity(), dialog));
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onPreviousClick(View view) {
        // The cast requires the host to be a RankTopActivity, which owns the paging.
        RankTopActivity activity = (RankTopActivity)this.getSuperActivity();
        activity.showPreviousPage();
    }

    private void onNextClick(View view) {
        RankTopActivity activity = (RankTopActivity)this.getSuperActivity();
        activity.showNextPage();
    }

    private void onMenuClick(View view) {
        this.showOptionsDialog();
    }

    private void onSubmitClick(View view) {
        // true makes toggleList refuse to switch with a warning when some participant is unranked.
        this.toggleList(true);
    }

    private static int compareByPointsForShare(Participant a, Participant b) {
        return b.getPoints() - a.getPoints();
    }

    private static int compareByPointsInRanking(Participant first, Participant second) {
        return second.getPoints() - first.getPoints();
    }

    private static int compareByYear(Participant first, Participant second) {
        // Newest year first; a year string that is not a plain integer makes parseInt throw.
        return Integer.parseInt(second.getYear()) - Integer.parseInt(first.getYear());
    }

    private static int compareByPointsMoved(Participant first, Participant second) {
        return second.getPoints() - first.getPoints();
    }

    /**
     * Puts the arguments in the Bundle for recreation and also sets params directly. onCreate then
     * reads params back from the Bundle. The profile id is stored, but onCreate takes the profile
     * from GroupRepository.
     */
    public static RankTopFragment newInstance(HashMap params, Profile profile, boolean isFirst, boolean isLast, int position) {
        RankTopFragment fragment = new RankTopFragment();
        Bundle args = new Bundle();
        args.putString("profile", profile.getIdUser());
        args.putBoolean("isFirst", isFirst);
        args.putBoolean("isLast", isLast);
        args.putInt("position", position);
        args.putSerializable("params", params);
        fragment.setArguments(args);
        fragment.params = params;
        return fragment;
    }

    /**
     * Switches between the drag list and the ranking with a cross-fade. The outgoing view is set
     * to GONE when the fade ends, and the button is restyled then. Going to the ranking rebuilds
     * it from the drag rows. If the list is complete and has unsent edits, it also sends the
     * points. A submit on an incomplete list only shows a warning banner.
     */
    final void toggleList(boolean fromSubmit) {
        if (fromSubmit && !this.allPointsSet()) {
            ((RankTopActivity)this.getSuperActivity()).showBanner(BannerType.WARNINGNOTSENT);
            return;
        }
        if (this.listView.isShown()) {
            this.dragListView.setVisibility(View.VISIBLE);
            // The header comes back only when the drag list has no rows.
            if (this.pointsAdapter.getItems().isEmpty()) {
                this.headerView.setVisibility(View.VISIBLE);
            }
            ObjectAnimator dragListAnimator = ObjectAnimator.ofFloat(this.dragListView, View.ALPHA, 1.0f);
            ObjectAnimator listAnimator = ObjectAnimator.ofFloat(this.listView, View.ALPHA, 0.0f);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(dragListAnimator, listAnimator);
            set.addListener(new AnimatorListenerAdapter(){

                @Override
                public void onAnimationEnd(Animator animation) {
                    RankTopFragment.this.listView.setVisibility(View.GONE);
                    RankTopFragment.this.updateButtonState();
                }
            });
            set.start();
        } else {
            this.rankingAdapter.clear();
            this.rankingAdapter.addAll(this.pointsAdapter.getItems());
            Collections.sort(this.rankingAdapter.getItems(), (first, second) -> RankTopFragment.compareByPointsDescending(first, second));
            this.rankingAdapter.notifyDataSetChanged();
            // The ranking is made visible before the fade so its alpha can rise from its current
            // value.
            this.listView.setVisibility(View.VISIBLE);
            if (this.headerView.getAnimation() != null) {
                this.headerView.getAnimation().cancel();
                this.headerView.setAnimation(null);
                this.resetPadding();
            }
            this.headerView.setBackground(null);
            this.headerView.setVisibility(View.GONE);
            ObjectAnimator dragListAnimator = ObjectAnimator.ofFloat(this.dragListView, View.ALPHA, 0.0f);
            ObjectAnimator listAnimator = ObjectAnimator.ofFloat(this.listView, View.ALPHA, 1.0f);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(dragListAnimator, listAnimator);
            set.addListener(new AnimatorListenerAdapter(){

                @Override
                public void onAnimationEnd(Animator animation) {
                    RankTopFragment.this.dragListView.setVisibility(View.GONE);
                    RankTopFragment.this.updateButtonState();
                }
            });
            set.start();
            // Switching views happens regardless; sending happens only for a complete list with
            // unsent edits.
            if (!this.allPointsSet()) {
                return;
            }
            if (!this.hasUnsavedChanges()) {
                return;
            }
            List<String> participantIds = new ArrayList<String>();
            List<String> points = new ArrayList<String>();
            // Points and ids are collected in the same order, so index i in both arrays refers to
            // the same participant. Example: rows A with 30 and B with 20 give points[0]="30" and
            // participant-ids[0] set to A's id.
            for (Participant participant : this.pointsAdapter.getItems()) {
                if (participant.getPoints() == this.unsetPoints) continue;
                participantIds.add(participant.getIdParticipant());
                // Locale.US keeps the digits ASCII whatever the device locale is.
                points.add(String.format(Locale.US, "%d", participant.getPoints()));
            }
            for (int i = 0; i < points.size(); ++i) {
                String point = points.get(i);
                if (this.params != null) {
                    // These indexed entries stay in params after the call, and the next send
                    // overwrites them index by index.
                    this.params.put("points[" + i + "]", point);
                }
            }
            for (int i = 0; i < participantIds.size(); ++i) {
                String participantId = participantIds.get(i);
                if (this.params != null) {
                    this.params.put("participant-ids[" + i + "]", participantId);
                }
            }
            ApiManager.getInstance().sendTopPoints(this.params, new ApiCallback(this.getSuperActivity()){

                @Override
                public void onErrorFunctional(VolleyError object) {
                    super.onErrorFunctional(object);
                    ((RankTopActivity)RankTopFragment.this.getSuperActivity()).showBanner(BannerType.NOINTERNET);
                }

                @Override
                public void onErrorFunctionalJSON(GenericResponse object) {
                    super.onErrorFunctionalJSON(object);
                    ((RankTopActivity)RankTopFragment.this.getSuperActivity()).showBanner(BannerType.NOINTERNET);
                }

                // On success, each row's cached points are removed, a success banner shows, and
                // the send counter is bumped. At exactly 3 the rate prompt runs, which resets the
                // counter. Then the list is marked unchanged and sent, and the all-moved flag is
                // stored. A response that is not OK changes nothing.
                public void onResponseHTTP(GenericResponse object) {
                    if (object.isOK()) {
                        for (Participant participant : RankTopFragment.this.pointsAdapter.getItems()) {
                            String participantKey = RankTopFragment.this.buildParticipantKey(participant.getIdParticipant());
                            CacheManager.getInstance().removePref(participantKey);
                        }
                        ((RankTopActivity)RankTopFragment.this.getSuperActivity()).showBanner(BannerType.SUCCESS_TOP);
                        CacheManager.getInstance().setIntPref("showTreated", CacheManager.getInstance().getIntegerPref("showTreated" ) + 1);
                        if (CacheManager.getInstance().getIntegerPref("showTreated") == 3) {
                            RankTopFragment.this.promptRateApp();
                        }
                        RankTopFragment.this.setHasChanges(false);
                        RankTopFragment.this.setSentToServer(true);
                        RankTopFragment.this.saveAllMovedFlag();
                    }
                }

                @Override
                public void onResponseHTTP(Object object) {
                    // Routes the untyped response to the typed overload above.
                    this.onResponseHTTP((GenericResponse)object);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.panel.shapeView.getLayoutParams();
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, this.getResources().getDisplayMetrics());
        ValueAnimator valueAnimator = null;
        if (layoutParams.leftMargin >= 1.0f) {
            valueAnimator = ValueAnimator.ofInt(new int[]{0});
        }
        if (valueAnimator != null) {
            valueAnimator.setDuration(200L);
            valueAnimator.addUpdateListener(animation -> this.onPanelAnimationUpdate(layoutParams, animation));
            valueAnimator.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.profile = GroupRepository.getInstance().getMine();


        Bundle arguments = this.getArguments();
        this.isFirst = arguments.getBoolean("isFirst");
        this.isLast = arguments.getBoolean("isLast");
        this.position = arguments.getInt("position");
        this.params = (HashMap) arguments.getSerializable("params");


        this.saveImageLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> onPermissionResult((Boolean)result));
        if (this.params == null) {
            Toast.makeText(this.getActivity(), "Error showing your top", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(2131558431, container, false);
        this.initViews();
        return this.rootView;
    }

    /**
     * Received from EventBus between onResume and onPause: SHARE renders and shares the ranking,
     * and LOADED re-merges server points.
     */
    public void onEvent(ShowEvent eventData) {
        if (eventData.getType() == ShowEvent.ShowEventType.SHARE) {
            this.shareTop();
        } else if (eventData.getType() == ShowEvent.ShowEventType.LOADED) {
            this.refreshPoints(this.params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioPlayer.getInstance().pause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        // Data is refetched on every resume, so returning to the page reloads the participants.
        super.onResume();
        EventBus.getDefault().register(this);
        this.fetchParticipants();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.profile != null) {
            outState.putString("profile", this.profile.getIdUser());
        }
        outState.putBoolean("isFirst", this.isFirst);
    }

    /**
     * Item 0 of the options array shares the ranking and item 1 opens the reset confirmation; any
     * other index does nothing.
     */
    public void showOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(2131886471)
                .setItems(2130903041, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            shareTop();
                        } else if (which == 1) {
                            showResetDialog();
                        }

                    }
                });
        builder.create().show();
    }


}
