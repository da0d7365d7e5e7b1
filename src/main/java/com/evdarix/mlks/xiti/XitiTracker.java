/*
 * Configures the AT Internet default tracker from the app configuration and sends screen views for
 * the root activity's events. init builds a settings map (site, plain or secure log subdomain,
 * crash detection off, identifier persistence) and applies it. Only in the tracker's config-end
 * callback does it subscribe to the event stream, using either the built-in catalog/library
 * mapping or a caller's consumer. Separately, when the application is a KSApplication, it watches
 * the analytics and exempt-cookie preferences and reapplies the privacy mode each time either
 * changes.
 */
package com.evdarix.mlks.xiti;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Privacy;
import com.atinternet.tracker.Screen;
import com.atinternet.tracker.SetConfigCallback;
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager;
import com.evdarix.lib.mlkc.model.tracking.IXitiConfiguration;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;

public final class XitiTracker {

    public static final String LOG_TAG = "XitiTracker";

    /**
     * Passing a null consumer makes init fall back to the built-in catalog/library screen mapping
     * once the configuration is applied.
     */
    public static void init(@NonNull KSRootActivity rootActivity) {
        init(rootActivity, null);
    }

    /**
     * Without consent the visitor is always opted in. With consent and exempt mode, analytics and
     * exempt both true opts in, exempt alone switches to Exempt visitor mode, and anything else
     * opts out. With consent but no exempt mode, analytics alone decides. Example: consent on,
     * exempt mode on, analytics false, exempt true leads to configureExemptVisitorMode with the
     * configured arrays.
     */
    public static void configurePrivacyMode(IXitiConfiguration xitiConfig, boolean isConsentEnabled, boolean isExemptModeEnabled, Boolean isAnalyticsEnabled, Boolean isExemptEnabled) {
        if(!isConsentEnabled) {
            Log.d(LOG_TAG, "configurePrivacyMode: isConsentsEnabled");
            Privacy.setVisitorOptIn();
        }
        else {
            if(isExemptModeEnabled){
                Log.d(LOG_TAG, "configurePrivacyMode: isExemptModeEnabled: analytics: " + isAnalyticsEnabled + ",  exempted:" + isExemptEnabled);
                if (isAnalyticsEnabled && isExemptEnabled) {
                    Privacy.setVisitorOptIn();
                } else if (isExemptEnabled) {
                    configureExemptVisitorMode(xitiConfig.consentExemptProperties(), xitiConfig.consentExemptStorageFeatures());
                } else {
                    Privacy.setVisitorOptOut();
                }
            }
            else {
                Log.d(LOG_TAG, "configurePrivacyMode: isConsentsEnabled only");
                if(isAnalyticsEnabled){
                    Privacy.setVisitorOptIn();
                } else {
                    Privacy.setVisitorOptOut();
                }
            }
        }
    }

    /**
     * Both arrays must be non-null. Empty arrays skip the buffer and storage extensions, but the
     * mode is still set to Exempt. Each storage name must match a Privacy.StorageFeature constant
     * exactly, or valueOf throws before the mode is set.
     */
    public static void configureExemptVisitorMode(final String[] consentExemptProperties, final String[] consentExemptStorageFeatures) {
        if (consentExemptProperties.length > 0) {
            Privacy.extendIncludeBufferForVisitorMode("Exempt", consentExemptProperties);
        }
        if (consentExemptStorageFeatures.length > 0) {
            Privacy.StorageFeature[] features = new Privacy.StorageFeature[consentExemptStorageFeatures.length];
            for (int i = 0; i < consentExemptStorageFeatures.length; i++)
                features[i] = Privacy.StorageFeature.valueOf(consentExemptStorageFeatures[i]);
            Privacy.extendIncludeStorageForVisitorMode("Exempt", features);
        }
        Privacy.setVisitorMode(Privacy.VisitorMode.Exempt);
    }

    public static void init(@NonNull final KSRootActivity rootActivity, @Nullable final Consumer<KSEvent> screensEventsConsumer) {

        final KSConfiguration configuration = rootActivity.getAppConfiguration();
        final IXitiConfiguration xitiConfig = configuration.getXitiConfiguration();

        HashMap<String, Object> configHashMap = new HashMap<String, Object>() {
            {
                put("enableCrashDetection", false);
                put("persistIdentifiedVisitor", configuration.xitiPersistentIdentifier());
            }
        };
        // A site ID of -1 means none is configured, so the "site" key is left out of the map.
        if (configuration.xitiSiteID(rootActivity) != -1) {
            configHashMap.put("site", configuration.xitiSiteID(rootActivity));
        }
        String subdomain = configuration.xitiSubdomain(rootActivity);
        if (subdomain != null) {
            // A subdomain containing "logs" is sent as logSSL with secure enabled; any other
            // non-null value goes under the plain "log" key. A null subdomain sets neither key.
            if (subdomain.contains("logs")) {
                configHashMap.put("logSSL", subdomain);
                configHashMap.put("secure", true);
            } else {
                configHashMap.put("log", configuration.xitiSubdomain(rootActivity));
            }
        }

        // Screen tracking starts only inside this callback, so the first views are sent with the
        // new site and log settings.
        ATInternet.getInstance().getDefaultTracker().setConfig(configHashMap, new SetConfigCallback() {
            @Override
            public void setConfigEnd() {
                // toString() here resolves to the anonymous callback object, not LOG_TAG, so the
                // log tag is that object's description.
                Log.d(toString(), "Xiti configuration set");
                if(screensEventsConsumer == null) {
                    trackDefaultScreens(rootActivity);
                } else {
                    trackScreensWithConsumer(rootActivity, screensEventsConsumer);
                }

            }
        });

        //Privacy Mode specific
        if (rootActivity.getApplicationContext() instanceof KSApplication) {
            // Privacy handling runs only when the application context is a KSApplication;
            // otherwise the tracker's privacy state is left untouched.
            final PreferencesManager preferencesManager = ((KSApplication) rootActivity.getApplicationContext()).getDependencies()
                    .getPreferencesManager();

            // Until stored, analytics defaults to false and exempt cookies to true, so with
            // consent and exempt mode on, a new user starts in Exempt mode.
            Observable<Boolean> isAnalyticsEnabled = preferencesManager.observe(PreferencesManager.KEY.ANALYTICS_ENABLED, false);
            Observable<Boolean> isExemptEnabled = preferencesManager.observe(PreferencesManager.KEY.EXEMPTED_COOKIES_ENABLED, true);

            final boolean isConsentEnabled = configuration.isConsentEnabled();
            final boolean isExemptModeEnabled = configuration.isExemptModeEnabled();

            // combineLatest emits only after both preferences have emitted, then again on every
            // later change, so the privacy mode follows preference edits at runtime.
            Observable.combineLatest(
                isAnalyticsEnabled,
                isExemptEnabled,
                (isAnalyticsEnabledValue, isExemptEnabledValue) -> {
                    configurePrivacyMode(xitiConfig, isConsentEnabled, isExemptModeEnabled, isAnalyticsEnabledValue, isExemptEnabledValue);
                    // The combined flag is only logged by the subscriber; the privacy work is done
                    // inside the combiner.
                    return isAnalyticsEnabledValue && isExemptEnabledValue;
                }
            )
            .subscribe((isAnalyticsEnabledAndExemptOK) ->
                Log.d(LOG_TAG, "init: combineLatest: onNext: isAnalyticsEnabled && isExemptEnabled: " + isAnalyticsEnabledAndExemptOK),
                throwable -> {
                    Log.e(LOG_TAG, "init: combineLatest: error: " + throwable.getMessage());
                    throwable.printStackTrace();
                }
            );
        }
    }

    public static void trackDefaultScreens(KSRootActivity rootActivity) {
        trackScreenEvents(rootActivity);
    }

    public static void trackScreensWithConsumer(KSRootActivity rootActivity, Consumer<KSEvent> consumer) {
        subscribeToEvents(rootActivity, consumer);
    }

    /**
     * Category and title kiosk events map to a "catalog" screen and local or remote library events
     * to "library". Any other event sends nothing.
     */
    public static void trackScreenEvents(@NonNull final KSRootActivity rootActivity) {
        final KSConfiguration configuration = rootActivity.getAppConfiguration();
        subscribeToEvents(rootActivity, new Consumer<KSEvent>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull KSEvent event) throws Exception {
                Screen screen;
                switch (event.getEvent()) {
                    case KIOSK_PRESENT_CATEGORY:
                    case KIOSK_PRESENT_TITLE:
                        screen = ATInternet.getInstance().getDefaultTracker().Screens().add("catalog");
                        break;
                    case LIBRARY_PRESENT_LOCAL:
                    case LIBRARY_PRESENT_REMOTE:
                        screen = ATInternet.getInstance().getDefaultTracker().Screens().add("library");
                        break;
                    default:
                        screen = null;
                        break;
                }
                if (screen != null) {
                    // A site level of -1 means none is configured, so level2 is left unset on the
                    // screen.
                    if (configuration.xitiSiteLevel(rootActivity) != -1) {
                        screen.setLevel2(configuration.xitiSiteLevel(rootActivity));
                    }
                    screen.sendView();
                }
            }
        });
    }

    /**
     * Only an onNext consumer is attached, so the caller's consumer receives every KSEvent emitted
     * by the root activity.
     */
    public static void subscribeToEvents(@NonNull KSRootActivity root, Consumer<KSEvent> consumer) {
        root.getKSEvents().subscribe(consumer);
    }
}
