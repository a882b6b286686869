// Stand-in for the phone's VPN tunnel device, which Robolectric does not provide (its
// VpnService.Builder.establish() returns null). Registered for every run in robolectric.properties:
// establish() hands back a file in place of the tun interface and keeps what the app configured;
// per-app entries are checked against the installed packages, as the phone does.
package com.brivoto.vpn.device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class TunnelDevice {
    /** Apps the last established tunnel carries, or bypasses; null when the app set none. */
    public static volatile List<String> allowedApps;
    public static volatile List<String> disallowedApps;
    public static volatile boolean open;

    @RealObject
    private VpnService.Builder builder;

    /** addAllowedApplication / addDisallowedApplication: NameNotFoundException for a package not installed. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Object config = ReflectionHelpers.getField(builder, "mConfig");
        List<String> allowed = ReflectionHelpers.getField(config, "allowedApplications");
        List<String> disallowed = ReflectionHelpers.getField(config, "disallowedApplications");
        allowedApps = allowed == null ? null : new ArrayList<>(allowed);
        disallowedApps = disallowed == null ? null : new ArrayList<>(disallowed);
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        open = true;
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)) {
            @Override
            public void close() throws IOException {
                open = false;
                super.close();
            }
        };
    }
}
