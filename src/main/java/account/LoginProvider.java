/*
 * Login methods. LoginFlowFactory logs a value by its name, as in "Login: Google".
 */
package account;

public enum LoginProvider {
    Facebook,
    Google,
    Mail
}
