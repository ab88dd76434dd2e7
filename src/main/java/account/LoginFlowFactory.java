/*
 * Builds the LoginFlow over a Firebase controller. start continues at once, and login and deletion
 * events are logged at info and also sent to the error log. deleteAccount hands its callback a new
 * write batch of the catalog Firestore.
 */
package account;

import com.google.android.gms.tasks.OnFailureListener;
import com.ralverex.firebase.FirebaseAuthController;

import logging.Logger;
import util.Functions;

public class LoginFlowFactory {

    // The app's one login flow.
    public static LoginFlow create(FirebaseAuthController controller) {
        // getLogger builds a new Logger on every call, so each created flow holds its own
        // instance.
        Logger log = Logger.getLogger("LoginFlow");
        return new LoginFlow() {
            @Override
            public void start(Runnable next) {
                next.run();
            }

            @Override
            public void onLogin(LoginProvider provider) {
                log.info(true, "Login: " + provider);
            }

            @Override
            public void deleteAccount(OnFailureListener errorHandler, Functions.Callback callback) {
                // The batch starts empty, and nothing is written until the receiver adds deletes
                // and commits it. The callback gets the batch as an Object, so the receiver has to
                // cast it.
                callback.apply(controller.getCatalogFirestore().batch());
            }

            @Override
            public void onAccountDeleted() {
                log.info(true, "Account deleted");
            }
        };
    }
}
