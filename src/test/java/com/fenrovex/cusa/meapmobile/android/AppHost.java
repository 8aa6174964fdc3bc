package com.fenrovex.cusa.meapmobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import androidx.core.content.FileProvider;

import app.device.DeviceManager;

import com.fenrovex.cusa.meapmobile.android.client.service.DeviceService;
import com.fenrovex.cusa.meapmobile.android.client.service.RequestService;
import com.fenrovex.cusa.meapmobile.android.client.service.SessionService;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;

import devicestub.DeviceServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: binds the app's bound services as Android does, runs the
 * services the app starts, and saves what a screen shows as a PNG under target/screens/.
 */
public final class AppHost {
    private AppHost() {}

    /** Makes bindService hand each bound service's own binder to the app's connections. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> c : java.util.List.of(DeviceService.class, SessionService.class, RequestService.class)) {
            Intent intent = new Intent(app, c);
            Service service = Robolectric.setupService(c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
    }

    /**
     * Pairs the stand-in device as the device list's adder does (DeviceService.pairDevice with the
     * device's security code, or none) and makes it the selected device.
     */
    public static CanonDevice pairDevice(DeviceServer device, String securityCode) throws Exception {
        DeviceService service = Robolectric.setupService(DeviceService.class);
        CanonDevice paired = service.pairDevice(securityCode, device.baseUrl(), null, null, null, null);
        service.selectDevice(paired.getId());
        return paired;
    }

    /** Runs, in order, every service the app has started (and those they start), as Android would. */
    public static void runStartedServices() throws Exception {
        runStartedServices(new HashMap<>());
    }

    /**
     * The same, where a started Service still running (one in running) gets the later intents
     * itself, as on Android (a download is cancelled in the service that runs it).
     */
    public static void runStartedServices(Map<Class<?>, ServiceController<?>> running) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(c)) {
                Object service = Robolectric.buildIntentService(c.asSubclass(IntentService.class), intent).create().get();
                c.getMethod("onHandleIntent", Intent.class).invoke(service, intent);
            } else {
                running.computeIfAbsent(c, k -> Robolectric.buildService(c.asSubclass(Service.class), null).create()).withIntent(intent).startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Each test is a new process: no device store singleton, nor FileProvider roots (under another
     * temp dir) cached by the last one; the public folders lie under external storage, as on a device.
     */
    public static void newProcess() {
        DeviceManager.instance = null;
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** Saves the activity's window as target/screens/{name}.png (with GraphicsMode NATIVE). */
    public static File shot(Activity activity, String name) throws Exception {
        return shot(activity.getWindow(), name);
    }

    /** Saves a window (an activity's, or a dialog's: a window of its own) as target/screens/{name}.png. */
    public static File shot(Window window, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
