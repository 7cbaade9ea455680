package au.com.melmeren.point.net.engine.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

import au.com.melmeren.point.net.engine.BlueDotPointService;
import au.com.melmeren.point.net.engine.DataJobScheduler;

/**
 * This utility checks to see if the client code has configured the services required by the SDK.
 *
 */

public final class ServiceDeclarationChecker {

    /**
     * Check if the services required by the SDK are declared in the manifest.
     * A missing declaration throws a {@link ManifestException}
     *
     * @param context context
     * @return true only if the services are declared
     */
    public static boolean checkServicesDeclared(final Context context) {
        // Never returns false: a missing service throws ManifestException instead.
        return verifyManifestServices(context);
    }

    /**
     * Use the package manager to verify BlueDotPointService (and on API 23+ DataJobScheduler)
     * is declared in Application
     *
     * @param context context
     * @return true only if the services are inspected to be present
     */
    private static boolean verifyManifestServices(final Context context) {
        // Never changed, so the method either returns true or throws.
        boolean result = true;
        // An explicit intent for the service class resolves only if that service is declared in
        // the app's manifest.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(context, BlueDotPointService.class),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (services.isEmpty()) {
            throw new ManifestException("BlueDotPointService is not declared in " +
                    "AndroidManifest.xml. Please declare the service, for further information " +
                    "visit http://docs.sdk-vendor.example/display/DEVDOC10/Android+SDK");
        }

        // DataJobScheduler is required only on API 23 and above; older devices skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            services = context.getPackageManager().queryIntentServices(
                    new Intent(context, DataJobScheduler.class),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (services.isEmpty()) {
                throw new ManifestException("DataJobScheduler is not declared in " +
                        "AndroidManifest.xml. Please declare the service, for further information " +
                        "visit http://docs.sdk-vendor.example/display/DEVDOC10/Android+SDK");
            }
        }

        return result;
    }
}
