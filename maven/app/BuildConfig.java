package net.torbevan.apps.locatenow;

/** Build settings (filled in by Maven from the root pom's properties). */
public final class BuildConfig {
    public static final boolean LOG_ENABLED = ${locnow.logEnabled};
    /** Where the remote config (locnow.json) is served. */
    public static final String CONFIG_URL = "${locnow.configUrl}";
}
