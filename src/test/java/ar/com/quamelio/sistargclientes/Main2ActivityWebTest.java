/*
 * Tests the web screen that MainActivity opens when a DNI is saved. Each test saves a client,
 * launches with the IMEI and follows the started intent into the portal. It then drives the
 * WebView client's callbacks, the buttons and the back key. The shadow WebView only records loaded
 * URLs, history and goBack calls, so the tests check what the screen asked for, not rendered
 * pages.
 */
package ar.com.quamelio.sistargclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

public class Main2ActivityWebTest extends AppTest {

    /** The portal, as the app opens it with a DNI saved. */
    private Activity portal() throws Exception {
        // With a DNI saved, the launch screen hands over at once, and next follows that intent
        // into the portal.
        saved("27333444", "Casa~2024");
        return next(launchWithImei());
    }

    private static WebView web(Activity portal) {
        return portal.findViewById(R.id.web_sitio);
    }

    /** A request for the page itself, or for a resource in it; isForMainFrame() is all that the screen asks. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every call on the proxy returns mainFrame. A call to any method whose return type is not
        // boolean, such as toString, would therefore fail with ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void loadsThePortalBehindAProgressDialogAndShowsTheErrorPageOnAFailure() throws Exception {
        Activity portal = portal();
        WebView web = web(portal);
        // Read right after start, so this is the progress dialog the portal showed for its first
        // load.
        Dialog progress = ShadowDialog.getLatestDialog();

        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(portal.getIntent().getStringExtra("websitio"), url);
        assertTrue(progress.isShowing());
        // Robolectric loads nothing, so the test calls onPageFinished itself to end the load.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(progress.isShowing());

        // Only the two getters the screen's error handling reads are overridden.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), error);
        // A failed sub-resource request, where isForMainFrame is false, must leave the loaded page
        // in place.
        assertEquals("an image that fails keeps the page", url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), error);
        // Only a main-frame failure switches the WebView to the bundled error page.
        assertEquals("file:///android_asset/errorurl.html", shadowOf(web).getLastLoadedUrl());
        // The message begins with "Error" followed by two spaces, and only that prefix is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error  : "));
        // Confirms that the asset the screen loads on error exists and mentions the portal.
        try (InputStream page = app.getAssets().open("errorurl.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("portal"));
        }
    }

    @Test
    public void menuLoadsTheMenuWithTheSavedDataAndTheImeiOfTheLaunchingIntent() throws Exception {
        Activity portal = portal();

        portal.findViewById(R.id.btMenu).performClick();

        String url = shadowOf(web(portal)).getLastLoadedUrl();
        // Here the space in the name is encoded as %20, while the registrar.php URLs in
        // MainActivityTest use '+', and this URL is on a different host.
        assertTrue(url, url.startsWith("https://portal.example/app/menu.php?names=Ana%20Mar%C3%ADa&jlv="));
        // Expects IMEI, not the "guardado" saved under PremierImei.
        assertEquals(savedParameters("27333444", "Casa~2024", IMEI), jlv(url));
    }

    @Test
    public void internetOpensThePortalInTheBrowser() throws Exception {
        Activity portal = portal();

        portal.findViewById(R.id.btInternet).performClick();

        // An implicit ACTION_VIEW intent on the site root, checked without starting it, since
        // start needs an explicit component.
        Intent browser = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/", browser.getDataString());
    }

    @Test
    public void backGoesBackInThePageThenToTheFormAndCerrarClosesTheApp() throws Exception {
        Activity portal = portal();
        WebView web = web(portal);
        // Two history entries let back go back exactly once; after that, the next back leaves the
        // portal.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://app-portal.example/app/otra.php");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Returning true means the screen consumed the key by calling goBack once.
        assertTrue(portal.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(portal.isFinishing());
        portal.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second back starts MainActivity and finishes the portal.
        assertEquals(MainActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
        assertTrue(portal.isFinishing());

        // A fresh portal is needed because the first one is already finishing.
        Activity again = portal();
        again.findViewById(R.id.btCerrar).performClick();
        assertTrue(again.isFinishing());
    }
}
