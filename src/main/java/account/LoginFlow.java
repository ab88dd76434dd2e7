/*
 * Hooks around login and account deletion. start is given the step to continue with, and the
 * implementation in LoginFlowFactory runs that step at once.
 */
package account;

import com.google.android.gms.tasks.OnFailureListener;

import util.Functions;

public interface LoginFlow {
    void start(Runnable next);

    void onLogin(LoginProvider provider);

    // Hands the callback the write batch that deletes the account.
    void deleteAccount(OnFailureListener errorHandler, Functions.Callback callback);

    void onAccountDeleted();
}
