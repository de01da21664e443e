// Stand-in for the Facebook SDK: a Graph request for the signed-in user's friends, who are none.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

public class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final GraphJSONArrayCallback callback;

    private GraphRequest(GraphJSONArrayCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new JSONArray(), new GraphResponse()));
    }
}
