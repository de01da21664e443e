// Stand-in for the Facebook SDK: passes activity results on to the sign-in (none belongs to it here).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            // Always false, unlike the SDK's manager, which hands the result to a registered
            // callback.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
