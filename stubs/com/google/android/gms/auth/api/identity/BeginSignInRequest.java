package com.google.android.gms.auth.api.identity;

/** Stand-in for One Tap's sign-in request; the stand-in's chooser offers every account. */
public class BeginSignInRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Options are dropped here; the real builder keeps them in the request.
         */
        public Builder setPasswordRequestOptions(PasswordRequestOptions options) {
            return this;
        }

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest();
        }
    }

    public static class PasswordRequestOptions {
        public static PasswordRequestOptions builder() {
            return new PasswordRequestOptions();
        }

        public PasswordRequestOptions setSupported(boolean supported) {
            return this;
        }

        public PasswordRequestOptions build() {
            return this;
        }
    }

    public static class GoogleIdTokenRequestOptions {
        public static GoogleIdTokenRequestOptions builder() {
            return new GoogleIdTokenRequestOptions();
        }

        public GoogleIdTokenRequestOptions setSupported(boolean supported) {
            return this;
        }

        public GoogleIdTokenRequestOptions setServerClientId(String serverClientId) {
            return this;
        }

        /**
         * Ignored here; in One Tap, true offers only previously used accounts.
         */
        public GoogleIdTokenRequestOptions setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        public GoogleIdTokenRequestOptions build() {
            return this;
        }
    }
}
