/*
 * Drives ApiRequest through the ApiManager singleton to check how URLs, form bodies and auth
 * headers are built. It also checks how functional JSON errors and transport failures reach an
 * ApiCallback. The error tests send requests without a login, so the expected message is the
 * server's not-logged-in error.
 */
package com.valbeto.valbeto.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.activities.LoginActivity;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Profile;

import org.junit.Test;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiRequestTest extends AppTest {

    @Test
    public void headersCarryTheTokenOfTheLastEmailAndParamsAreFormEncoded() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("group-name", "Zoë & co");
        params.put("points[0]", "12");
        // An empty key marks a pre-encoded fragment whose value is appended as is, so the repeated
        // group-users[] pairs pass through unescaped, as the expected body shows.
        params.put("", "group-users[]=1&group-users[]=2");
        ApiRequest post = ApiManager.getInstance().buildRequest(Request.Method.POST, null, "/groups.php", params, GenericResponse.class);
        assertEquals("http://127.0.0.1:8080/api/groups.php", post.getUrl());
        // Values are UTF-8 percent-encoded with + for spaces: ë becomes %C3%AB and & becomes %26,
        // while the brackets in points[0] stay literal.
        assertEquals("group-name=Zo%C3%AB+%26+co&points[0]=12&group-users[]=1&group-users[]=2", new String(post.getBody()));
        // A POST with null params gets an empty body.
        assertEquals("", new String(ApiManager.getInstance().buildRequest(Request.Method.POST, null, "/get-payment.php", null, GenericResponse.class).getBody()));

        Map<String, String> search = new LinkedHashMap<>();
        search.put("search", "a b&c");
        search.put("offset", "20");
        assertEquals("http://127.0.0.1:8080/api/search-user.php?search=a+b%26c&offset=20",
                ApiManager.getInstance().buildRequest(Request.Method.GET, null, "/search-user.php", search, Profile.class).getUrl());
        // A GET with null params gets no query string.
        assertEquals("http://127.0.0.1:8080/api/tops.php",
                ApiManager.getInstance().buildRequest(Request.Method.GET, null, "/tops.php", null, GenericResponse.class).getUrl());

        // No headers are sent until an e-mail is stored as lastEmailLoggedIn. The same request
        // object then returns them, so getHeaders reads the preference on each call.
        assertTrue(post.getHeaders().isEmpty());
        CacheManager.getInstance().setStringPref("lastEmailLoggedIn", "alice@valbeto.test");
        Map<String, String> headers = post.getHeaders();
        assertEquals("d25cc525a86fbfb3ee06893261f316c7", headers.get("Auth-Token"));
        assertEquals("alice@valbeto.test", headers.get("Email"));
    }

    @Test
    public void anErrorsAnswerShowsItsMessageForAnObjectAndGivesAnEmptyList() {
        // A started LoginActivity gives the callback a live screen, so the error is shown as a
        // dialog.
        LoginActivity screen = start(LoginActivity.class);
        Object[] answers = {null, null};
        ApiManager.getInstance().getOwnProfile(new ApiCallback(screen) {
            @Override
            public void onResponseHTTP(Object response) {
                answers[0] = response;
            }
        });
        waitFor(() -> dialogText() != null);
        assertEquals("You must be logged in.", dialogText());
        // The response callback is not called when an object request fails.
        assertEquals(null, answers[0]);

        ApiManager.getInstance().getBookmarks(new ApiCallback(screen) {
            @Override
            public void onResponseHTTP(Object response) {
                answers[1] = response;
            }
        });
        waitFor(() -> answers[1] != null);
        // For the bookmarks request the same error still calls back, with an empty list.
        assertTrue(((List) answers[1]).isEmpty());
    }

    @Test
    public void anErrorsAnswerForAScreenThatIsGoneIsDropped() {
        Object[] answers = {null};
        // With no screen the error is not shown, but onErrorFunctionalJSON is still called with
        // the parsed message.
        ApiManager.getInstance().getOwnProfile(new ApiCallback(null) {
            @Override
            public void onErrorFunctionalJSON(GenericResponse errors) {
                super.onErrorFunctionalJSON(errors);
                answers[0] = errors;
            }

            @Override
            public void onResponseHTTP(Object response) {
            }
        });
        waitFor(() -> answers[0] != null);
        assertEquals("You must be logged in.", ((GenericResponse) answers[0]).getErrors().getMessage());
    }

    @Test
    public void aPhotoUploadThatCannotReachTheServerReportsItsError() throws Exception {
        File photo = File.createTempFile("avatar", ".jpg");
        photo.deleteOnExit();
        // Stopping the server before the upload makes it fail at the transport level, and that
        // failure must reach onErrorFunctional.
        backend.stop();
        VolleyError[] errors = {null};
        ApiManager.getInstance().uploadPhoto(photo, new ApiCallback(null) {
            @Override
            public void onErrorFunctional(VolleyError error) {
                errors[0] = error;
            }

            @Override
            public void onResponseHTTP(Object response) {
            }
        });
        waitFor(() -> errors[0] != null);
    }
}
