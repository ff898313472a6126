package com.huawei.hms.ads.installreferrer.api;

/**
 * Stand-in for the one type of the Huawei install-referrer SDK (not served by Maven Central) that the Branch SDK's
 * classes name directly. Android's verifier lets a class that names a missing type load; the JVM's doesn't, so
 * without it Branch's referrer step fails on the JVM. Branch looks for the SDK's client class before it uses it, and
 * that class stays absent, so Branch skips the Huawei store as it does on a phone without it.
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
