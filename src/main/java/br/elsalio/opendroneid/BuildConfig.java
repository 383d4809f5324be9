package br.elsalio.opendroneid;

/**
 * Build configuration for ODID
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "br.elsalio.opendroneid";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String DEFAULT_API_URL = "https://ingest.example";
    public static final String DEFAULT_API_KEY = "YOUR_API_KEY";
}
