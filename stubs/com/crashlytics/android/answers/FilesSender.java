// Stand-in for the Answers sender of event files (analytics, not served): Fabric's FilesSender,
// under the name RetryingEventSender uses.
package com.crashlytics.android.answers;

interface FilesSender extends io.fabric.sdk.android.services.events.FilesSender {
}
