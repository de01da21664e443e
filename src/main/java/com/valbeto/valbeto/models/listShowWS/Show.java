/*
 * Show model that Jackson fills from JSON, Realm stores under idShow, and the app uses to build
 * its display strings. The title is read as a "first - second" pair that displayedCountry and
 * displayedName split; the share and toolbar titles combine those parts with the year. The toolbar
 * title gets per-segment spans, including the two nested span classes. isNew and isShowLive
 * compare dates parsed by DateUtils with the current clock, in seconds.
 */
package com.valbeto.valbeto.models.listShowWS;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;

import androidx.core.content.res.ResourcesCompat;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.showWS.Participant;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import com.valbeto.valbeto.utils.DateUtils;

public class Show extends RealmObject
{
    @JsonProperty("city")
    private String city;

    @JsonProperty("countryISO2")
    private String countryISO2;

    @JsonProperty("date")
    private String date;

    @PrimaryKey
    @JsonProperty("id")
    private String idShow;

    /**
     * isJunior and isNationalSelection may be null; their getters turn null into 0, so callers can
     * compare with 1 directly.
     */
    @JsonProperty("isJunior")
    private Integer isJunior;

    @JsonProperty("isNationalSelection")
    private Integer isNationalSelection;

    @JsonProperty("isPaid")
    private Boolean isPaid;

    @JsonProperty("liveShowDate")
    private String liveShowDate;

    @JsonProperty("liveShowDateEnd")
    private String liveShowDateEnd;

    private RealmList<Participant> participants;

    @JsonProperty("title")
    private String title;

    @JsonProperty("year")
    private String year;

    /**
     * Kept out of JSON; the constructor sets it to true and setShouldRefresh changes it.
     */
    @JsonIgnore
    private boolean shouldRefresh;

    public Show()
    {
        this.shouldRefresh = true;
    }

    public String getCity()
    {
        return this.city;
    }

    public String getCountryISO2()
    {
        return this.countryISO2;
    }
    
    public String getIdShow()
    {
        return this.idShow;
    }

    public Integer getIsJunior()
    {
        return this.isJunior == null ? 0 : this.isJunior;
    }

    public Boolean isPaid(){
        return this.isPaid;
    }

    public Integer getIsNationalSelection()
    {
        return this.isNationalSelection == null ? 0 : this.isNationalSelection;
    }

    public String getLiveShowDate()
    {
        return this.liveShowDate;
    }

    public RealmList<Participant> getParticipants()
    {
        return this.participants;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getYear()
    {
        return this.year;
    }
    
    public void setIdShow(String idShow)
    {
        this.idShow = idShow;
    }

    public void setParticipants(RealmList<Participant> participants)
    {
        this.participants = participants;
    }

    public void setShouldRefresh(boolean shouldRefresh)
    {
        this.shouldRefresh = shouldRefresh;
    }

    public void setYear(String year)
    {
        this.year = year;
    }
    
    public boolean shouldRefresh() {
        return this.shouldRefresh;
    }

    /**
     * Returns the piece after the first " - ", so "X - Y" gives "Y" and "X - Y - Z" gives only
     * "Y". A null title, or one without the separator, gives "".
     */
    public String displayedName() {
        if (this.title == null) {
            return "";
        }

        String[] parts = this.title.split(" - ");
        return parts.length > 1 ? parts[1]: "";
    }

    /**
     * Returns the piece before the first " - ", so "X - Y" gives "X", and a title without the
     * separator comes back whole. The fallback covers a title of exactly " - ", which split turns
     * into an empty array.
     */
    public String displayedCountry() {
    if (this.title == null) {
        return "";
    }

    String[] parts = this.title.split(" - ");
    return parts.length > 0 ? parts[0] : this.title;
}

    /**
     * A title containing "All songs" always gives the all-songs label. Otherwise,
     * isNationalSelection equal to 1 picks the national-selection label, and anything else,
     * including null, picks the official one.
     */
    public String getCategory(Context context) {
        if (title == null || !title.contains("All songs")) {
            return (getIsNationalSelection() == 1) ? context.getResources().getString(R.string.national_selection) : context.getResources().getString(R.string.official_selection);
        }
        else {
            return context.getResources().getString(R.string.all_songs);
        }
    }

    /**
     * Puts the year before the raw title, so year "Y" and title "X - Z" give "Y - X - Z"; a null
     * year prints as "null".
     */
    public String getDisplayedTitle() {
        return String.format("%s - %s", year, this.title);
    }

    /**
     * Builds "year | country | name" from the split title, for example "Y | X | Z", with no
     * styling spans.
     */
    public Spannable getDisplayedTitleForShare() {
        String dCountry = this.displayedCountry();
        String dLoc = this.displayedName();
        String title = String.format("%s | %s | %s", year, dCountry, dLoc);
        return new SpannableString(title);
    }

    public String getDisplayedTitleHome() {
        return this.title;
    }
    
    public String getDisplayedTitleHomeYear() {
        return String.format("%s  -  %s", year, city);
    }
    
    public String getDisplayedTitleLive() {
        return String.format("%s  -  %s", this.title, liveShowDate);
    }

    /**
     * Joins year, country and name, each padded with spaces, and then styles three ranges by their
     * lengths. With a four-character year the year range is 0 to 6, country runs from 6 for its
     * padded length, and name runs from there to the end. All three use the bold font; sizes are
     * 13, 14 and 16 dp, and only the name gets a shadow.
     */
    public Spannable getDisplayedTitleForToolbar(Context context){
        String dYear = this.year + "  ";
        String dCountry = this.displayedCountry() + "  ";
        String dLoc = this.displayedName() + " ";
        String title = dYear + dCountry + dLoc;
        Spannable spananbleText = new SpannableString(title);

        Typeface boldTypeface =  ResourcesCompat.getFont(context, R.font.unica_b);

        spananbleText.setSpan(new ForegroundColorSpan(context.getColor(R.color.color_989898)), 0, dYear.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spananbleText.setSpan(new CustomTypefaceSpan(boldTypeface), 0, dYear.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spananbleText.setSpan(new AbsoluteSizeSpan(13, true), 0, dYear.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spananbleText.setSpan(new ForegroundColorSpan(context.getColor(R.color.color_d8d8d8)), dYear.length(), dYear.length() + dCountry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spananbleText.setSpan(new CustomTypefaceSpan(boldTypeface), dYear.length(), dYear.length() + dCountry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spananbleText.setSpan(new AbsoluteSizeSpan(14, true), dYear.length(), dYear.length() + dCountry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Arguments are colour, dx, dy and radius, so the shadow is offset 5 pixels right and 5
        // down with a 0.1 radius.
        ShadowSpan shadowSpan = new ShadowSpan(context.getResources().getColor(R.color.myColor, null), 5, 5 ,0.1f);

        spananbleText.setSpan(new ForegroundColorSpan(Color.WHITE), dYear.length() + dCountry.length(), title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spananbleText.setSpan(new CustomTypefaceSpan(boldTypeface), dYear.length() + dCountry.length(), title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spananbleText.setSpan(new AbsoluteSizeSpan(16, true), dYear.length() + dCountry.length(), title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spananbleText.setSpan(shadowSpan, dYear.length() + dCountry.length(), title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spananbleText;
    }

    // Span that draws a shadow behind the text
    private class ShadowSpan extends CharacterStyle
    {
        private final int shadowColor;
        private final float radius;
        private final float dx;
        private final float dy;

        /**
         * Parameters run colour, dx, dy, radius, but setShadowLayer takes radius first, so
         * updateDrawState reorders them.
         */
        ShadowSpan(int shadowColor, float dx, float dy, float radius)
        {
            this.shadowColor = shadowColor;
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        public void updateDrawState(TextPaint textPaint)
        {
            textPaint.setShadowLayer(radius, dx, dy, shadowColor);
        }

    }

    /**
     * True only when date lies in the past by less than 86,400 seconds. A show dated two hours ago
     * differs by 7,200 and is new; a future or exactly-current date gives 0 or less and is not. A
     * null date is never new.
     */
    public Boolean isNew() {
        Date currentDate = new Date();
        if (this.date == null) return false;
        boolean recent = false;
        long currentTime = currentDate.getTime()/1000;
        long showTime = DateUtils.parse(date).getTime()/1000;

        if(currentTime - showTime > 0 && currentTime - showTime < 24 * 60 * 60)
        {
            recent = true;
        }
        return recent;
    }

    /**
     * A show counts as live once now is later than 3,900 seconds (65 minutes) before liveShowDate.
     * With an end date, it also needs now plus 3,600 seconds to be at or before the end. Without
     * an end date, it also needs under 7,000 seconds since the start. For example, with no end
     * date, 30 minutes before the start gives startDiff -1,800 and is live, and two hours after
     * the start gives 7,200 and is not.
     */
    public Boolean isShowLive() {
        if (this.liveShowDate == null) {
            return false;
        }

        Date startDate = DateUtils.parse(this.liveShowDate);
        Date endDate = null;

        if (this.liveShowDateEnd != null) {
            endDate = DateUtils.parse(this.liveShowDateEnd);
        }

        long currentDate = new Date().getTime() / 1000,
                startTimestamp = startDate.getTime() / 1000,
                endTimestamp = (endDate != null) ? endDate.getTime() / 1000 : 0, // Default value if endDate is null
                startDiff = currentDate - startTimestamp;

        // Conditions
        boolean isStartDiffAboveThreshold = startDiff > -(60 * 65),
                hasEndDate = endTimestamp > 0,
                isCurrentTimeBeforeEnd = (currentDate + (60 * 60)) <= endTimestamp,
                isEndDateNullAndStartDiffNearZero = endDate == null && startDiff < 7000;

        // endTimestamp is 0 when liveShowDateEnd is null, which makes hasEndDate false, so only
        // the no-end-date branch can then return true.
        return isStartDiffAboveThreshold && ((hasEndDate && isCurrentTimeBeforeEnd) || isEndDateNullAndStartDiffNearZero);
    }

    /**
     * Two shows are equal when their years match and their idShow values are equal or both null.
     * hashCode combines the same two fields, using 0 for a null id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Show))
            return false;
        Show other = (Show) o;
        boolean b = this.year.equals(other.year);
        if (!b) return false;
        if (this.idShow != null)
            b = this.idShow.equals(other.idShow);
        else if (other.idShow != null)
            b = false;

        return b;
    }

    @Override
    public int hashCode() {
        int result = year.hashCode();
        result = 31 * result + (idShow != null ? idShow.hashCode() : 0);
        return result;
    }

    /**
     * Sets the typeface for both measuring and drawing, so the layout measures text with the same
     * bold font that paints it.
     */
    private static class CustomTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public CustomTypefaceSpan(Typeface typeface) {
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
}
