/*
 * Feeds a list of shows into a purchases screen, turning some positions into section headers and
 * the rest into purchase rows. getView picks header positions from the current profile's
 * bought-pack flag, read through GroupRepository. It then fills each row from its Show, marks
 * purchased rows, loads a flag image and wires a buy button that passes the Show to the hosting
 * MyPurchasesActivity. A row whose Show is null or has no country code stands for the package; it
 * shows a year range and a help icon that opens a dialog through openHelp. setFirstYear supplies
 * the start of that range when the pack is bought.
 */
package com.valbeto.valbeto.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.MyPurchasesActivity;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;

import app.scoreboard.GroupRepository;
import app.scoreboard.ImageLoader;

import java.util.List;

public class MyPurchasesAdapter extends BaseAdapter {
    private final Context mContext;
    private LayoutInflater mInflater;
    private List<Show> mShowsList;
    /**
     * Start of the package year range; it stays empty until setFirstYear is called, in which case
     * the package label begins with a space.
     */
    private String firstYear = "";

    /**
     * context must be a MyPurchasesActivity, because buy clicks cast it to call buyShow; showsList
     * is held by reference, so changes to it appear after notifyDataSetChanged.
     */
    public MyPurchasesAdapter(Context context, List<Show> showsList) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.mShowsList = showsList;
    }

    @Override
    public int getCount() {
        return mShowsList.size();
    }

    @Override
    public Object getItem(int position) {
        return mShowsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Show show = mShowsList.get(position);

        // Position 0 is always a header; with the flag null or "0", position 2 is one too, so
        // their Show items are never drawn as rows. Example: flag "0" and five items gives headers
        // at 0 and 2 and rows at 1, 3 and 4.
        if(position == 0 || ((GroupRepository.getInstance().getMine().getBoughtPack() == null || GroupRepository.getInstance().getMine().getBoughtPack().equals("0")) && position == 2) || (GroupRepository.getInstance().getMine().getBoughtPack() != null && GroupRepository.getInstance().getMine().getBoughtPack().equals("1") && position == 0)) {
            // Section Header
            String sectionTitle = mContext.getString(R.string.my_purchases_section_title);

            // Position 0 gets the standard-pack title when the flag is "1" and keeps the section
            // title otherwise; position 2 under a null or "0" flag gets the standard-pack title.
            if(((GroupRepository.getInstance().getMine().getBoughtPack() == null || GroupRepository.getInstance().getMine().getBoughtPack().equals("0")) && position == 2) || (GroupRepository.getInstance().getMine().getBoughtPack() != null && GroupRepository.getInstance().getMine().getBoughtPack().equals("1") && position == 0)) {
                sectionTitle = mContext.getString(R.string.standard_pack_package_info);
            }

            convertView = mInflater.inflate(R.layout.item_your_friends_section, null);
            HeaderViewHolder headerHolder = new HeaderViewHolder();
            headerHolder.friendSectionTextView = (TextView) convertView.findViewById(R.id.countryLabel);
            convertView.setTag(headerHolder);
            headerHolder.friendSectionTextView.setText(sectionTitle);
        } else {
            holder = new ViewHolder();
            // A fresh row is inflated on every call and convertView is not reused, so each row
            // gets its own holder and listeners.
            convertView = mInflater.inflate(R.layout.item_my_purchases, parent, false);
            holder.countryImageView = convertView.findViewById(R.id.countryImageView);
            holder.yearLabel = convertView.findViewById(R.id.yearLabel);
            holder.countryLabel = convertView.findViewById(R.id.statusLabel);
            holder.backgroundView = convertView.findViewById(R.id.backgroundView);
            holder.helpPurchase = convertView.findViewById(R.id.helpPurchase);
            // Hidden by default; only package rows turn it back on below.
            holder.helpPurchase.setVisibility(View.GONE);
            holder.buyPurchase = convertView.findViewById(R.id.buyPurchase);
            convertView.setTag(holder);

            if(show == null || show.getCountryISO2() == null) {
                // Show read only info
                holder.helpPurchase.setVisibility(View.VISIBLE);
                String help = mContext.getString(R.string.my_purchases_show_help);
                String info = "";

                Profile profile = GroupRepository.getInstance().getMine();
                if(profile != null && profile.getBoughtPack() != null && profile.getBoughtPack().equals("1")) {
                    // Package show
                    info = firstYear + " " + help + " " + GroupRepository.getInstance().getMine().getLastYear();
                } else {

                    // Without the pack, the range runs from the last item's year to the year at
                    // index 2, or at index 3 when the list has more than three items; e.g. five
                    // items gives the years of items 4 and 3.
                    int fixChinaPos = 2;
                    if (mShowsList.size() > 3) {
                        fixChinaPos = 3;
                    }

                    info = mShowsList.get(mShowsList.size() - 1).getYear() + " " + help + " " + mShowsList.get(fixChinaPos).getYear();
                }
                SpannableString ss = new SpannableString(info);
                // Shrink the help text between the years
                int start = info.indexOf(help);
                RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.7f);
                // indexOf returns the first match, so the 0.7 span lands on the help text as long
                // as the leading year does not contain that text.
                ss.setSpan(relativeSizeSpan, start, start + help.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.yearLabel.setText(ss);

                holder.helpPurchase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openHelp();
                    }
                });
            } else {
                holder.yearLabel.setText(show.getYear());
            }

            holder.buyPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Profile profile = GroupRepository.getInstance().getMine();
                    // Only position 1 and positions above 2 respond; with the flag null, "0" or
                    // "1", position 1 always passes, and clicks at positions 0 and 2 do nothing.
                    if((position == 1 && (profile.getBoughtPack() != null && profile.getBoughtPack().equals("1"))) || (position != 0 && (profile.getBoughtPack() == null || profile.getBoughtPack().equals("0")) && position == 1) || position > 2) {
                        // Boolean.parseBoolean is true only for "true" in any case. For position 1
                        // with the flag values admitted above, this test therefore fails, and the
                        // Show reaches buyShow without the valid or paid check, even when it is
                        // null. Rows above 2 return early when invalid or already paid.
                        if(position != 1 || (profile.getBoughtPack() != null && Boolean.parseBoolean(profile.getBoughtPack()))) {
                            if (show == null || !show.isValid() || show.isPaid()) {
                                return;
                            }
                        }
                        ((MyPurchasesActivity) mContext).buyShow(show);
                    }
                }
            });

            // A row counts as purchased when its Show is valid and paid, or valid with year 9998
            // while the flag is "1"; when that second test is reached, getYear must parse as an
            // int or parseInt throws NumberFormatException.
            if (show != null && show.isValid() && show.isPaid() != null && show.isPaid() ||
                show != null && show.isValid() && Integer.parseInt(show.getYear()) == 9998
                        && GroupRepository.getInstance().getMine() != null && GroupRepository.getInstance().getMine().getBoughtPack() != null
                        && GroupRepository.getInstance().getMine().getBoughtPack().equals("1")) {
                // Already purchased
                holder.backgroundView.setBackgroundResource(R.drawable.shape_button_primary_rounded);
                holder.countryLabel.setText(mContext.getString(R.string.purchased));
                holder.countryLabel.setTextColor(mContext.getColor(R.color.colorWhiteText));
                // Purchased rows lose the buy button, but its click listener stays attached.
                holder.buyPurchase.setVisibility(View.GONE);
            } else if(show != null && show.getCountryISO2() != null){
                holder.countryLabel.setText(mContext.getString(R.string.buy_now));
            } else {
                // Package rows show no status text; their year label carries the range instead.
                holder.countryLabel.setText("");
            }

            if(show != null && show.getCountryISO2() != null) {
                String countryISO2 = show.getCountryISO2();
                // toLowerCase uses the default locale, which under Turkish turns "I" into dotless
                // "ı"; the replace keeps the resource name ASCII, e.g. "IT" gives "itw".
                String resourceFlag = countryISO2.toLowerCase().replace("ı", "i") + "w";
                ImageLoader.loadImage(mContext, holder.countryImageView, resourceFlag, true);
            } else {
                // Package rows use a fixed image name instead of a country flag.
                ImageLoader.loadImage(mContext, holder.countryImageView, "full_package", true);
            }
        }

        return convertView;
    }

    /**
     * Read only when the profile's flag is "1"; if rows are already showing, call
     * notifyDataSetChanged afterwards so the range is rebuilt.
     */
    public void setFirstYear(String firstYear) {
        this.firstYear = firstYear;
    }

    class HeaderViewHolder {
        TextView friendSectionTextView;
    }

    /**
     * mContext must be an Activity context for the dialog window to show; the close button only
     * dismisses it.
     */
    public void openHelp() {
        AlertDialog.Builder dialogHelp = new AlertDialog.Builder(mContext);
        dialogHelp
                .setTitle(R.string.my_purchases_show_help_title)
                .setMessage(R.string.my_purchases_show_help_message)
                .setNegativeButton(R.string.close_popup_button, (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = dialogHelp.create();
        dialog.show();
    }

    /**
     * Holds the row's views, looked up once per inflation and stored as the row's tag so getView
     * can fill them.
     */
    public class ViewHolder {
        ImageView countryImageView;
        TextView yearLabel;
        TextView countryLabel;
        RelativeLayout backgroundView;
        ImageView helpPurchase;
        ImageView buyPurchase;
    }
}
