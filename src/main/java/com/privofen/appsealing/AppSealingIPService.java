/*
 * Runs an Android service that loads a native library and passes a caller-supplied Messenger and
 * an integer from the intent to a native method on a new thread. Both onBind and onStartCommand
 * read the int under "ppp" and the Messenger under "hhh" and store the Messenger in a shared
 * field. They start the worker only when loading succeeded.
 */
package com.privofen.appsealing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

import java.io.File;

public class AppSealingIPService extends Service {
    private Messenger messenger = null;
    /**
     * Caches a successful load, so that after onCreate the later loadLibrary calls return at once.
     */
    private boolean bLoadedLibrary = false;

    /**
     * Tries the library by name first, then by absolute path: nativeLibraryDir joined with the
     * platform file name from mapLibraryName.
     */
    private boolean loadLibrary() {
        if(bLoadedLibrary)
            return bLoadedLibrary;
        try {
            System.loadLibrary("covault-appsec");
            bLoadedLibrary = true;
            return bLoadedLibrary;
        }
        catch (UnsatisfiedLinkError | Exception e) {
            try {
                File libraryFile = new File(getApplicationInfo().nativeLibraryDir, System.mapLibraryName("covault-appsec"));
                if(libraryFile.exists()) {
                    System.load(libraryFile.getAbsolutePath());
                    bLoadedLibrary = true;
                    return bLoadedLibrary;
                }
            }
            catch (UnsatisfiedLinkError | Exception ignored) {
            }
        }
        // Reached only when both attempts fail; the service asks to stop, and the false result
        // makes callers skip the native call.
        stopSelf();

        return bLoadedLibrary;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadLibrary();
    }

    class AppSealingIPServiceBinder extends Binder {
        AppSealingIPService getService()
        {
            return AppSealingIPService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without extras the bind gets no binder.
        if (intent != null && intent.getExtras() != null){
            int pid = intent.getExtras().getInt("ppp");
            // From API 33 the typed getParcelable is used; older releases only have the untyped
            // form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                messenger = intent.getExtras().getParcelable("hhh", Messenger.class);
            }
            else {
                messenger = intent.getExtras().getParcelable("hhh");
            }
            if(messenger == null)
            {
                return null;
            }
            try {
                // A final local copy lets the thread keep this intent's Messenger even if a later
                // call overwrites the shared field.
                final Messenger replyTo = messenger;
                if(loadLibrary())
                    new Thread(new Runnable() { public void run() { ____(replyTo, pid); } }).start();
            }
            catch (Exception ignored){
            }
            // This binder is returned even when the library failed to load.
            return new AppSealingIPServiceBinder();
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null){
            final int pid = intent.getExtras().getInt("ppp");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                messenger = intent.getExtras().getParcelable("hhh", Messenger.class);
            }
            else {
                messenger = intent.getExtras().getParcelable("hhh");
            }
            if(messenger == null)
            {
                // START_NOT_STICKY keeps the system from recreating the service after it is
                // killed.
                return START_NOT_STICKY;
            }
            try {
                // After the native call returns, the thread waits one second and then stops the
                // service, unless a later start is still being handled.
                final Messenger replyTo = messenger;
                if(loadLibrary())
                    new Thread(new Runnable() { public void run() { ____(replyTo, pid); try { Thread.sleep(1000); } catch (InterruptedException ignored) {} stopSelf(startId); } }).start();
            }
            catch (UnsatisfiedLinkError | Exception ignored){
            }
        }
        return START_NOT_STICKY;
    }

    private static native void ____(Messenger msg, int pid);

}
