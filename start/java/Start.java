/*
 * Drives an app's activities through a scripted session and prints what each screen shows. start()
 * sets up the network, storage and the two local servers, opens the first activity, then calls
 * perform and show once per step. settle is the only clock: it advances real time and the main
 * looper in 100 ms slices. After each slice, startRequested turns the app's startService and
 * startActivity calls into live controllers. activities is the back stack, and show reads it
 * together with the dialog, toast, notification, log and server lists.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stub.server.PushServer;
import stub.server.StubHttpServer;

/**
 * The start: runs the activity named by -Dstart.activity inside Robolectric, plays the device
 * (network, storage, starting what the code asks Android to start), performs the steps of
 * -Dstart.steps (comma separated: click:ID_NAME, back, notification, wait:SECONDS) and after each
 * prints what shows and saves a screenshot under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private Application app;
	/**
	 * The back stack. The last entry is the screen on top; startRequested drops entries once their
	 * activity is finishing.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * Keyed by service class name, so a second start of the same service reuses the created
	 * controller and only runs onStartCommand again.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The three counters index into lists that only grow, so show prints each log, toast and push
	 * report once; step numbers the output blocks and the screenshot files.
	 */
	private int logsShown, toastsShown, reportsShown, step;

	@Test
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StubHttpServer.start();
		PushServer.start();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network, so app code that checks connectivity before a request goes
		// ahead.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// 1 << 20 is 1,048,576 blocks in all, with 1 << 19 (half) free and available, so checks
		// for free space on external storage find room.
		ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);

		Class<?> first = Class.forName(System.getProperty("start.activity", "com.renlara.demo.Bbq"));
		open(new Intent(app, first));
		// One second lets the first screen run its posted work and start what it asks for before
		// the first show.
		settle(1000);
		show("start " + first.getName());
		String steps = System.getProperty("start.steps", "");
		// Splitting an empty property gives one empty string, which the blank check skips, so only
		// the start screen is shown; "click:ok, back" gives "click:ok" and " back", trimmed.
		for (String s : steps.split(",")) {
			if (s.trim().isEmpty()) continue;
			perform(s.trim());
			show(s.trim());
		}
	}

	private void perform(String s) throws Exception {
		// Taken before the step runs; only the back step uses it.
		Activity top = top();
		if (s.startsWith("click:")) {
			String name = s.substring(6);
			// getIdentifier gives 0 for a name that is not an id in the app's package; the name is
			// then read as a raw id number, and a name that is neither throws
			// NumberFormatException.
			int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
			if (id == 0) id = Integer.parseInt(name);
			View v = findView(id);
			if (v == null) throw new IllegalStateException("no view " + name + " shows");
			v.performClick();
		} else if (s.equals("back")) {
			// A showing dialog takes back first, as on a device; only without one does the top
			// activity get it.
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) d.onBackPressed();
			else top.onBackPressed();
		} else if (s.equals("notification")) {
			List<Notification> list = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications();
			Notification newest = null;
			// Picks the largest when; because of >=, a tie goes to the later notification in the
			// list.
			for (Notification n : list) if (newest == null || n.when >= newest.when) newest = n;
			if (newest == null || newest.contentIntent == null) throw new IllegalStateException("no notification to tap");
			// Whatever the PendingIntent starts is queued with the shadow application and opened
			// by the settle below.
			newest.contentIntent.send();
		} else if (s.startsWith("wait:")) {
			// Seconds may be fractional: "wait:2.5" is 2500 ms, 25 slices, and "wait:0.05" still
			// runs one 100 ms slice. The return skips the extra second other steps get.
			settle((long) (Double.parseDouble(s.substring(5)) * 1000));
			return;
		} else {
			throw new IllegalArgumentException("unknown step " + s);
		}
		settle(1000);
	}

	/** Lets time pass, real and on the main looper, and starts what the code asked to start. */
	private void settle(long millis) throws Exception {
		for (long t = 0; t < millis; t += 100) {
			// Real sleep gives the server and background threads time to answer; idleFor then runs
			// main-looper tasks that fell due within the same 100 ms. settle(1000) is ten such
			// rounds.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			startRequested();
		}
	}

	private void startRequested() throws Exception {
		Intent intent;
		// Services are drained first. An intent with no component names no class and is dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName cn = intent.getComponent();
			if (cn == null) continue;
			ServiceController<? extends Service> sc = services.get(cn.getClassName());
			if (sc == null) {
				sc = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).create();
				services.put(cn.getClassName(), sc);
			}
			// Every start passes flags 0 and start id 1.
			sc.withIntent(intent).startCommand(0, 1);
		}
		// An activity opened here that itself asks to start something is handled in the next
		// slice.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			open(intent);
		}
		// Walks backwards so remove(i) does not shift entries still to be visited.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).get().isFinishing()) {
				activities.remove(i).pause().stop().destroy();
			}
		}
	}

	private void open(Intent intent) throws Exception {
		ComponentName cn = intent.getComponent();
		Class<?> cls = null;
		try {
			// An implicit intent or an unknown class leaves cls null and is only printed below.
			if (cn != null) cls = Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
		}
		if (cls == null || !Activity.class.isAssignableFrom(cls)) {
			System.out.println("[start] asked Android to open: " + intent + " " + intent.getExtras());
			return;
		}
		// setup() brings the activity through create, start and resume and makes it visible.
		activities.add(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup());
	}

	private Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	private View findView(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog wins only when it is showing and holds the id; otherwise the top activity's
		// window is searched.
		if (d != null && d.isShowing() && d.getWindow().getDecorView().findViewById(id) != null) {
			return d.getWindow().getDecorView().findViewById(id);
		}
		return top() == null ? null : top().getWindow().getDecorView().findViewById(id);
	}

	private void show(String what) throws Exception {
		step++;
		System.out.println("\n===== step " + step + ": " + what);
		Activity top = top();
		System.out.println("screen: " + (top == null ? "(none)" : top.getClass().getName()));
		Bitmap shot = null;
		for (int i = 0; i < activities.size(); i++) {
			Activity a = activities.get(i).get();
			// Besides the top, an activity is shown only when the one right above it is
			// translucent. For the last index a equals top, so get(i + 1) is never reached. Layers
			// are drawn bottom to top onto one bitmap.
			if (a != top && !translucent(activities.get(i + 1).get())) continue;
			if (a != top) System.out.println("under it: " + a.getClass().getName());
			texts(a.getWindow().getDecorView(), "  ");
			shot = draw(a.getWindow().getDecorView(), shot, true);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("dialog:");
			texts(d.getWindow().getDecorView(), "  ");
			shot = draw(d.getWindow().getDecorView(), shot, false);
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			Toast t = toasts.get(toastsShown);
			System.out.println("toast:");
			if (t.getView() != null) texts(t.getView(), "  ");
			else System.out.println("  " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Unlike logs and toasts, every posted notification is printed at each step, not only new
		// ones.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + n.tickerText + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ (n.extras.containsKey(Notification.EXTRA_PROGRESS) ? " | progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) : ""));
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsShown < logs.size(); logsShown++) {
			ShadowLog.LogItem l = logs.get(logsShown);
			// Keeps INFO and higher levels, minus the framework tags below.
			if (l.type >= android.util.Log.INFO && !FRAMEWORK_TAGS.contains(l.tag)) {
				System.out.println("log " + l.tag + ": " + l.msg);
			}
		}
		for (String r : StubHttpServer.requests()) System.out.println("http stand-in got: " + r);
		// HTTP requests are cleared once printed, while push reports are kept and skipped by
		// index.
		StubHttpServer.clearRequests();
		List<String> reports = PushServer.reports();
		for (; reportsShown < reports.size(); reportsShown++) System.out.println("push stand-in report: " + reports.get(reportsShown));
		if (shot != null) {
			File out = new File(System.getProperty("start.out", "target/start"));
			out.mkdirs();
			// Step 3 gives 03.png.
			File png = new File(out, String.format("%02d.png", step));
			try (FileOutputStream f = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, f);
			}
			System.out.println("screenshot: " + png);
		}
	}

	private static final List<String> FRAMEWORK_TAGS = java.util.Arrays.asList("SystemFonts", "OverlayConfig",
			"WindowOnBackDispatcher");

	private static boolean translucent(Activity a) {
		// windowIsTranslucent from the activity's theme, false where the theme does not set it.
		android.content.res.TypedArray t = a.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
		boolean result = t.getBoolean(0, false);
		t.recycle();
		return result;
	}

	private static void texts(View v, String indent) {
		// An invisible or gone view hides its whole subtree. Buttons and edit fields print too,
		// being TextViews, in depth-first order with one indent for all levels.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent);
		}
	}

	private static Bitmap draw(View v, Bitmap under, boolean fill) {
		// The first layer is 480x800; later layers take the size of the bitmap they are drawn on.
		int w = under != null ? under.getWidth() : 480, h = under != null ? under.getHeight() : 800;
		// EXACTLY makes an activity fill the screen, while AT_MOST lets a dialog wrap its content.
		int mode = fill ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap b = under != null ? under : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		if (under == null) c.drawColor(Color.WHITE);
		// Centering is horizontal always and vertical only over an earlier layer: a 300x200 dialog
		// over 480x800 is moved by (90, 300).
		c.translate((w - v.getMeasuredWidth()) / 2f, under == null ? 0 : (h - v.getMeasuredHeight()) / 2f);
		v.draw(c);
		return b;
	}
}
