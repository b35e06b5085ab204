// Stand-in for Google's sign-in screen (its servers cannot be reached): turns the account that a
// try names into the result Intent that the real Auth.GoogleSignInApi.getSignInResultFromIntent
// reads (play-services-auth 17.0.0: extras "googleSignInAccount" and "googleSignInStatus").
package signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInStandIn {
    public static Intent resultIntent(String id, String email, String idToken) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("tokenId", idToken)
                .put("email", email)
                .put("expirationTime", Long.toString(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "standin-" + id)
                .put("grantedScopes", new JSONArray().put("email").put("profile").put("openid"));
        // zaa(String) is the library's own JSON factory (the one its sign-in storage reads with).
        GoogleSignInAccount account = GoogleSignInAccount.zaa(json.toString());
        return new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
