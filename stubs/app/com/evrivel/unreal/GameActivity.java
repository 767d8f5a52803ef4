// Stand-in for the engine's game activity, which is not rebuilt here. It only shows that the game
// was started and issues the nonce that the runtime handoff passes on.
package com.evrivel.unreal;

import android.app.Activity;

import java.security.SecureRandom;
import java.util.Base64;

public class GameActivity extends Activity {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A fresh 32-byte nonce as 43 URL-safe base64 characters without padding. */
    public static String PoketicIssueRuntimeHandoffNonce() {
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
    }
}
