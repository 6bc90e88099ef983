/*
 * Couples the proximity sensor with audio routing during voice playback. When the sensor reports
 * near, sound moves to the earpiece and a black view covers the activity and swallows touches;
 * when it reports far, sound returns to the speaker and the view is hidden. A wired or Bluetooth
 * headset in use suppresses this switching. The Bluetooth state comes from the adapter's profile
 * state and from a headset profile proxy. acquire starts the sensor, the plug receiver and, when
 * sensorEnabled is set, the proxy; release or releaseWhenHidden undo them. attachBlackScreen must
 * run before any callback that shows or hides the view, because those calls dereference
 * blackScreen. audioManager and bluetoothAdapter are static and shared by all instances.
 */
package com.zalderia.blueprint.capture.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalderia.blueprint.capture.util.sensor.IEnable;
import com.zalderia.blueprint.capture.util.sensor.IProximityScreen;
import com.zalderia.blueprint.capture.util.sensor.ProximityScreen;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.OsVersionUtils;
import com.zalderia.blueprint.util.PermissionUtil;


public class VoiceSensorUtil implements IProximityScreen, IEnable {
    public AudioUtil.AudioPlayerMgr audioPlayerMgr;
    public ProximityScreen proximityScreen;
    public View blackScreen;
    public Context context;
    public WindowManager.LayoutParams blackScreenParams;
    /**
     * Created from the application context on first construction and then reused by later
     * instances.
     */
    public static AudioManager audioManager;
    /**
     * Audio mode recorded in onStarted and put back in onStopped.
     */
    public int savedAudioMode;
    public VoiceSensorUtil.HeadsetReceiver headsetReceiver;
    /**
     * Bluetooth only: set from the adapter state and from the profile proxy. Wired headsets are
     * detected separately through AudioManager in isHeadsetInUse.
     */
    public boolean headsetPlugged = false;
    public BluetoothHeadset headset;
    /**
     * Set by releaseWhenHidden while the black screen is visible, and consumed by the next onFar.
     */
    public boolean pendingRelease;
    public static BluetoothAdapter bluetoothAdapter;
    public BluetoothProfile.ServiceListener profileListener;
    /**
     * Gates the speaker and earpiece switches and the profile proxy. The black screen is still
     * shown and hidden while this is false.
     */
    public boolean sensorEnabled;

    public VoiceSensorUtil(Context context, AudioUtil.AudioPlayerMgr audioPlayerMgr) {
        this.context = context;
        if(audioPlayerMgr == null) {
            // A null manager is replaced by a fresh AudioPlayerMgr for the same context.
            audioPlayerMgr = new AudioUtil.AudioPlayerMgr(context);
        }

        this.audioPlayerMgr = audioPlayerMgr;
        if(audioManager == null) {
            audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }

        if(bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Passing this makes the ProximityScreen deliver onNear, onFar, onStarted and onStopped
        // here.
        this.proximityScreen = new ProximityScreen(context, this);
    }

    /**
     * Moving away switches back to the speaker and hides the black screen. A release deferred by
     * releaseWhenHidden runs here, also when a headset plugged in meanwhile already hid the screen
     * (release itself hides it through onStopped).
     */
    @Override
    public void onFar() {
        if(!this.isHeadsetInUse()) {
            if(this.sensorEnabled) {
                this.audioPlayerMgr.useSpeaker();
            }

            this.hideBlackScreen();
        }
        // Checked after the headset test, so a deferred release runs whether or not a headset is
        // in use.
        if(this.pendingRelease) {
            this.release();
        }
    }

    @Override
    public void onNear() {
        // With a headset in use, sound stays on the headset and the screen is left as it is.
        if(!this.isHeadsetInUse()) {
            if(this.sensorEnabled) {
                this.audioPlayerMgr.useEarpiece();
            }

            this.showBlackScreen();
        }
    }

    @Override
    public void onStopped() {
        audioManager.setMode(this.savedAudioMode);
        this.hideBlackScreen();
    }

    @Override
    public void onStarted() {
        this.savedAudioMode = audioManager.getMode();
    }

    /**
     * Missing Bluetooth permission counts as not plugged.
     */
    public void updateHeadsetConnection() {
        try {
            // Only STATE_CONNECTED counts. A profile that is still connecting leaves
            // headsetPlugged false.
            this.headsetPlugged = bluetoothAdapter != null?bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED:false;
        } catch (SecurityException e) {
            this.headsetPlugged = false;
        }

    }

    public void hideBlackScreen() {
        // Requires attachBlackScreen to have run, since blackScreen is null until then.
        this.blackScreen.setVisibility(View.GONE);
    }

    public void release() {
        // Cleared first so a later onFar does not release a second time.
        this.pendingRelease = false;
        this.proximityScreen.disable();
        this.unregisterHeadsetReceiver();
        // Closes the proxy under the same conditions that acquire used to open it.
        if(this.sensorEnabled && OsVersionUtils.isAtLeastHoneycomb()) {
            this.closeProfileProxy();
        }

    }

    public void acquire() {
        // Headset state is read before the sensor starts, so the first near or far event already
        // sees it.
        this.updateHeadsetConnection();
        this.proximityScreen.enable();
        this.registerHeadsetReceiver();
        if(this.sensorEnabled && OsVersionUtils.isAtLeastHoneycomb()) {
            // A failure to open the proxy is reported, and acquire still finishes with the sensor
            // and receiver running.
            try {
                this.registerProfileProxy();
            } catch (Exception e) {
                ExceptionHandler.getInstance().handle(e);
            }
        }

    }

    public VoiceSensorUtil attachBlackScreen(Activity activity) {
        // An existing view with this id is reused, so attaching twice to one activity does not
        // stack a second overlay.
        this.blackScreen = activity.findViewById(R.id.bp_com_black_screen);
        if(this.blackScreen == null) {
            this.blackScreen = new View(activity);
            this.blackScreen.setId(R.id.bp_com_black_screen);
            this.blackScreen.setBackgroundColor(Color.BLACK);
            this.blackScreen.setClickable(true);
            this.blackScreen.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consuming every touch keeps taps made while the phone is at the ear from
                    // reaching the UI underneath.
                    return true;
                }
            });
            this.blackScreenParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            activity.addContentView(this.blackScreen, this.blackScreenParams);
            // The overlay starts hidden; only onNear shows it.
            this.hideBlackScreen();
        }

        return this;
    }

    /**
     * True only when some device of the headset proxy is connected. False before Honeycomb or
     * before the proxy has connected.
     */
    public boolean isHeadsetConnected() {
        if(!OsVersionUtils.isAtLeastHoneycomb()) {
            return false;
        } else if(this.headset != null && this.headset.getConnectedDevices().size() > 0) {
            for(BluetoothDevice device : this.headset.getConnectedDevices()) {
                if(this.headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public boolean isHeadsetInUse() {
        // A wired headset is read live from AudioManager; Bluetooth relies on the cached
        // headsetPlugged flag.
        return audioManager.isWiredHeadsetOn() || this.headsetPlugged;
    }

    public void showBlackScreen() {
        this.blackScreen.setVisibility(View.VISIBLE);
    }

    public void switchAudioOutput() {
        // Sensor mode is prepared only when the sensor is enabled and neither a wired nor a
        // Bluetooth headset is on; every other case resets the audio mode.
        if(!this.sensorEnabled) {
            this.audioPlayerMgr.resetAudioMode();
        } else {
            if(!this.audioPlayerMgr.isWiredHeadsetOn() && !this.audioPlayerMgr.isBluetoothHeadsetOn()) {
                this.audioPlayerMgr.prepareSensorMode();
            } else {
                this.audioPlayerMgr.resetAudioMode();
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void registerProfileProxy() {
        // If the adapter is missing or disabled, no proxy is requested and headset keeps its
        // previous value.
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // The listener is created once and reused by later registrations.
            if(this.profileListener == null) {
                this.profileListener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if(profile == BluetoothProfile.HEADSET) {
                            VoiceSensorUtil.this.headset = (BluetoothHeadset)proxy;
                            // Once the proxy connects, headsetPlugged is recomputed from the
                            // proxy's devices, replacing the value read from the adapter state.
                            VoiceSensorUtil.this.headsetPlugged = VoiceSensorUtil.this.isHeadsetConnected();
                        }

                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        if(profile == BluetoothProfile.HEADSET) {
                            VoiceSensorUtil.this.headset = null;
                            VoiceSensorUtil.this.headsetPlugged = false;
                        }

                    }
                };
            }

            if(bluetoothAdapter != null) {
                // The request is asynchronous; the proxy arrives later through profileListener.
                bluetoothAdapter.getProfileProxy(this.context, this.profileListener, BluetoothProfile.HEADSET);
            }
        }

    }

    public final void registerHeadsetReceiver() {
        // Registers at most once; the null check pairs with unregisterHeadsetReceiver clearing the
        // field.
        if(this.headsetReceiver == null) {
            this.headsetReceiver = new VoiceSensorUtil.HeadsetReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            // Only broadcasts from senders holding the permission returned by PermissionUtil are
            // delivered.
            this.context.registerReceiver(this.headsetReceiver, intentFilter, PermissionUtil.getBroadcastPermission(), null);
        }

    }

    public void setSensorEnabled(boolean enable) {
        this.sensorEnabled = enable;
        // Disabling stops the sensor and the proxy at once. The plug receiver stays registered
        // until release.
        if(!enable) {
            this.proximityScreen.disable();
            this.closeProfileProxy();
        }

    }

    /**
     * While the black screen is visible, release is deferred to onFar so the screen is not
     * left blank with the sensor stopped.
     */
    public void releaseWhenHidden() {
        if(this.blackScreen.getVisibility() == View.VISIBLE) {
            this.pendingRelease = true;
        } else {
            this.release();
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void closeProfileProxy() {
        try {
            if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headset);
            }
        } catch (Exception e) {
            // A failure while closing is reported instead of thrown.
            ExceptionHandler.getInstance().handle(e);
        }

    }

    public final void unregisterHeadsetReceiver() {
        if(this.headsetReceiver != null) {
            this.context.unregisterReceiver(this.headsetReceiver);
            // Nulled so a second release skips unregisterReceiver, which throws for a receiver
            // that is not registered.
            this.headsetReceiver = null;
        }

    }

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                // Only HEADSET_PLUG is handled.
                switch(action) {
                    case Intent.ACTION_HEADSET_PLUG:
                        // The state extra is 1 when plugged and 0 when unplugged; a missing extra
                        // defaults to 0 and is treated as unplugged.
                        int state = intent.getIntExtra("state", 0);
                        if(state == 1) {
                            // On plug-in the overlay is removed and, if the sensor is enabled, the
                            // earpiece route is selected. On unplug only the speaker is selected,
                            // and the screen is left to the next sensor event.
                            VoiceSensorUtil.this.hideBlackScreen();
                            if(VoiceSensorUtil.this.sensorEnabled) {
                                VoiceSensorUtil.this.audioPlayerMgr.useEarpiece();
                            }
                        } else if(state == 0 && VoiceSensorUtil.this.sensorEnabled) {
                            VoiceSensorUtil.this.audioPlayerMgr.useSpeaker();
                        }
                }
            }
        }
    }
}
