package flipboard.service;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

public abstract class ServiceLoginLauncher implements FlapClient.ResultCallback<Map<String, Object>> {

    protected abstract FlipboardActivity getActivity();

    /**
     * Runs on the main thread and acts only while the activity is resumed; it builds and starts
     * the login intent, and origin is not used.
     */
    public void startServiceLogin(final String service, final String origin) {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = getActivity();
                if (activity != null && activity.isResumed()) {
                    Intent intent = new Intent(activity, ServiceLoginActivity.class);
                    intent.putExtra("service", service);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    activity.startActivity(intent);
                }
            }
        });
    }
}
