package com.fenrevel.hello;

/**
 * The app as the host runs it (robolectric.properties names it): HelloApplication, with the
 * stand-ins of the app's servers (stubs/servers) and of the device's keystore in place first, as
 * the app's hosts have them.
 */
public class TestHelloApplication extends HelloApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.register(); // the device's keystore
        try {
            example.Servers.start();
        } catch (Exception e) {
            throw new IllegalStateException("The servers' stand-ins did not start", e);
        }
        super.onCreate();
    }
}
