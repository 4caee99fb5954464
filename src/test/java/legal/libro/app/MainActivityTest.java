/*
 * Robolectric tests that launch the activity the manifest resolves for an intent and check what
 * its bridge WebView loads. start registers a WebView package and builds that activity. loaded
 * drains the main looper before reading the last URL. The tests check the launch page, the system
 * bars and resource names, then feed links through onNewIntent and assert which ones replace a
 * blank page.
 */
package legal.libro.app;

import static org.junit.Assert.*;
import static android.view.WindowInsetsController.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Runs the app via its manifest, on a host given a WebView package and (this shadow) a ServiceWorkerController. */
@RunWith(RobolectricTestRunner.class)
@Implements(ServiceWorkerController.class)
public class MainActivityTest {

    private static final String APP = "https://portal.example/app/";

    /**
     * A null link gives a launcher intent with no component, so the manifest picks which
     * MainActivity subclass runs, and setup drives it through create, start and resume.
     */
    static MainActivity start(String link) throws Exception {
        Intent intent = link == null ? Intent.makeMainActivity(null) : Intent.parseUri(link, 0);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130";
        ShadowWebView.setCurrentWebViewPackage(webView);
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(MainActivity.class), intent).setup().get();
    }

    static String loaded(MainActivity app) {
        // Idling first runs any load the activity posted to the main thread, which would otherwise
        // not show up as the last loaded URL.
        ShadowLooper.idleMainLooper();
        return shadowOf(app.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // The returned controller has null settings and ignores any client it is given.
        return new ServiceWorkerController() {
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /** The start: launches the app, or opens -Dlink=URL, and prints what its WebView loaded. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            System.out.println(loaded(start(System.getProperty("link"))));
        }
    }

    @Test
    public void launchShowsTheWebAppUnderLightSystemBarsWithTheResourcesOfR() throws Exception {
        MainActivity app = start(null);
        assertEquals(APP, loaded(app));
        assertFalse(app.getWindow().decorFitsSystemWindows());
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS, app.getWindow().getInsetsController().getSystemBarsAppearance());
        // Each R field must resolve to its own type/name: a name such as "pkg:style/Theme.App"
        // splits to "style/Theme.App", then becomes "style/Theme_App" to match the field name.
        for (var type : R.class.getDeclaredClasses())
            for (var field : type.getFields())
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                    app.getResources().getResourceName(field.getInt(null)).split(":")[1].replace('.', '_'));
    }

    @Test
    public void linksLoadOnceEachAndWithinTheRules() throws Exception {
        // This link is exactly 4096 characters long and loads, while the same link plus one more
        // character is rejected below.
        String longest = APP + "a".repeat(4096 - APP.length());
        MainActivity app = start(longest);
        assertEquals(longest, loaded(app));
        app.getBridge().getWebView().loadUrl("about:blank");
        // Delivering the start intent again must not reload it, so the blank page stays.
        app.onNewIntent(app.getIntent());
        assertEquals("about:blank", loaded(app));
        String f = "legal.libro.app://x?f=";
        for (String link : new String[] {"https://otro.example/app", "http://portal.example/app", APP + "\r", APP + "\n",
                "https://portal.example:443/app", "https://portal.example/x", longest + "a",
                "legal.libro.app://x", f + "/x", f + "/entrar" + "a".repeat(2042), f + "/entrar%0A", f + "/entrar%0D"}) {
            app.onNewIntent(Intent.parseUri(link, 0));
            assertEquals(link, "about:blank", loaded(app));
        }
        // The decoded fragment is "/entrar" plus 2041 characters, 2048 in all, and it loads as the
        // app URL's hash. The unencoded "/entrar" plus 2042 characters (2049) was rejected above.
        app.onNewIntent(Intent.parseUri(f + "%2Fentrar" + "a".repeat(2041), 0));
        assertEquals(APP + "#/entrar" + "a".repeat(2041), loaded(app));
        // A new intent for a link that has already loaded still loads it again.
        app.onNewIntent(Intent.parseUri(longest, 0));
        assertEquals(longest, loaded(app));
    }
}
