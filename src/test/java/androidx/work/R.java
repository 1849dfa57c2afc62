package androidx.work;

/**
 * Test-scope stand-in for the R class that an app's build generates from work-runtime's resources.
 * workmanager_test_configuration is false there; here it points at a framework bool that is false.
 */
public final class R {
    public static final class bool {
        public static final int workmanager_test_configuration =
                android.R.bool.config_perDisplayFocusEnabled;
    }
}
