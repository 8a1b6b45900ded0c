/*
 * Unit checks for the app's helpers and widgets: StringUtils and TextPaginator, Reflector, the
 * drawing of PercentProgressBar and UISearchLoadingView, DialogHelper's dialogs and FlingStopper,
 * PermissionHelper, the KeepLiveReceiver declaration and AppMain.isServiceRunning. Drawing is
 * checked through Rec, a Canvas that records each rect, text, arc and circle as a string. size
 * gives a view an exact measure and layout first. Widget and dialog tests run inside an
 * ActSettingsAbout built by act, because they need an activity's context and window.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.provider.Settings;
import android.text.*;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.rendalin.gifkiller.act.settings.ActSettingsAbout;
import com.rendalin.gifkiller.broadcast.KeepLiveReceiver;
import com.rendalin.gifkiller.dialog.*;
import com.rendalin.gifkiller.tenor.text.TextPaginator;
import com.rendalin.gifkiller.widget.*;
import com.rendalin.gifkiller.widget.reflect.Reflector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

@RunWith(AppRunner.class)
public class HelpersTest {

    /** Records what a view draws. */
    static class Rec extends Canvas {
        List<String> ops = new ArrayList<>();
        /**
         * A rect is recorded in short form followed by its paint colour in hex, so both bounds and
         * colour are compared.
         */
        @Override public void drawRect(Rect r, Paint p) { ops.add(r.toShortString() + Integer.toHexString(p.getColor())); }
        @Override public void drawText(String t, float x, float y, Paint p) { ops.add(t); }
        /**
         * Arcs keep only their start and sweep angles; circles keep their centre and radius.
         */
        @Override public void drawArc(RectF o, float start, float sweep, boolean c, Paint p) { ops.add("arc" + start + "," + sweep); }
        @Override public void drawCircle(float x, float y, float r, Paint p) { ops.add("circle" + x + "," + y + "," + r); }
    }

    static List<String> draw(View v) {
        Rec rec = new Rec();
        v.draw(rec);
        return rec.ops;
    }

    static void size(View v, int w, int h) {
        // EXACTLY specs force the given size whatever the view asks for; layout then places the
        // view at the origin.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    static ActSettingsAbout act() {
        return Robolectric.buildActivity(ActSettingsAbout.class).setup().get();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void stringsAndPages() {
        // collapseSpaces turns each run of spaces into one and keeps a single leading space.
        assertEquals("a b", StringUtils.collapseSpaces("a    b"));
        assertEquals(" a b", StringUtils.collapseSpaces("    a  b"));
        // removeSpaces also drops tabs, newlines and the ideographic space, and gives an empty
        // string for null.
        assertEquals("ab", StringUtils.removeSpaces(" a\t\u3000b "));
        assertEquals("", StringUtils.removeSpaces(null));
        assertEquals("a b", StringUtils.trimSpaces("\u3000 a b\n"));
        assertEquals("7", StringUtils.stripLeadingZeros("007"));
        // All zeros strip to an empty string, not to a single zero.
        assertEquals("", StringUtils.stripLeadingZeros("000"));

        TextPaint paint = new TextPaint();
        // The bottom of the first line of a two-line layout is one line's height, which is used to
        // size the pages.
        int line = new StaticLayout("x\ny", paint, 200, Layout.Alignment.ALIGN_NORMAL, 1, 0, false).getLineBottom(0);
        String text = "l1\nl2\nl3\nl4\nl5\nl6\nl7";
        // A page three lines high splits the seven lines into pages of 3, 3 and 1.
        TextPaginator pages = new TextPaginator(text, 200, line * 3, paint, 1, 0, false);
        assertEquals(3, pages.getPageCount());
        assertEquals("l1\nl2\nl3\n", pages.getPage(0).toString());
        // The pages keep the newlines, so joined together they give back the text unchanged.
        assertEquals(text, "" + pages.getPage(0) + pages.getPage(1) + pages.getPage(2));
        // Indexes outside 0 to 2 give null rather than an exception.
        assertNull(pages.getPage(3));
        assertNull(pages.getPage(-1));
    }

    @Test
    public void reflectorReadsWritesAndInvokesOrGivesNull() {
        View v = new View(RuntimeEnvironment.getApplication());
        // mID is the field behind View's getId, so the value set here is what getId returns below.
        Reflector.setFieldValue(View.class, "mID", v, 42);
        assertEquals(42, Reflector.getFieldValue(View.class, "mID", v));
        // A field declared on View is not found through TextView, and the failure comes back as
        // null.
        assertNull(Reflector.getFieldValue(TextView.class, "mID", v));
        assertEquals(42, Reflector.invokeMethod(View.class, "getId", new Class<?>[0], v));
        // setId is declared with int, so the Integer signature matches no method and null comes
        // back.
        assertNull(Reflector.invokeMethod(View.class, "setId", new Class<?>[]{Integer.class}, v, 1));
        // charAt(5) on an empty string throws inside the call, and that is also turned into null.
        assertNull(Reflector.invokeMethod(String.class, "charAt", new Class<?>[]{int.class}, "", 5));
    }

    @Test
    public void widgetsDrawProgressAndSearchState() {
        ActSettingsAbout act = act();
        PlainFrameLayout frame = new PlainFrameLayout(act);
        PercentProgressBar bar = new PercentProgressBar(act);
        frame.addView(bar, 400, 100);
        size(frame, 400, 100);
        // Progress 2550 shows as 25%, a max of 10000, and the filled part ends at 102 px, since
        // 400 times 0.255 is 102.
        bar.setProgress(2550);
        // The filled part spans 20 to 80 in height, the percent text follows it, and the rest,
        // from 102 to 400, is a thinner white track from 40 to 60.
        assertEquals(Arrays.asList("[0,20][102,80]ff587eb7", "25%", "[102,40][400,60]ffffffff"), draw(frame));
        // A negative progress is clamped to zero and drawn as 0%.
        bar.setProgress(-5);
        assertEquals("0%", draw(bar).get(1));

        UISearchLoadingView load = new UISearchLoadingView(act);
        TextView text = new TextView(act);
        // The loading view writes its messages into the child with id text1.
        text.setId(R.id.text1);
        load.addView(text, 200, 60);
        // At 200 by 260 the circles centre on 100,130 with radius 96, which is 4 less than half
        // the width.
        size(load, 200, 260);
        load.setMode(UISearchLoadingView.Mode.NONE_FOUND);
        assertEquals("没有找到资源", text.getText().toString());
        assertEquals(Arrays.asList("circle100.0,130.0,96.0", "circle100.0,130.0,96.0"), draw(load));
        load.setMode(UISearchLoadingView.Mode.LOADING);
        assertEquals("正在搜索", text.getText().toString());
        // three quarters into the spin the arc's tail retracts towards 720
        Reflector.setFieldValue(UISearchLoadingView.class, "rotation", load, 540f);
        Reflector.setFieldValue(UISearchLoadingView.class, "sweepAngle", load, 180f);
        // The arc is drawn straight from the rotation and sweepAngle fields, as set above.
        assertTrue(draw(load).contains("arc540.0,180.0"));

        // the spin stops while the view is off the screen and runs again once it is back
        ViewGroup screen = act.findViewById(android.R.id.content);
        screen.addView(load);
        // The view is attached and then detached, and the spin must stop on detach.
        screen.removeView(load);
        Object stopped = Reflector.getFieldValue(UISearchLoadingView.class, "rotation", load);
        AppRun.idleFor(500);
        // After 500 ms of idle time the rotation has not moved.
        assertEquals(stopped, Reflector.getFieldValue(UISearchLoadingView.class, "rotation", load));
        screen.addView(load);
        AppRun.idleFor(500);
        // Attaching the view again restarts the spin with no other call.
        assertNotEquals(stopped, Reflector.getFieldValue(UISearchLoadingView.class, "rotation", load));

        // a bar declared with max and progress keeps them; a flow layout measures before its adapter
        bar = new PercentProgressBar(act, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.max, "200").addAttribute(android.R.attr.progress, "50").build());
        // Attributes set max 200 and progress 50, and the constructor keeps them instead of its
        // own defaults.
        assertEquals(200, bar.getMax());
        assertEquals(50, bar.getProgress());
        UIFlowLayout flow = new UIFlowLayout(act);
        size(flow, 300, 100);
        // Measured with no adapter set, the flow layout still takes the exact width.
        assertEquals(300, flow.getMeasuredWidth());
    }

    @Test
    public void confirmAndTipDialogsAndFlingStopper() {
        ActSettingsAbout act = act();
        // The counts are for the positive button, the negative button and the tip action; the
        // negative adds 10, so its count stays distinct in the check below.
        final int[] calls = new int[3];
        Dialog confirm = DialogHelper.showConfirmDialog(act, new DialogHelper.ConfirmCallback() {
            @Override public void onPositive() { calls[0]++; }
            @Override public void onNegative() { calls[1] += 10; }
        }, "Title", "Body", "No", "Yes");
        assertEquals("Body", text(confirm, R.id.content));
        // The last two strings are the negative label and then the positive one, so Yes is on the
        // positive button.
        assertEquals("Yes", text(confirm, R.id.positive));
        confirm.findViewById(R.id.positive).performClick();
        confirm.findViewById(R.id.negative).performClick();
        // Both buttons have fired, yet the confirm dialog stays open, and a touch outside can
        // still cancel it.
        assertTrue(confirm.isShowing());
        assertTrue(shadowOf(confirm).isCancelableOnTouchOutside());

        Dialog tip = DialogHelper.showWornTipDialog(act, "Careful", "Go", () -> calls[2]++);
        assertEquals("Careful", text(tip, R.id.content));
        tip.findViewById(R.id.action1).performClick();
        // Each callback ran exactly once: 1 for positive, 10 for negative, 1 for the tip.
        assertArrayEquals(new int[]{1, 10, 1}, calls);
        tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A full back press does not close the tip dialog, and it cannot be cancelled by a touch
        // outside either.
        assertTrue(tip.isShowing());
        assertFalse(shadowOf(tip).isCancelableOnTouchOutside());

        ListView list = new ListView(act);
        // Called before there is any adapter or fling, stopFling must not throw.
        DialogHelper.FlingStopper.stopFling(list);
        list.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, Collections.nCopies(300, "row")));
        act.addContentView(list, new android.view.ViewGroup.LayoutParams(400, 600));
        final List<Integer> states = new ArrayList<>();
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int s) { states.add(s); }
            @Override public void onScroll(AbsListView v, int a, int b, int c) { }
        });
        // Idle time lets the list lay out its rows before the fling.
        AppRun.idleFor(20);
        list.fling(20000);
        AppRun.idleFor(50);
        DialogHelper.FlingStopper.stopFling(list);
        int first = list.getFirstVisiblePosition();
        AppRun.idleFor(1000);
        // Stopped 50 ms into the fling, the list stays put: the first visible row is unchanged a
        // second later.
        assertEquals(first, list.getFirstVisiblePosition());
        // The only scroll states seen are fling and then idle.
        assertEquals(Arrays.asList(AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE), states);
    }

    @Test
    public void permissionRequestRefusalAndSettings() {
        ActSettingsAbout act = act();
        PermissionHelper helper = PermissionHelper.create(act);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the grant, requestPermissions returns false and asks the system with code 7.
        assertFalse(helper.requestPermissions(7, storage));
        assertEquals(7, shadowOf(act).getLastRequestedPermission().requestCode);
        assertEquals(storage, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        AppRun.grantStorage();
        // Once the permission is granted it returns true and makes no request, so the last request
        // is still code 7.
        assertTrue(helper.requestPermissions(8, storage));
        assertEquals(7, shadowOf(act).getLastRequestedPermission().requestCode);

        helper.requestWithDialog();
        assertTrue(PermissionHelper.isDialogShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The setting button closes the dialog, clears the showing flag and opens the app's
        // details page for its package.
        dialog.findViewById(R.id.setting).performClick();
        assertFalse(PermissionHelper.isDialogShowing() || dialog.isShowing());
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.rendalin.gifkiller", settings.getDataString());

        helper.requestWithDialog();
        // The exit button also clears the flag, and it finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertFalse(PermissionHelper.isDialogShowing());
        assertTrue(act.isFinishing());
    }

    @Test
    public void keepLiveReceiverIsDeclaredForItsBroadcasts() {
        @SuppressWarnings("unchecked")
        List<String> actions = (List<String>) Reflector.getFieldValue(KeepLiveReceiver.class, "keepLiveActions", null);
        Context app = RuntimeEnvironment.getApplication();
        Set<String> declared = new HashSet<>();
        // The actions declared for KeepLiveReceiver are gathered from every intent filter the
        // package manager holds for it.
        for (IntentFilter f : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(app, KeepLiveReceiver.class)))
            for (int i = 0; i < f.countActions(); i++) declared.add(f.getAction(i));
        // The declared actions and the listed ones must be the same set, with none extra on either
        // side.
        assertEquals(new HashSet<>(actions), declared);
        for (String action : actions) {
            Intent intent = new Intent(action);
            // Package broadcasts carry a package: URI and media eject a file: URI, because a
            // filter that declares a data scheme only matches intents with such data.
            if (action.contains("PACKAGE_")) intent.setData(Uri.parse("package:other.app"));
            if (action.contains("MEDIA_EJECT")) intent.setData(Uri.parse("file:///sdcard"));
            List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
            // Exactly one receiver, KeepLiveReceiver, must resolve each action.
            assertEquals(action, 1, found.size());
            assertEquals(KeepLiveReceiver.class.getName(), found.get(0).activityInfo.name);
        }
    }

    @Test
    public void isServiceRunningMatchesFullClassName() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName("com.other", "com.other.SyncService");
        // The shadow ActivityManager reports only this one running service.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        // Only the full class name matches; the short name and null both give false.
        assertTrue(AppMain.isServiceRunning("com.other.SyncService"));
        assertFalse(AppMain.isServiceRunning("SyncService"));
        assertFalse(AppMain.isServiceRunning(null));
    }
}
