/*
 * Builds and queues Volley HTTP requests for the server endpoints, with one public method per
 * endpoint. Each endpoint method fills a parameter map and passes it to createRequest along with a
 * path, HTTP method, listener and model class. createRequest prefixes the base URL string
 * resource, puts the parameters in the URL for GET or in the body for POST, and picks a
 * single-object or list JSON request; addRequest then places it on the shared queue.
 * setApplicationContext must run first with a non-null context, because it creates the static
 * queue and cookie handling, reads the salt and registers the model classes whose responses are
 * lists. Calls scoped to a show share the show identification built by getShowParams.
 */
package com.valbeto.valbeto.managers;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.helpers.CryptoHelper;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.helpers.UrlHelper;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.friendsWS.Followings;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.models.groupsWS.Votes;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;
import com.valbeto.valbeto.models.top.Country;
import com.valbeto.valbeto.models.top.MyTop;
import com.valbeto.valbeto.requests.AbstractJacksonJsonRequest;
import com.valbeto.valbeto.requests.ESBResponseListener;
import com.valbeto.valbeto.requests.JacksonJsonRequest;
import com.valbeto.valbeto.requests.JacksonJsonRequestList;
import com.valbeto.valbeto.requests.MultipartRequest;

import io.realm.RealmObject;

import java.io.File;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.lang.String.format;

public class RequestManager {

    private static RequestManager sINSTANCE = null;

    private static final String TAG = RequestManager.class.getSimpleName();
    /**
     * Fully qualified names of model classes whose responses are JSON arrays; createRequest checks
     * membership, and the list stays empty until setApplicationContext runs.
     */
    private List<String> mHasJsonListResponse = new ArrayList<>();
    /**
     * Static, so every instance shares it; setApplicationContext creates it once, and it is null
     * before then.
     */
    private static RequestQueue mRequestQueue;
    /**
     * Static context used to read the base URL resource; it must be set before createRequest or
     * getBaseURL is called.
     */
    private static Context mApplicationContext;
    /**
     * Read from a string resource in setApplicationContext and appended to an email before hashing
     * in the secret-key calls; it stays null until a non-null context is set.
     */
    private String SALT;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized RequestManager getInstance() {
        if (sINSTANCE == null) {
            sINSTANCE = new RequestManager();
        }
        return sINSTANCE;
    }

    public RequestManager() {
    }

    /**
     * Call at startup with a non-null context; later calls replace the context and salt but do not
     * rebuild the queue.
     */
    public void setApplicationContext(final Context mAppContext) {
        mApplicationContext = mAppContext;
        // The queue and cookie setup run only on the first call that supplies a context, since
        // mRequestQueue stays non-null after that.
        if ((mRequestQueue == null) && (mApplicationContext != null)) {
            mRequestQueue = Volley.newRequestQueue(mApplicationContext);
            // Turns on WebView cookie syncing and acceptance, and installs a
            // java.net.CookieManager as the process default CookieHandler, so cookies received
            // through Volley's HttpURLConnection-based stack are kept and sent with later
            // requests.
            CookieSyncManager.createInstance(mApplicationContext);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().setAcceptCookie(true);
            CookieHandler.setDefault(new java.net.CookieManager());
        }
        if (mAppContext != null) {
            SALT = mAppContext.getString(R.string.facebook_salt);
        }
        // Registers the classes whose endpoints return arrays; Profile is not registered, which is
        // why createRequest also matches the search paths by name.
        mHasJsonListResponse.add(Show.class.getName());
        mHasJsonListResponse.add(Participant.class.getName());
        mHasJsonListResponse.add(Group.class.getName());
        mHasJsonListResponse.add(Point.class.getName());
        mHasJsonListResponse.add(GroupMe.class.getName());
        mHasJsonListResponse.add(MyTop.class.getName());
        mHasJsonListResponse.add(Country.class.getName());
    }

    /**
     * Returns null until setApplicationContext has created the queue.
     */
    public synchronized RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Volley's add enqueues the request for asynchronous dispatch and returns it; a queue that was
     * never created makes this throw NullPointerException.
     */
    public Request addRequest(final Request pRequest) {
        return getRequestQueue().add(pRequest);
    }

    /**
     * Picks the parser from pClass or path. For example, getSearchUser passes Profile.class, which
     * is not registered, but the /search-user.php path forces a JacksonJsonRequestList;
     * getProfileForId passes Profile.class with /profile.php and gets a single-object
     * JacksonJsonRequest.
     */
    public <T extends RealmObject> AbstractJacksonJsonRequest<?> createRequest(int method, ESBResponseListener success, String path, Map<String, String> pairs, Class<T> pClass) {
        final boolean hasJsonListResponse = mHasJsonListResponse.contains(pClass.getName()) || path.equals("/search-user.php") || path.equals("/search-song.php");
        final String baseURL = getBaseURL();
        String url = "";
        String postBodyParameters = null;
        // POST keeps the URL bare and encodes pairs into the body string; GET appends pairs to the
        // URL and leaves the body null. Either way, pairs is also handed to the request
        // constructor.
        if (method == Request.Method.POST) {
            url = format("%s%s", baseURL, path);
            postBodyParameters = UrlHelper.appendPostParameters(pairs);
        } else {
            url = UrlHelper.appendGetParameters(format("%s%s",
                    baseURL, path), pairs);
        }
        final AbstractJacksonJsonRequest<?> request;
        if (!hasJsonListResponse) {
            request = new JacksonJsonRequest<>(method, url, pairs, postBodyParameters,
                    success, pClass);
        } else {
            request = new JacksonJsonRequestList<>(method, url, pairs, postBodyParameters,
                    success, pClass);
        }
        return request;
    }


    /**
     * Reads the resource on every call and dereferences mApplicationContext, so it throws if
     * setApplicationContext was never given a context.
     */
    private String getBaseURL() {
        return mApplicationContext.getString(R.string.baseUrl);
    }

    /**
     * The secret-key is CryptoHelper.SHA1 of the email immediately followed by SALT, with no
     * separator, so one email always yields the same key while SALT is unchanged.
     */
    public void postConnectWithSecretKey(String email, ESBResponseListener<Profile> restResponseListener) {
        String md5 = CryptoHelper.SHA1(format("%s%s", email, SALT));
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("facebook-email", email);
        params.put("secret-key", md5);
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/login.php", params, Profile.class));
    }

    /**
     * The caller-built parameters are sent unchanged as the POST body.
     */
    public void postRegisterWithParameters(final Map<String, String> parameters,
                                           ESBResponseListener<Profile> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/register.php", parameters, Profile.class));
    }

    /**
     * Password change, nickname edit and account deletion all POST to /users.php and differ only
     * in the parameters the caller supplies.
     */
    public void postChangePasswordWithParameters(final Map<String, String> parameters,
                                                 ESBResponseListener<Profile> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/users.php", parameters, Profile.class));
    }

    public void postEditNicknameWithParameters(final Map<String, String> parameters,
                                               ESBResponseListener<Profile> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/users.php", parameters, Profile.class));
    }

    public void postDeleteAccountWithParameters(final Map<String, String> parameters,
                                                ESBResponseListener<Profile> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/users.php", parameters, Profile.class));
    }

    public void postPasswordForgot(String email, ESBResponseListener<Profile> restResponseListener) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/forgotPassword.php", params, Profile.class));
    }

    public void postActivationLink(String email, ESBResponseListener<Profile> restResponseListener) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/sendActivationLink.php", params, Profile.class));
    }

    /**
     * Shares /login.php with postConnectWithSecretKey; the two calls differ only in their
     * parameter keys (login, password, locale versus facebook-email, secret-key).
     */
    public void postConnectWithLogin(String email, String password, String locale,
                                     ESBResponseListener<Profile> restResponseListener) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("login", email);
        params.put("password", password);
        params.put("locale", locale);
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/login.php", params, Profile.class));
    }

    /**
     * Passes a null id, which getProfileForId turns into a request without user-id.
     */
    public void getProfileWithSuccess(ESBResponseListener<Profile> restResponseListener) {
        getProfileForId(null, restResponseListener);
    }

    public void getProfileForId(String id, ESBResponseListener<Profile> restResponseListener) {
        final HashMap<String, String> params = new HashMap<String, String>();
        // TextUtils.isEmpty treats null and empty alike, so both leave out user-id rather than
        // sending an empty value.
        if (!TextUtils.isEmpty(id)) {
            params.put("user-id", id);
        }
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/profile.php", params, Profile.class));
    }

    public void checkPayment(String show, String email, ESBResponseListener<GenericResponse> restResponseListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("product-id", show);
        // A null email is sent as an empty string, so the key is always present.
        params.put("email", email == null ? "" : email);
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/check-payment.php", params, GenericResponse.class));
    }

    public void getPaymentYear(ESBResponseListener<GenericResponse> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/get-payment.php", null, GenericResponse.class));
    }

    public void getFollowingsWithSuccess(ESBResponseListener<Followings> restResponseListener) {
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/followings.php", null, Followings.class));
    }

    public void postFollow(Profile profile, ESBResponseListener<GenericResponse> restResponseListener) {
        final HashMap<String, String> params = new HashMap<>();
        // Prefers the server user id; the Facebook id is sent only when the profile has no user
        // id.
        if (profile.getIdUser() == null) {
            params.put("facebook-id", profile.getFacebookId());
        } else {
            params.put("user-id", profile.getIdUser());
        }
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/follow.php", params, GenericResponse.class));
    }

    public void logoutWithSuccess(ESBResponseListener<GenericResponse> restResponseListener) {
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/logout.php", null, GenericResponse.class));
    }

    /**
     * Show.class is registered as a list type, so the response is parsed as a list of shows.
     */
    public void getListShowsWithSuccess(ESBResponseListener<List<Show>> restResponseListener) {
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/list-shows.php", null, Show.class));
    }

    /**
     * Participant.class is registered as a list type, so a list is parsed even though the listener
     * is untyped.
     */
    public void getShow(Show show, ESBResponseListener restResponseListener) {
        final Map<String, String> pairs = getShowParams(show);
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/show.php", pairs, Participant.class));
    }

    public void getPoints(Show show, String user, Boolean result, ESBResponseListener<List<Point>> restResponseListener) {
        // getShowParams returns a new mutable HashMap on each call, so adding keys here does not
        // affect other calls.
        Map<String, String> pairs = getShowParams(show);
        pairs.put("user-id", user);
        // result is a Boolean that gets unboxed, so null throws NullPointerException; true adds
        // result=1 and false leaves the key out.
        if (result) {
            pairs.put("result", "1");
        }
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/get-points.php", pairs, Point.class));
    }

    public void getNumberGroupPoints(Show show, String groupId, ESBResponseListener<Votes> restResponseListener) {
        final Map<String, String> pairs = getShowParams(show);
        pairs.put("group-id", groupId);
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/get-number-group-points.php", pairs, Votes.class));
    }

    public void getNumberPoints(Show show, ESBResponseListener<GenericResponse> restResponseListener) {
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/get-number-points.php", getShowParams(show), GenericResponse.class));
    }

    public void postPoints(List<String> points, List<String> favoriteParticipantIds, Show show, ESBResponseListener<GenericResponse> restResponseListener) {
        final Map<String, String> pairs = getShowParams(show);
        // Turns each list into bracketed keys in list order: points ["12","10"] become
        // points[0]=12 and points[1]=10.
        int i = 0;
        for (String point : points) {
            pairs.put("points[" + i++ + "]", point);
        }
        // The counter must be reset here; otherwise the participant keys would start at
        // participant-ids[2] in the example above instead of participant-ids[0].
        i = 0;
        for (String participant : favoriteParticipantIds) {
            pairs.put("participant-ids[" + i++ + "]", participant);
        }
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/points.php", pairs, GenericResponse.class));

    }

    public void resetPoints(Show show, ESBResponseListener<GenericResponse> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/reset-points.php", getShowParams(show), GenericResponse.class));
    }

    /**
     * Profile.class is not registered, so the list response depends on the /search-user.php path
     * check in createRequest.
     */
    public void getSearchUser(String query, String offset, ESBResponseListener<List<Profile>> listener) {
        final Map<String, String> pairs = new HashMap<>();
        pairs.put("search", query);
        pairs.put("offset", offset);
        addRequest(createRequest(Request.Method.GET,
                listener, "/search-user.php", pairs, Profile.class));
    }

    public void getSearchSong(String query, Boolean filter, ESBResponseListener<List<Participant>> listener) {
        final Map<String, String> pairs = new HashMap<>();
        pairs.put("search", query);
        // filter is unboxed, so it must not be null; true adds bookmark=1.
        if (filter) {
            pairs.put("bookmark", "1");
        }
        addRequest(createRequest(Request.Method.GET,
                listener, "/search-song.php", pairs, Participant.class));
    }

    /**
     * Listing groups is the same POST to /groups.php as editing, but with null parameters.
     */
    public void getGroupsWithSuccess(ESBResponseListener<List<Group>> restResponseListener) {
        postGroupWithParameters(null, restResponseListener);
    }

    public void postGroupWithParameters(final Map<String, String> parameters,
                                        ESBResponseListener<List<Group>> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/groups.php", parameters, Group.class));
    }

    public void getGroupPointsForShow(Show show, String groupId, ESBResponseListener<List<Point>> restResponseListener) {
        Map<String, String> pairs = getShowParams(show);
        pairs.put("group-id", groupId);
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/get-points-group.php", pairs, Point.class));
    }

    /**
     * Deletion also POSTs to /groups.php, marked by the group-id parameter, and its response is
     * parsed as a list of groups like the other /groups.php calls.
     */
    public void postDeleteGroupWithId(String groupId,
                                      ESBResponseListener<List<Group>> restResponseListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("group-id", groupId);
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/groups.php", params, Group.class));
    }

    public void getCommunityForShow(Show show, ESBResponseListener<List<Point>> restResponseListener) {
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/community.php", getShowParams(show), Point.class));
    }

    /**
     * The secret-key hashes the stored profile's email with SALT, not the email argument, and
     * getMine() is dereferenced directly, so a current profile must exist. The email argument, or
     * an empty string if it is null, is sent separately.
     */
    public void postPaidShow(String idShow, String email, ESBResponseListener<GenericResponse> restResponseListener) {
        final Profile mine = ProfileHelper.getInstance().getMine();
        String md5 = CryptoHelper.SHA1(format("%s%s", mine.getEmail(), SALT));
        final HashMap<String, String> params = new HashMap<>();
        params.put("product-id", idShow);
        params.put("secret-key", md5);
        params.put("email", email == null ? "" : email);
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/handle-transaction.php", params, GenericResponse.class));
    }

    /**
     * Bypasses createRequest: the URL is built here and a MultipartRequest uploads the file, so
     * neither list detection nor parameter encoding applies.
     */
    public void postUploadPhoto(File file, ESBResponseListener<GenericResponse> restResponseListener) {
        String path = format("%s/%s", getBaseURL(), "/upload-photo.php");
        addRequest(new MultipartRequest<>(
                path,
                file,
                GenericResponse.class,
                restResponseListener));
    }

    /**
     * Identifies a show by show-id unless its id equals year concatenated with city, in which case
     * title and show-year are sent instead. For example, with getYear() "A" and getCity() "B", an
     * id of "AB" sends title and show-year, while any other id sends show-id.
     */
    private Map<String, String> getShowParams(Show show) {
        Map<String, String> pairs = new HashMap<>();
        // equals is called on getIdShow(), so a show with a null id throws NullPointerException.
        if (!show.getIdShow().equals(show.getYear() + show.getCity())) {
            pairs.put("show-id", show.getIdShow());
        } else {
            pairs.put("title", show.getTitle());
            pairs.put("show-year", show.getYear());
        }
        return pairs;
    }

    /**
     * Sends an empty map instead of null; GroupMe is registered, so the response is a list.
     */
    public void getGroupMeWithSuccess(ESBResponseListener<List<GroupMe>> restResponseListener) {
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/groupsme.php", new HashMap<>(), GroupMe.class));
    }

    /**
     * Participant is registered, so bookmarks come back as a list of participants.
     */
    public void getBookmarksWithSuccess(ESBResponseListener<List<Participant>> restResponseListener) {
        addRequest(createRequest(Request.Method.GET,
                restResponseListener, "/get-bookmarks.php", null, Participant.class));
    }

    public void postBookmark(String id,
                             ESBResponseListener<GenericResponse> restResponseListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("participant-id", id);
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/bookmark.php", params, GenericResponse.class));
    }

    /**
     * Removal POSTs to its own endpoint with the same participant-id key that postBookmark uses.
     */
    public void deleteBookmark(String id,
                               ESBResponseListener<GenericResponse> restResponseListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("participant-id", id);
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/delete-bookmark.php", params, GenericResponse.class));
    }

    /**
     * A GET lists the tops, while postMyTop uses the same /tops.php path with POST and caller
     * parameters; both parse a list of MyTop.
     */
    public void getMyTops(ESBResponseListener<List<MyTop>> responseListener) {
        addRequest(createRequest(Request.Method.GET,
                responseListener, "/tops.php", null, MyTop.class));
    }

    public void postMyTop(final Map<String, String> parameters,
                          ESBResponseListener<List<MyTop>> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/tops.php", parameters, MyTop.class));
    }

    /**
     * Deletion uses a separate endpoint and expects a GenericResponse rather than a MyTop list.
     */
    public void deleteMyTop(String id, ESBResponseListener<GenericResponse> responseListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("top-id", id);
        addRequest(createRequest(Request.Method.POST,
                responseListener, "/delete-top.php", params, GenericResponse.class));
    }

    /**
     * Country is registered, so the response is parsed as a list.
     */
    public void getCountries(ESBResponseListener<List<Country>> responseListener) {
        addRequest(createRequest(Request.Method.GET,
                responseListener, "/top-countries.php", null, Country.class));
    }

    /**
     * The caller supplies every query pair; Participant is registered, so a list is returned.
     */
    public void getParticipants(Map<String, String> pairs, ESBResponseListener<List<Participant>> responseListener) {
        addRequest(createRequest(Request.Method.GET,
                responseListener, "/participants.php", pairs, Participant.class));
    }

    public void getTopPoints(Map<String, String> pairs, ESBResponseListener<List<Participant>> responseListener) {
        addRequest(createRequest(Request.Method.GET,
                responseListener, "/get-top-points.php", pairs, Participant.class));
    }

    /**
     * Saving and resetting top points take caller-built pairs and POST them as the body, unlike
     * the show calls, which build their pairs with getShowParams.
     */
    public void postTopPoints(Map<String, String> pairs, ESBResponseListener<GenericResponse> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/top-points.php", pairs, GenericResponse.class));
    }

    public void resetTopPoints(Map<String, String> pairs, ESBResponseListener<GenericResponse> restResponseListener) {
        addRequest(createRequest(Request.Method.POST,
                restResponseListener, "/reset-top-points.php", pairs, GenericResponse.class));

    }
}
