package legal.libro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

/**
 * MainActivity de la APK.
 *
 * Lo que añade sobre el BridgeActivity vacío:
 *   1. Dibuja bajo las barras del sistema con iconos en modo claro.
 *   2. Activa WebAuthn en el WebView si está disponible.
 *   3. Cada vez que se abre la app por un enlace https de la web o por el
 *      esquema propio, dirige la URL al WebView.
 */
public class MainActivity extends BridgeActivity {

    private static final String ESQUEMA = "legal.libro.app";
    private Intent ultimoIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dibujar debajo de las barras del sistema (status bar y nav bar).
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Iconos de las barras en modo light.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightNavigationBars(true);

        // Activar WebAuthn en el WebView de Capacitor para que
        // navigator.credentials funcione dentro de la app.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            // Without support, the WebView keeps its default WebAuthn setting.
            WebSettingsCompat.setWebAuthenticationSupport(
                getBridge().getWebView().getSettings(),
                WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
            );
        }

        abrirDesdeNavegador(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        abrirDesdeNavegador(intent);
    }

    private void abrirDesdeNavegador(Intent intent) {
        // A launch without a URI, such as from the launcher, loads nothing here.
        if (intent == null || intent.getData() == null) return;
        // Identity check only: the same Intent object is handled once, but a new Intent carrying
        // the same URL loads again.
        if (intent == ultimoIntent) return;
        ultimoIntent = intent;

        Uri data = intent.getData();
        String url = data.toString();

        // 1) Enlace https a /app (abierto desde Chrome u otro navegador)
        //    → abrir en el WebView
        if ("https".equals(data.getScheme())
                && "portal.example".equals(data.getHost())
                && data.getPort() == -1
                && data.getPath() != null
                && data.getPath().startsWith("/app")
                && url.length() <= 4096
                && !url.contains("\n") && !url.contains("\r")) {

            // Posting queues the load on the WebView, after the bridge's own work already queued
            // there.
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
            return;
        }

        // 2) Esquema propio: la ruta destino llega en el parámetro `f` y se
        //    abre como hash de la app web, solo si empieza por /entrar.
        if (ESQUEMA.equals(data.getScheme())) {
            // The value comes back percent-decoded; if f is absent or fails any check below,
            // nothing is loaded.
            String fallback = data.getQueryParameter("f");
            if (fallback != null
                    && fallback.startsWith("/entrar")
                    && fallback.length() <= 2048
                    && !fallback.contains("\n") && !fallback.contains("\r")) {
                String destino = "https://portal.example/app/#" + fallback;
                getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(destino));
            }
        }
    }
}
