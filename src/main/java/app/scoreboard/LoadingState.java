/*
 * Keeps one lazily created loading flag and builds a lookup key for a show, using its id when
 * present and otherwise combining its year and city.
 */
package app.scoreboard;

import com.valbeto.valbeto.models.listShowWS.Show;

public class LoadingState {

    private static LoadingState instance;

    private boolean loading;


    public static LoadingState getInstance() {
        if (instance == null) {
            instance = new LoadingState();
        }
        return instance;
    }

    public String computeShowKey(Show show) {

        String key;
        if (show.getIdShow() != null)
            key = show.getIdShow();
        else {
            // Fallback key used only when the show's id is null.
            key = show.getYear() + show.getCity();
        }
        return key;
    }


    public void setLoading(boolean loading) {
        this.loading = loading;

    }

}
