/*
 * Runs the whole app as one Robolectric scenario. The shared state is a WidgetBackendServer, the
 * app's preferences and the shadowed AppWidgetManager. Records are posted to the server through
 * the api clients. syncFeedTimerConfig and the periodic work then pull data from the server into
 * preferences. Each provider's onUpdate reads preferences to build the views the shadow keeps. PNG
 * names come from each provider's short class name, so the after-login pass overwrites the
 * before-login files.
 */
package com.quanoria.feedmonitor;

import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quanoria.backend.WidgetBackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/**
 * Starts the app (README, "Start the app"): backend stand-in with records, launcher start, the
 * JavaScript app's login sync, one periodic refresh; each declared widget drawn before and after
 * login, its visible texts printed and a PNG written to target/widgets/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class AppStartExample {
    /**
     * The server is built with this token, and the api clients send it in the token header; the
     * two must match or calls fail.
     */
    private static final String TOKEN = "dev-token";
    /**
     * Every seeded record uses baby 1, and the sync below receives the same id as a string.
     */
    private static final int BABY = 1;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager records installed providers and bindings, and the views each
     * provider pushes.
     */
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);

    @Test
    public void startApp() throws Exception {
        // Work enqueued during the run goes to the test WorkManager, whose driver releases the
        // periodic refresh further down.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        WidgetBackendServer server = new WidgetBackendServer(0, TOKEN);
        server.start();
        try {
            String host = server.baseUrl();
            // Seeded times are offsets from the real clock, not fixed instants.
            long now = System.currentTimeMillis();
            FeedTimerDraft feed = new FeedTimerDraft();
            // The feed started 95 minutes ago, with 600 s on side A and 420 s on side B (10 and 7
            // minutes).
            feed.recordOrderWallMs = now - 95 * 60_000L;
            feed.amountASec = 600;
            feed.amountBSec = 420;
            for (JSONObject body : new JSONObject[] {
                    LargeRecordRecordBuilder.buildFeedRecord(BABY, "", feed),
                    LargeRecordRecordBuilder.buildBottleRecord(BABY, "", 0, 90),
                    LargeRecordRecordBuilder.buildBottleRecord(BABY, "", 1, 120),
                    LargeRecordRecordBuilder.buildDiaperRecord(BABY, "", 2),
                    LargeRecordRecordBuilder.buildSuckRecord(BABY, "", 0, 60)}) {
                // Each record goes in its own batch call. The returned status codes are ignored,
                // so a record that fails to post only shows in the drawn widgets.
                LargeRecordApiClient.postBatchCreateOneRecord(host, TOKEN, BABY, body);
            }
            // The sleep pair starts 180 minutes ago and ends 110 minutes ago, 70 minutes apart,
            // and is sent as a single create list.
            FeedTimerApiClient.postBatchCreateRecords(host, TOKEN, BABY,
                    SleepTimerRecordBuilder.buildCreatePair(BABY, "", now - 180 * 60_000L, now - 110 * 60_000L, null));

            // The launcher intent for this package, so the activity starts the way a launcher tap
            // would.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // setup() takes the activity through create, start and resume before any widget is
            // placed.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            List<Integer> ids = placeDeclaredWidgets();
            // First pass, before the session exists: only the PNGs are written and no texts are
            // printed.
            drawAll(ids, false);

            ((WidgetUpdaterModule) activity.getReactActivityDelegate().getCurrentReactContext()
                    .getNativeModule("WidgetUpdater")).syncFeedTimerConfig(host, TOKEN, String.valueOf(BABY), "");
            // The periodic work is looked up by its unique name. get(0) takes the first WorkInfo,
            // whose id the test driver needs.
            UUID work = WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork("FeedTimerWidgetPeriodicRefresh").get().get(0).getId();
            // The test WorkManager runs a periodic request only once both its constraints and its
            // period delay are marked met.
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work);
            WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(work);
            // Runs whatever was posted to the main thread before the stored widgetData is read.
            shadowOf(Looper.getMainLooper()).idle();
            // An empty string printed here means no widgetData was stored.
            System.out.println("widgetData = " + FeedTimerPrefsHelper.prefs(context).getString("widgetData", ""));
            // Second pass over the same widget ids, now drawn from the synced data and with
            // visible texts printed.
            drawAll(ids, true);
        } finally {
            // Stopping the server in finally keeps it from running on after an exception.
            server.stop();
        }
    }

    /** The launcher binds one instance of each provider the manifest declares, at its minimum size. */
    private List<Integer> placeDeclaredWidgets() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // The provider XML sizes resolve to pixels. Dividing by density turns them back into dp,
        // the unit the size options use.
        float density = context.getResources().getDisplayMetrics().density;
        // Receivers in this package that handle APPWIDGET_UPDATE are the widget providers.
        // GET_META_DATA is needed to read each one's provider XML resource id.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        for (ResolveInfo r : context.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = context.getResources().getXml(
                    r.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            // Advances to the root element so that its attributes can be read as an AttributeSet.
            while (xml.next() != XmlPullParser.START_TAG) { }
            // Values come back in the order of the requested array: index 0 is minWidth and index
            // 1 is minHeight.
            TypedArray a = context.obtainStyledAttributes(Xml.asAttributeSet(xml),
                    new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            // 0 is used when the XML declares no size.
            info.minWidth = a.getDimensionPixelSize(0, 0);
            info.minHeight = a.getDimensionPixelSize(1, 0);
            a.recycle();
            // Registering the info lets getAppWidgetInfo return it later in drawAll.
            shadowOf(widgets).addInstalledProvider(info);
            // At xxhdpi (density 3) a 750 px minimum width becomes 250 dp. The int cast drops any
            // fraction.
            int w = (int) (info.minWidth / density), h = (int) (info.minHeight / density);
            // Min and max are set equal, so the provider sees one fixed size: its declared
            // minimum.
            Bundle options = new Bundle();
            options.putInt(OPTION_APPWIDGET_MIN_WIDTH, w);
            options.putInt(OPTION_APPWIDGET_MAX_WIDTH, w);
            options.putInt(OPTION_APPWIDGET_MIN_HEIGHT, h);
            options.putInt(OPTION_APPWIDGET_MAX_HEIGHT, h);
            // Ids start at 100 and go up by one per provider, in the order the package manager
            // lists the receivers.
            ids.add(100 + ids.size());
            widgets.bindAppWidgetIdIfAllowed(ids.get(ids.size() - 1), info.provider, options);
        }
        return ids;
    }

    /** Each provider's onUpdate as the system calls it; the host's view is drawn to a PNG. */
    private void drawAll(List<Integer> ids, boolean print) throws Exception {
        new File("target/widgets").mkdirs();
        for (int id : ids) {
            AppWidgetProviderInfo info = widgets.getAppWidgetInfo(id);
            // Each widget gets a fresh provider instance of the class named in its info, and that
            // provider's own onUpdate runs for this one id.
            Class.forName(info.provider.getClassName()).asSubclass(AppWidgetProvider.class)
                    .getDeclaredConstructor().newInstance().onUpdate(context, widgets, new int[] {id});
            // Lets any view update posted to the main thread land before the view is read.
            shadowOf(Looper.getMainLooper()).idle();
            View view = shadowOf(widgets).getViewFor(id);
            // The view is laid out at the provider's minimum size in pixels, the same size as the
            // bitmap.
            FrameLayout frame = SmallMediumWidgetsTest.layOut(view, info.minWidth, info.minHeight);
            Bitmap bitmap = Bitmap.createBitmap(info.minWidth, info.minHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A grey fill sits behind the widget, so transparent areas show against a known
            // colour.
            canvas.drawColor(0xFF9E9E9E);
            frame.draw(canvas);
            // getShortClassName starts with a dot for classes in the app's package, so
            // substring(1) drops it: .CalenderWidgetFeedProvider becomes
            // CalenderWidgetFeedProvider.png.
            String name = info.provider.getShortClassName().substring(1);
            // Try-with-resources closes the file even if compress throws. PNG is lossless, so the
            // quality 100 has no effect.
            try (FileOutputStream out = new FileOutputStream("target/widgets/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (print) {
                List<String> texts = new ArrayList<>();
                visibleTexts(view, texts);
                System.out.println(name + ": " + texts);
            }
        }
    }

    /**
     * Depth-first walk that collects the text of every visible, non-empty TextView in layout
     * order. Because visibility is checked first, a hidden group hides its whole subtree.
     */
    private static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a plain view runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            visibleTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
