package flipboard.service;

/** The login screens' dialogs (loading, authenticating, error); they are DialogHelper's. */
public class LoginUi extends DialogHelper {
}
