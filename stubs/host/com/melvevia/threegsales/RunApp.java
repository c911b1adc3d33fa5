/*
 * The program's start on the command line, under Robolectric (no window): starts the stand-in
 * server on the port of the setting backend.url (or -Dstub.port), launches the app's launcher
 * activity and runs the steps of -Dsteps (';' between steps, words split at spaces, "..." keeps
 * spaces together) as a person would act. After the launch and after each step it prints the
 * screen's texts and writes target/screens/NN-<Activity>.png. Steps (STEPS below; each area adds its own):
 *   type <view id> <text>        set the text of an EditText
 *   click <view id or its text>  click a view (the clickable view around the text)
 *   back                         press back
 *   start <activity> <extra>=<value>...   like am start; <extra>:b|i|l|d=<value> for boolean,
 *                                         int, long or double extras (String otherwise)
 *   finger                       the fingerprint device's RD service answers the waiting capture
 *   pick <image file>            the gallery answers the waiting image pick with that file
 * A result goes back to the activity that started its screen for a result (FLAG_ACTIVITY_FORWARD_RESULT
 * passes that on); an open dialog is clicked first, printed and drawn over its screen. The device
 * knows where it is (New Delhi) and grants the location permission.
 * Run: mvn -q test-compile exec:exec@run-app -Dsteps='...'   (README "Start").
 */
package com.melvevia.threegsales;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import stubs.host.RdService;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RunApp {

    /** One kind of step: what it does with the words that follow its name. */
    public interface Step {
        void run(RunApp host, List<String> words) throws Exception;
    }

    public static final Map<String, Step> STEPS = new LinkedHashMap<>();

    static {
        STEPS.put("type", (host, words) ->
                ((EditText) host.view(words.get(0))).setText(String.join(" ", words.subList(1, words.size()))));
        STEPS.put("click", (host, words) -> host.clickable(host.view(String.join(" ", words))).performClick());
        STEPS.put("back", (host, words) -> host.top().onBackPressed());
        STEPS.put("start", (host, words) -> host.launch(host.intent(words)));
        STEPS.put("finger", (host, words) -> host.answer(RdService.CAPTURE, RdService::capture));
        STEPS.put("pick", (host, words) -> host.answer(Intent.ACTION_GET_CONTENT,
                request -> new Intent().setData(Uri.fromFile(new File(String.join(" ", words)).getAbsoluteFile()))));
    }

    /** Where an activity's result goes: the activity that started it for a result, and its request code. */
    record Reply(ActivityController<? extends Activity> target, int requestCode) {
    }

    /** An intent to another app (the RD service, the gallery) whose answer the program waits for. */
    record Waiting(Reply reply, Intent intent) {
    }

    /** The activities on screen, the top one last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Reply> replyTo = new HashMap<>();
    private final List<Waiting> waiting = new ArrayList<>();
    private int shots;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false"); // as surefire's argLine
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String port = System.getProperty("stub.port", "");
        if (port.matches("\\d+")) System.setProperty("backend.url", "http://127.0.0.1:" + port + "/");
        if (port.matches("\\d+")) System.setProperty("shop.url", "http://127.0.0.1:" + port + "/shop/");
        if (port.matches("\\d+")) System.setProperty("aeps.url", "http://127.0.0.1:" + port + "/aeps/");
        else System.clearProperty("stub.port");
        StubServer server = StubServer.create(StubServer.configuredPort());
        server.start();
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
        device();
        try {
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName));
            show("launch");
            String steps = System.getProperty("steps", "");
            for (String step : steps.startsWith("${") ? new String[0] : steps.split(";")) {
                List<String> words = words(step);
                if (words.isEmpty()) continue;
                Step kind = STEPS.get(words.get(0));
                if (kind == null) throw new IllegalArgumentException("no step " + words.get(0) + "; steps: " + STEPS.keySet());
                kind.run(this, words.subList(1, words.size()));
                show(String.join(" ", words));
            }
        } finally {
            server.stop();
        }
    }

    static List<String> words(String step) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(step);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        return words;
    }

    /** The device knows where it is (New Delhi, by GPS and network) and lets the app read it. */
    public static void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location here = new Location(provider);
            here.setLatitude(28.6139);
            here.setLongitude(77.2090);
            here.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(here);
        }
    }

    /** Answers the waiting intent with that action as the other app would: RESULT_OK with what app gives. */
    void answer(String action, Function<Intent, Intent> app) {
        Waiting w = waiting.stream().filter(x -> action.equals(x.intent().getAction())).findFirst()
                .orElseThrow(() -> new IllegalStateException("nothing waits for " + action));
        waiting.remove(w);
        shadowOf(w.reply().target().get()).callOnActivityResult(w.reply().requestCode(), Activity.RESULT_OK, app.apply(w.intent()));
    }

    /** The dialog open over the top screen, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The view with that id name on the top screen, else the (first) view showing that text. */
    public View view(String name) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) view = withText(root, name);
        if (view == null) throw new IllegalArgumentException("no view " + name + " on " + top().getLocalClassName());
        return view;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    View clickable(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        return view;
    }

    /** start's words: the activity (simple or full class name) and its extras. */
    Intent intent(List<String> words) throws Exception {
        String name = words.get(0);
        for (ActivityInfo info : top().getPackageManager()
                .getPackageInfo(top().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.equals(name) || info.name.endsWith("." + name)) name = info.name;
        }
        Intent intent = new Intent().setClassName(top(), name);
        for (String extra : words.subList(1, words.size())) {
            String[] keyValue = extra.split("=", 2);
            String[] keyType = keyValue[0].split(":", 2);
            String type = keyType.length > 1 ? keyType[1] : "s";
            String value = keyValue[1];
            switch (type) {
                case "b": intent.putExtra(keyType[0], Boolean.parseBoolean(value)); break;
                case "i": intent.putExtra(keyType[0], Integer.parseInt(value)); break;
                case "l": intent.putExtra(keyType[0], Long.parseLong(value)); break;
                case "d": intent.putExtra(keyType[0], Double.parseDouble(value)); break;
                default: intent.putExtra(keyType[0], value);
            }
        }
        return intent;
    }

    /** Puts the activity that the intent names on top of the stack. */
    @SuppressWarnings("unchecked")
    public void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets the app run until its work is done: the main looper, HTTP calls (OkHttp threads) and images. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            boolean calling = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")
                    || (t.getName().startsWith("AsyncTask #") && t.getState() == Thread.State.RUNNABLE));
            if (i >= 30 && !calling && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    /** Follows what the step started and finished, then prints the top screen and writes its PNG. */
    void show(String step) throws Exception {
        settle();
        for (boolean changed = true; changed; ) {
            changed = false;
            for (IntentForResult next; !stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null; changed = true) {
                shadowOf(top()).getNextStartedActivity(); // the same start, in the plain list
                ActivityController<? extends Activity> source = stack.get(stack.size() - 1);
                Reply reply = (next.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 ? replyTo.remove(source.get())
                        : next.requestCode >= 0 ? new Reply(source, next.requestCode) : null;
                if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(source.get().getPackageName())) {
                    launch(next.intent);
                    if (reply != null) replyTo.put(top(), reply);
                } else if (reply != null) {
                    waiting.add(new Waiting(reply, next.intent));
                    System.out.println("waiting for another app: " + next.intent + " " + next.intent.getExtras());
                } else {
                    System.out.println("started " + next.intent + " " + next.intent.getExtras());
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    boolean wasTop = c == stack.get(stack.size() - 1);
                    stack.remove(c);
                    c.pause().stop().destroy();
                    Reply reply = replyTo.remove(c.get());
                    if (reply != null && stack.contains(reply.target())) {
                        shadowOf(reply.target().get()).callOnActivityResult(reply.requestCode(),
                                shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                    changed = true;
                }
            }
            settle();
        }
        System.out.println("== " + step);
        if (stack.isEmpty()) {
            System.out.println("(no screen: the app has closed)");
            return;
        }
        System.out.println("screen " + top().getLocalClassName() + " \"" + top().getTitle() + "\"");
        print(top().getWindow().getDecorView(), "  ");
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View window = dialog().getWindow().getDecorView();
            print(window, "  [dialog] ");
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File(String.format("target/screens/%02d-%s.png", shots++, top().getClass().getSimpleName()));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png " + png.getPath());
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
            boolean password = (text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            String shown = password ? "*".repeat(text.length()) : text.getText().toString();
            if (!shown.isEmpty()) System.out.println(indent + id + ": " + shown.replace("\n", " / "));
            else if (text.getHint() != null) System.out.println(indent + id + ": [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
