// Stand-in for Fabric's AnalyticsSettingsData (Fabric not served). There are no server settings
// here, so it holds nothing.
package io.fabric.sdk.android.services.settings;

public class AnalyticsSettingsData {
}
