package com.jalriren.geekapp.app;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.jalriren.geekapp.bitmap.BitmapCache;

/**
 * Holds one process-wide instance that lazily creates the shared Volley queue, image loader and
 * bitmap cache.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static AppController instance;
    /**
     * The uncaught-exception handler in place when this class loads, before any screen sets its
     * own. The screens' handlers hand each exception on to it, so the app crashes and reports as
     * usual.
     */
    public static Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
    BitmapCache bitmapCache;
    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until Android has run this onCreate.
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }

    public ImageLoader getImageLoader(){
        // Called only for its side effect, so requestQueue is non-null before the ImageLoader is
        // built from the field.
        getRequestQueue();
       if(imageLoader==null){
           // Likewise ensures bitmapCache is set before it is passed as the loader's cache.
           getBitmapCache();
           imageLoader = new ImageLoader(requestQueue,bitmapCache);
       }
    return imageLoader;
    }

    public BitmapCache getBitmapCache(){
        if(bitmapCache==null){
            bitmapCache = new BitmapCache();
        }
        return  bitmapCache;
    }
}
