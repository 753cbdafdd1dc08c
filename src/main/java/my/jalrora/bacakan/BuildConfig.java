package my.jalrora.bacakan;

/**
 * Build-time app configuration. The API endpoints and key are fixed here and
 * cannot be changed from inside the app.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "0.1.3";
    public static final int VERSION_CODE = 4;
    public static final String APPLICATION_ID = "my.jalrora.bacakan";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";

    /** API host. */
    public static final String API_BASE = "https://api.reader.example";

    /** Asset delivery host. */
    public static final String ASSET_BASE = "https://assets.reader.example/v1";

    /** Placeholder app key; replace with the issued key for the target environment. */
    public static final String APP_KEY = "YOUR_APP_KEY";
}
