package com.jalrator.barolo.util.bubble;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.jalrator.barolo.R;

public class BubblesManager {

	public static class Builder {
		/**
		 * Only the first Builder's context is kept; later contexts are ignored.
		 */
		public Builder(Context context) {
			if (instance == null) {
				instance = new BubblesManager(context);
			}

			manager = instance;
		}

		public BubblesManager manager;
	}
	
	private int layoutRes;
	
	/**
     * Sets the layout resource representing trash view and returns it.
     */
    public static int setLayoutRes(BubblesManager manager) {
        // Call this before the service connects. Otherwise layoutRes stays 0, and no trash layout
        // or coordinator is created.
        manager.layoutRes = R.layout.web_login_trash;
        return R.layout.web_login_trash;
    }

    /**
     * Instance of {@link BubblesService}.
     */
    public BubblesService service;
    /**
     * Instance of Android {@link Context}.
     */
    public Context context;
    /**
     * Whether the {@link BubblesService} is connected.
     */
    public boolean connected;

    /**
     * Singleton instance of {@link BubblesManager}.
     */
    private static BubblesManager instance;
	
	private BubblesManager(Context context) {
        this.context = context;
    }
	
	/**
	 * Does nothing until the service has connected.
	 */
	public final void addBubble(BubbleLayout view, int y) {
        if (connected) {
            // The bubble window starts at x 0 and the given y, measured from the top-left.
            WindowManager.LayoutParams params = BubblesService.createBubbleParams(y);

            view.setWindowManager(service.getWindowManager());
            view.setViewParams(params);
            // This is null when no trash resource was set.
            view.setLayoutCoordinator(service.layoutCoordinator);
            service.layouts.add(view);

            // The view joins layouts at once, but it reaches the window only when the posted
            // main-thread task runs.
            service.addViewToWindow(view);
        }
    }

    /**
     * Prepares trash layout and coordinator instances of the service to work with added bubbles.
     */
    private void initializeTrashLayout() {
        // Zero means no trash resource was set. The service then gets no trash layout and no
        // coordinator.
        if (layoutRes != 0) {
            service.trashLayout = new BubbleTrashLayout(service);
            service.trashLayout.setWindowManager(service.windowManager);
            service.trashLayout.setViewParams(BubblesService.createFullScreenParams());
            // Starts hidden, so isOverTrash returns false. Because the layout is not yet attached,
            // no animator plays.
            service.trashLayout.setVisibility(View.GONE);
            LayoutInflater.from(service).inflate(layoutRes, service.trashLayout, true);
            service.addViewToWindow(service.trashLayout);

            BubblesLayoutCoordinator.Builder builder = new BubblesLayoutCoordinator.Builder(service);

            // builder.coordinator is the shared one, so these assignments overwrite any earlier
            // setup.
            builder.coordinator.windowManager = service.getWindowManager();
            builder.coordinator.trashLayout = service.trashLayout;

            service.layoutCoordinator = builder.coordinator;
        }
    }
	
	/**
	 * The connection between application and {@link BubblesService}.
	 */
	public ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			BubblesService.BubblesServiceBinder binder = (BubblesService.BubblesServiceBinder) service;
			BubblesManager.this.service = binder.getService();
			// The trash and coordinator are set up before connected becomes true, so addBubble
			// finds them in place.
			initializeTrashLayout();
			BubblesManager.this.connected = true;
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			connected = false;
		}
	};

}
