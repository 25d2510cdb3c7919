/*
 * Bound Android service that owns the overlay windows: the list of bubble layouts, the trash
 * layout, the coordinator between them and a cached WindowManager. Clients bind, get the service
 * from the binder, then add views through addViewToWindow. Window additions and bubble removals
 * are posted to the main looper, so they run later, in posting order, on the UI thread. Unbinding
 * queues removal of every bubble, removes the trash layout at once and queues a final clear of the
 * list.
 */
package com.jalrator.barolo.util.bubble;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BubblesService extends Service {
	
	/**
     * Display manager used to remove/add bubble layouts.
     */
    WindowManager windowManager;
    
	/**
	 * Returned by every onBind call, so all clients reach this one service instance.
	 */
	private BubblesServiceBinder binder = new BubblesServiceBinder();

    /**
     * Instance of {@link BubblesLayoutCoordinator} used to handle trash layout and bubble layouts.
     */
    BubblesLayoutCoordinator layoutCoordinator;
    BubbleTrashLayout trashLayout;
    /**
     * Read and changed in tasks posted to the main thread; BubblesManager also adds to it directly
     * when a bubble is added.
     */
    List<BubbleLayout> layouts = new ArrayList<>();
    
    public class BubblesServiceBinder extends Binder {
		public BubblesService getService() {
			return BubblesService.this;
		}
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Themes the service context, which also inflates the trash layout, so overlay views get
        // the app theme.
        setTheme(R.style.AppTheme);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {

		// Each bubble is queued for removal with immediately set to false. The list is then
		// cleared after those queued tasks run.
		for (BubbleLayout view : layouts) {
			removeBubble(view, false);
		}

		if (trashLayout != null) {
			try {
				// Unlike bubbles, the trash layout is removed synchronously; if it was never
				// attached, WindowManager throws IllegalArgumentException, which is only logged.
				getWindowManager().removeView(trashLayout);
			} catch (IllegalArgumentException e) {
				LogUtil.logDebug("Trash layout was not attached");
			}
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				layouts.clear();
			}
		});
		try{
			// Any exception from the base class is swallowed and true returned, which asks the
			// system to call onRebind on a later bind.
			return super.onUnbind(intent);
		}
		catch (Exception e)
		{
			return true;
		}
	}
    
    /**
     * Removal runs later on the main thread; immediately is only forwarded to the layout's remove
     * listener.
     */
    public final void removeBubble(final BubbleLayout layout, final boolean immediately) {

        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    getWindowManager().removeView(layout);
                } catch (IllegalArgumentException e) {
                    LogUtil.logDebug("Bubble layout was not attached");
                }

                // Removes only the first entry identical to layout, then breaks at once, because
                // removing while still iterating would throw ConcurrentModificationException; a
                // layout not in the list gets no listener call.
                for (BubbleLayout view : layouts) {
                    if (view == layout) {
                        if (layout.onBubbleRemoveListener != null) {
                            layout.onBubbleRemoveListener.onBubbleRemove(layout, immediately);
                        }
                        layouts.remove(view);
                        break;
                    }
                }
            }
        };

        handler.post(runnable);
    }
	
	/**
	 * Fetched lazily from the service context on first use, then cached.
	 */
	final WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        return windowManager;
    }
	
	/**
     * Executes addView code on main thread.
     *
     * @param view view to be added to layout
     */
    final void addViewToWindow(final BubbleBaseLayout view) {

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the params already set on the view; failures such as a denied draw-over
                    // permission are logged rather than thrown.
                    getWindowManager().addView(view, view.getViewParams());
                } catch (Exception e) {
                    LogUtil.logDebug("Can't draw over this mf!");
                    e.printStackTrace();
                }
            }

        };

        handler.post(runnable);
    }
    
    /**
     * Creates application params for bubble. Bubble view will wrap
     * its content in both directions.
     *
     * @param y vertical position
     * @return complete bubble params
     */
    static WindowManager.LayoutParams createBubbleParams(int y) {
        int type;
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // use the phone window type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable, so key input and focus stay with the app underneath while the bubble
        // still gets touches.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
        		WindowManager.LayoutParams.WRAP_CONTENT,
        		WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );

        // Top-start gravity makes x and y offsets from the top-start corner; e.g. y = 300 places
        // the bubble 300 px below the top edge at x 0.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = y;

        return layoutParams;
    }
    
    /**
     * Creates full screen application params for trash view.
     *
     * @return complete trash view params
     */
    static WindowManager.LayoutParams createFullScreenParams() {
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            // Below O the trash uses the system overlay type instead of the phone type used for
            // bubbles.
            type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        // Fills the screen so the trash content can sit anywhere inside it; with no gravity set, x
        // and y of 0 leave it unshifted.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
        		WindowManager.LayoutParams.MATCH_PARENT,
        		WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );

        layoutParams.x = 0;
        layoutParams.y = 0;

        return layoutParams;
    }
}
