package onetap;

/** Stand-in for One Tap's sign-in request; the stand-in's chooser offers every account. */
public class OneTapSignInRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setPasswordOptions(PasswordOptions options) {
            return this;
        }

        public Builder setIdTokenOptions(IdTokenOptions options) {
            return this;
        }

        public OneTapSignInRequest build() {
            return new OneTapSignInRequest();
        }
    }

    public static class PasswordOptions {
        public static PasswordOptions builder() {
            return new PasswordOptions();
        }

        public PasswordOptions setSupported(boolean supported) {
            return this;
        }

        public PasswordOptions build() {
            return this;
        }
    }

    public static class IdTokenOptions {
        public static IdTokenOptions builder() {
            return new IdTokenOptions();
        }

        public IdTokenOptions setSupported(boolean supported) {
            return this;
        }

        public IdTokenOptions setServerClientId(String serverClientId) {
            return this;
        }

        public IdTokenOptions setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        public IdTokenOptions build() {
            return this;
        }
    }
}
