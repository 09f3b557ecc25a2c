// Stand-in for Facebook login's login manager. l() opens the login screen (an intent with
// LOGIN_ACTION and the permissions asked for) for a result through the activity's
// ActivityResultRegistry; whoever answers that screen returns TOKEN, or ERROR for an authorization
// error, or cancels. The answer reaches the callback registered with q().
package h2;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;

import h1.a_2;
import h1.m_2;
import h1.n_2;
import h1.r_2;

import java.util.ArrayList;
import java.util.Collection;

public class e0_2 {
    public static final String LOGIN_ACTION = "h2.LOGIN";
    public static final String PERMISSIONS = "permissions";
    public static final String TOKEN = "access_token";
    public static final String ERROR = "error";
    private static final e0_2 instance = new e0_2();

    public static e0_2 i() {
        return instance;
    }

    /** Registers the callback. */
    public void q(m_2 callbackManager, h1.o_2<g0_2> callback) {
        callbackManager.callback = callback;
    }

    /** Logs out. */
    public void m() {
        a_2.setCurrent(null);
    }

    /** Logs in with the given permissions. */
    public void l(Activity activity, m_2 callbackManager, Collection<String> permissions) {
        Intent login = new Intent(LOGIN_ACTION).putStringArrayListExtra(PERMISSIONS, new ArrayList<>(permissions));
        ((ComponentActivity) activity).getActivityResultRegistry()
                .register(LOGIN_ACTION, new ActivityResultContracts.StartActivityForResult(),
                        result -> deliver(callbackManager, result))
                .launch(login);
    }

    private static void deliver(m_2 callbackManager, ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            callbackManager.callback.onCancel();
        } else if (data != null && data.hasExtra(TOKEN)) {
            a_2 token = new a_2(data.getStringExtra(TOKEN));
            a_2.setCurrent(token);
            callbackManager.callback.a(new g0_2(token));
        } else if (data != null && data.hasExtra(ERROR)) {
            callbackManager.callback.b(new n_2(data.getStringExtra(ERROR)));
        } else {
            callbackManager.callback.b(new r_2("Login failed with result " + result.getResultCode()));
        }
    }
}
