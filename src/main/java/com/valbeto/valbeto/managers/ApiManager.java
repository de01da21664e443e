/*
 * Builds and sends this class's HTTP calls to the backend through one shared Volley queue. Each
 * public method fills a parameter map and picks an endpoint and a model class. buildRequest turns
 * the map into a query string or a form body and wraps it in a list or single-object request.
 * addToQueue then logs a curl form of the request and enqueues it. setApplicationContext must run
 * first with a non-null context, because it supplies the base URL, the salt, the queue, cookie
 * handling and the list of model classes whose replies are parsed as lists. Responses go to the
 * ApiCallback passed into each request.
 */
package com.valbeto.valbeto.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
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
import com.valbeto.valbeto.requests.ApiCallback;
import com.valbeto.valbeto.requests.ApiRequest;
import com.valbeto.valbeto.requests.ListRequest;
import com.valbeto.valbeto.requests.ObjectRequest;
import com.valbeto.valbeto.requests.PhotoUploadRequest;
import com.valbeto.valbeto.utils.DigestUtils;

import java.io.File;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.scoreboard.GroupRepository;
import app.scoreboard.UrlUtils;

public class ApiManager {

    /**
     * Lazily created singleton returned by getInstance.
     */
    private static ApiManager instance;
    /**
     * Static and shared: set by setApplicationContext and read by getBaseURL, so it is null until
     * that call and any request built earlier fails at getString.
     */
    private static Context context;
    /**
     * Created on the first setApplicationContext call with a non-null context; later calls keep
     * the same queue.
     */
    private static RequestQueue requestQueue;
    /**
     * Loaded from a string resource in setApplicationContext and combined with the user's email in
     * handleTransaction.
     */
    private String secretSalt;

    /**
     * Fully-qualified names of model classes whose replies buildRequest parses as lists; it stays
     * empty until setApplicationContext fills it.
     */
    private List modelClassNames = new ArrayList<>();

    /**
     * Méthode pour logger les requêtes en format curl
     *
     * @param request La requête à logger au format curl
     */
    @SuppressWarnings("unchecked")
    private void logCurl(Request request) {
        // The whole body is wrapped so that any failure while building the log line is only logged
        // as an error and never stops addToQueue from enqueuing.
        try {
            StringBuilder curlCommand = new StringBuilder();

            // Commande de base
            curlCommand.append("curl");

            // Ajout de la méthode HTTP
            switch (request.getMethod()) {
                // Only POST, PUT and DELETE get their own flag; any other method code, such as
                // HEAD or PATCH, falls to the default and is shown as GET.
                case Request.Method.POST:
                    curlCommand.append(" -X POST");
                    break;
                case Request.Method.PUT:
                    curlCommand.append(" -X PUT");
                    break;
                case Request.Method.DELETE:
                    curlCommand.append(" -X DELETE");
                    break;
                case Request.Method.GET:
                default:
                    curlCommand.append(" -X GET");
                    break;
            }

            // Headers
            try {
                // Volley's getHeaders may throw AuthFailureError; the inner catch then drops the
                // header flags and the rest of the command is still built, one -H 'Name: value'
                // per header otherwise.
                Map<String, String> headers = request.getHeaders();
                if (headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        curlCommand.append(" -H '").append(entry.getKey()).append(": ").append(entry.getValue()).append("'");
                    }
                }
            } catch (Exception e) {
                // Ignore si les headers ne peuvent pas être lus
            }

            // Pour les requêtes POST et PUT, ajouter le corps si possible
            if (request.getMethod() == Request.Method.POST || request.getMethod() == Request.Method.PUT) {
                // Vérifier si c'est une PhotoUploadRequest
                if (request instanceof PhotoUploadRequest) {
                    // Gérer le cas spécial pour l'upload de photos
                    curlCommand.append(" -F 'file=@<FILE_PATH>'");
                } else {
                    // Only an ApiRequest with a non-empty body gets the placeholder; other request
                    // types get no -d flag, and an exception from getBody also yields the
                    // placeholder.
                    try {
                        if (request instanceof ApiRequest) {
                            ApiRequest apiRequest = (ApiRequest) request;
                            byte[] body = apiRequest.getBody();
                            if (body != null && body.length > 0) {
                                // Le corps peut contenir des mots de passe : il n'est pas journalisé
                                curlCommand.append(" -d '<BODY_DATA>'");
                            }
                        }
                    } catch (Exception e) {
                        // Utiliser une notation générique si impossible de récupérer le corps
                        curlCommand.append(" -d '<BODY_DATA>'");
                    }
                }
            }

            // URL (toujours ajoutée en dernier)
            curlCommand.append(" '").append(request.getUrl()).append("'");

            // Log du curl généré
            Log.d("CURL_REQUEST", curlCommand.toString());

        } catch (Exception e) {
            // Any failure is reduced to its message so that logging cannot throw out of
            // addToQueue.
            Log.e("CURL_REQUEST", "Erreur lors du logging de la requête: " + e.getMessage());
        }
    }

    /**
     * Every endpoint below starts with "/" and is appended directly to this value, e.g. base plus
     * "/login.php". Needs context to be set.
     */
    private String getBaseURL() {
        return context.getString(2131886123);
    }

    /**
     * Synchronized so concurrent first calls create a single instance; that instance has no
     * context until setApplicationContext is called.
     */
    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    /**
     * Identifies a show in one of two ways: when the show id differs from getYear() + getCity(),
     * only "show-id" is sent; when it equals that value, "title" and "show-year" are sent and the
     * id is left out. A new mutable HashMap is returned, so getGroupPoints, getGroupVotes and
     * getPoints can add their own keys.
     */
    private Map showParams(Show show) {
        Map params = new HashMap();
        if (!show.getIdShow().equals(show.getYear() + show.getCity())) {
            params.put("show-id", show.getIdShow());
        } else {
            params.put("title", show.getTitle());
            params.put("show-year", show.getYear());
        }
       return params;
    }

    /**
     * GET with no parameters; the reply is parsed as a single GenericResponse.
     */
    public void logout(ApiCallback listener) {
        String endpoint = "/logout.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, null, GenericResponse.class));
    }

    public void sendActivationLink(String email, ApiCallback listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        String endpoint = "/sendActivationLink.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, Profile.class));
    }

    public void addBookmark(String idParticipant, ApiCallback listener) {
        Map<String, String> params = new HashMap<>();
        params.put("participant-id", idParticipant);
        String endpoint = "/bookmark.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, GenericResponse.class));
    }

    /**
     * Posts the caller's map unchanged to the users endpoint. changePassword, deleteAccount and
     * updateNickname build identical requests, so only the keys in params set them apart.
     */
    public void changePassword(Map params, ApiCallback listener) {
        String endpoint = "/users.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, Profile.class));
    }

    /**
     * Delegates with a null code, so no "code" key is sent.
     */
    public void login(String login, String password, String locale, ApiCallback listener) {
        loginWithCode(login, password, locale, null, listener);
    }

    public void loginWithCode(String login, String password, String locale, String code, ApiCallback listener) {
        Map<String, String> params = new HashMap<>();
        params.put("login", login);
        params.put("password", password);
        params.put("locale", locale);

        // Ajout du code s'il existe
        if (code != null) {
            params.put("code", code);
        }

        String endpoint = "/login.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, Profile.class));
    }

    public void deleteAccount(Map params, ApiCallback listener) {
        String endpoint = "/users.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, Profile.class));
    }

    public void updateNickname(Map params, ApiCallback listener) {
        String endpoint = "/users.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, Profile.class));
    }

    /**
     * A profile with no user id is followed by its Facebook id; when the user id is set, the
     * Facebook id is not sent even if present.
     */
    public void follow(Profile profile, ApiCallback listener) {
        Map<String, String> params = new HashMap<>();
        if (profile.getIdUser() == null) {
            params.put("facebook-id", profile.getFacebookId());
        } else {
            params.put("user-id", profile.getIdUser());
        }
        String endpoint = "/follow.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, GenericResponse.class));
    }

    /**
     * POST with the caller's map; Group is in modelClassNames, so the reply is parsed as a list.
     * listGroups calls this with null params.
     */
    public void getGroups(Map params, ApiCallback listener) {
        String endpoint = "/groups.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, Group.class));
    }

    /**
     * POST to the same endpoint that getAllTops reads with GET and no params; both parse MyTop as
     * a list.
     */
    public void getTops(Map params, ApiCallback listener) {
        String endpoint = "/tops.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, MyTop.class));
    }

    public void handleTransaction(String productId, String purchaseToken, ApiCallback callback) {
        // The key is the MD5 hash of the current user's email from GroupRepository followed
        // directly by the salt, with no separator. getMine() must return a user, and
        // setApplicationContext must have loaded the salt.
        String secretKey = DigestUtils.getMd5Hash(String.format("%s%s", GroupRepository.getInstance().getMine().getEmail(), secretSalt));

        Map<String, String> params = new HashMap<>();
        params.put("product-id", productId);
        params.put("secret-key", secretKey);
        // The purchase token travels under the "email" key, and null becomes an empty string.
        params.put("email", purchaseToken == null ? "" : purchaseToken);
        String endpoint = "/handle-transaction.php";
        addToQueue(buildRequest(Request.Method.POST, callback, endpoint, params, GenericResponse.class));
    }

    public void forgotPassword(String email, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        String endpoint = "/forgotPassword.php";
        addToQueue(buildRequest(Request.Method.POST, callback, endpoint, params, Profile.class));
    }

    /**
     * Sends two lists as indexed form keys matched by position, next to the show keys from
     * showParams. With points ["12","10"] and participantIds ["a","b"] the body holds
     * points[0]=12, points[1]=10, participant-ids[0]=a and participant-ids[1]=b. Elements must be
     * Strings or the cast throws, and the lengths are not compared.
     */
    public void sendPoints(List points, List participantIds, Show show, ApiCallback callback) {
        Map params = showParams(show);
        for (int idx = 0; idx < points.size(); idx++) {
            String point = (String) points.get(idx);
            params.put("points[" + idx + "]", point);
        }
        for (int idx = 0; idx < participantIds.size(); idx++) {
            String participantId = (String) participantIds.get(idx);
            params.put("participant-ids[" + idx + "]", participantId);
        }
        String endpoint = "/points.php";
        addToQueue(buildRequest(Request.Method.POST, callback, endpoint, params, GenericResponse.class));
    }

    public void register(Map params, ApiCallback listener) {
        String endpoint = "/register.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, Profile.class));
    }

    public void sendTopPoints(Map params, ApiCallback callback) {
        String endpoint = "/top-points.php";
        addToQueue(buildRequest(Request.Method.POST, callback, endpoint, params, GenericResponse.class));
    }

    /**
     * Bypasses buildRequest: the URL is formed here and the file goes in a PhotoUploadRequest,
     * which logCurl shows only as a file placeholder.
     */
    public void uploadPhoto(File file, ApiCallback listener) {
        String url = String.format("%s%s", getBaseURL(), "/upload-photo.php");
        addToQueue(new PhotoUploadRequest(url, file, GenericResponse.class, listener));
    }

    public void saveUserData(String userData, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        // The whole userData string is sent as one form value.
        params.put("user_data", userData);

        String endpoint = "/save-user-data.php";
        addToQueue(buildRequest(Request.Method.POST, callback, endpoint, params, GenericResponse.class));
    }

    public void resetPoints(Show show, ApiCallback callback) {
        String endpoint = "/reset-points.php";
        addToQueue(buildRequest(Request.Method.POST, callback, endpoint, showParams(show), GenericResponse.class));
    }

    public void resetTopPoints(Map params, ApiCallback callback) {
        String endpoint = "/reset-top-points.php";
        addToQueue(buildRequest(Request.Method.POST, callback, endpoint, params, GenericResponse.class));
    }

    /**
     * Each request built in this class passes through here, so it is logged before it is queued.
     * getRequestQueue returns null until setApplicationContext has created the queue, and add then
     * throws a NullPointerException.
     */
    public Request addToQueue(Request request) {
        logCurl(request); // Ajout du logging de la requête
        return getRequestQueue().add(request);
    }

    /**
     * Same keys as handleTransaction without the secret key.
     */
    public void checkPayment(String productId, String purchaseToken, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("product-id", productId);
        params.put("email", purchaseToken == null ? "" : purchaseToken); // purchaseToken is actually the email
        String endpoint = "/check-payment.php";
        addToQueue(buildRequest(Request.Method.POST, callback, endpoint, params, GenericResponse.class));
    }

    /**
     * Turns a method, endpoint, parameter map and model class into an unsent ApiRequest; the
     * caller must still pass it to addToQueue. The params map is given to the request constructor
     * in both branches.
     */
    public ApiRequest buildRequest(int httpMethod, ApiCallback listener, String endpoint, Map params, Class modelClass) {
        String loadUrl;
        String url = getBaseURL();
        String postData = null;

        // Every non-POST method carries params in the URL's query string and leaves postData null;
        // POST keeps the URL bare and sends params as an encoded form body.
        if (httpMethod != Request.Method.POST) {
            loadUrl = UrlUtils.appendQuery(String.format("%s%s", url, endpoint), params);
        } else {
            loadUrl = String.format("%s%s", url, endpoint);
            postData = UrlUtils.buildQueryString(params);
        }

        // ListRequest when the model class is listed in modelClassNames, or when the endpoint is
        // one of the two search endpoints whatever the class. For example, getGroups (Group) and
        // searchUsers (Profile) get lists, while getOwnProfile (Profile) gets an ObjectRequest.
        if (modelClassNames.contains(modelClass.getName()) || endpoint.equals("/search-user.php") || endpoint.equals("/search-song.php")) {
            return new ListRequest(httpMethod, loadUrl, params, postData, listener, modelClass);
        } else {
            return new ObjectRequest(httpMethod, loadUrl, params, postData, listener, modelClass);
        }
    }

    public void deleteBookmark(String idParticipant, ApiCallback listener) {
        Map<String, String> params = new HashMap<>();
        params.put("participant-id", idParticipant);
        String endpoint = "/delete-bookmark.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, GenericResponse.class));
    }

    public void deleteTop(String topId, ApiCallback listener) {
        Map<String, String> params = new HashMap<>();
        params.put("top-id", topId);
        String endpoint = "/delete-top.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, params, GenericResponse.class));
    }

    /**
     * GET with no parameters; Participant is a list class.
     */
    public void getBookmarks(ApiCallback listener) {
        String endpoint = "/get-bookmarks.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, null, Participant.class));
    }

    /**
     * GET with the show keys from showParams as a query string; Point replies are parsed as a
     * list.
     */
    public void getCommunity(Show show, ApiCallback listener) {
        String endpoint = "/community.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, showParams(show), Point.class));
    }

    /**
     * Synchronized getter for the static queue; it returns null before setApplicationContext has
     * run with a non-null context.
     */
    public synchronized RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void getTopCountries(ApiCallback callback) {
        String endpoint = "/top-countries.php";
        addToQueue(buildRequest(Request.Method.GET, callback, endpoint, null, Country.class));
    }

    /**
     * Followings is not in modelClassNames, so the reply is parsed as one object.
     */
    public void getFollowings(ApiCallback listener) {
        addToQueue(buildRequest(Request.Method.GET, listener, "/followings.php", null, Followings.class));
    }

    /**
     * Passes an empty map rather than null, so appendQuery gets a map with no entries.
     */
    public void getGroupsMe(ApiCallback listener) {
        String endpoint = "/groupsme.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, new HashMap<>(), GroupMe.class));
    }

    /**
     * Query string holds the show keys plus group-id; Point is parsed as a list.
     */
    public void getGroupPoints(Show show, String idGroup, ApiCallback listener) {
        Map params = showParams(show);
        params.put("group-id", idGroup);
        String endpoint = "/get-points-group.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, params, Point.class));
    }

    public void listGroups(ApiCallback listener) {
        getGroups(null, listener);
    }

    public void listShows(ApiCallback listener) {
        String endpoint = "/list-shows.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, null, Show.class));
    }

    public void getAllTops(ApiCallback listener) {
        String endpoint = "/tops.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, null, MyTop.class));
    }

    /**
     * Same keys as getGroupPoints, but Votes is not a list class, so a single object is expected.
     */
    public void getGroupVotes(Show show, String idGroup, ApiCallback listener) {
        Map params = showParams(show);
        params.put("group-id", idGroup);
        String endpoint = "/get-number-group-points.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, params, Votes.class));
    }

    public void getPointCount(Show show, ApiCallback listener) {
        String endpoint = "/get-number-points.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, showParams(show), GenericResponse.class));
    }

    public void getParticipants(Map params, ApiCallback callback) {
        String endpoint = "/participants.php";
        addToQueue(buildRequest(Request.Method.GET, callback, endpoint, params, Participant.class));
    }

    /**
     * POST with null params, so buildQueryString receives null.
     */
    public void getPayment(ApiCallback listener) {
        String endpoint = "/get-payment.php";
        addToQueue(buildRequest(Request.Method.POST, listener, endpoint, null, GenericResponse.class));
    }

    /**
     * result is unboxed and must not be null. True adds result=1, and false adds nothing.
     */
    public void getPoints(Show show, String idUser, Boolean result, ApiCallback listener) {
        Map params = showParams(show);
        params.put("user-id", idUser);
        if (result) {
            params.put("result", "1");
        }
        String endpoint = "/get-points.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, params, Point.class));
    }

    /**
     * Must be called before any request. Queue and cookie setup happen only the first time a
     * non-null context arrives; the salt is re-read on each call with a context, and the seven
     * class names are appended on every call.
     */
    public void setApplicationContext(Context context) {
        this.context = context;
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(this.context);
            // CookieSyncManager starts WebView cookie syncing and CookieManager accepts cookies
            // for WebViews.
            CookieSyncManager.createInstance(this.context);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().setAcceptCookie(true);

            // Installs an in-memory java.net.CookieManager as the default CookieHandler, which
            // HttpURLConnection consults to store and resend server cookies across requests.
            CookieHandler.setDefault(new java.net.CookieManager());
        }
        if (this. context != null) {
            this.secretSalt = this. context.getString(2131886236);
        }
        // Profile, Followings, Votes and GenericResponse are absent here, so those replies are
        // parsed as single objects except on the two search endpoints.
        this.modelClassNames.add(Show.class.getName());
        this.modelClassNames.add(Participant.class.getName());
        this.modelClassNames.add(Group.class.getName());
        this.modelClassNames.add(Point.class.getName());
        this.modelClassNames.add(GroupMe.class.getName());
        this.modelClassNames.add(MyTop.class.getName());
        this.modelClassNames.add(Country.class.getName());
    }

    /**
     * user-id is added only when userId is neither null nor empty; the request is posted even with
     * an empty map.
     */
    public void getProfile(String userId, ApiCallback listener) {
        Map params = new HashMap();
        if (!TextUtils.isEmpty(userId)) {
            params.put("user-id", userId);
        }
        addToQueue(buildRequest(Request.Method.POST, listener, "/profile.php", params, Profile.class));
    }

    /**
     * A null id means no user-id key is sent.
     */
    public void getOwnProfile(ApiCallback listener) {
        getProfile(null, listener);
    }

    /**
     * bookmark is unboxed and must not be null; true adds bookmark=1. The search-song endpoint
     * forces a list even though Participant is already a list class.
     */
    public void searchSongs(String search, Boolean bookmark, ApiCallback listener) {
        Map<String, String> params = new HashMap<>();
        params.put("search", search);
        if (bookmark) {
            params.put("bookmark", "1");
        }
        String endpoint = "/search-song.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, params, Participant.class));
    }

    /**
     * Both keys are always put, even when a value is null; the search-user endpoint makes the
     * Profile reply a list.
     */
    public void searchUsers(String search, String offset, ApiCallback listener) {
        Map<String, String> params = new HashMap<>();
        params.put("search", search);
        params.put("offset", offset);
        String endpoint = "/search-user.php";
        addToQueue(buildRequest(Request.Method.GET, listener, endpoint, params, Profile.class));
    }

    /**
     * GET with the show keys; Participant replies are parsed as a list.
     */
    public void getShow(Show show, ApiCallback callback) {
        String endpoint = "/show.php";
        Map params = showParams(show);
        addToQueue(buildRequest(Request.Method.GET, callback, endpoint, params, Participant.class));
    }

    /**
     * GET with the caller's map as a query string; the reply is a list of Participant.
     */
    public void getTopPoints(Map params, ApiCallback callback) {
        String endpoint = "/get-top-points.php";
        addToQueue(buildRequest(Request.Method.GET, callback, endpoint, params, Participant.class));
    }
}
