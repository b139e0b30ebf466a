/*
 * Runs a full-screen video call screen. It sets up a GL surface and remote and local renderers,
 * and once the surface is ready it builds a WebRtcClient, handing it this activity as the
 * RtcListener whose callbacks follow. The local preview fills the screen until a remote video
 * stream arrives. It then moves to a corner and a CallFragment is shown, while an audio-only
 * remote stream starts the call timer instead. While the user is signed in, the timer sends usage
 * stats about every ten seconds. Headset plug broadcasts are received only between onResume and
 * onPause, and they reapply speaker routing.
 */
package org.elnolin.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.Toast;

import org.elnolin.R;
import org.elnolin.network.NetworkProvider;
import org.elnolin.network.SocketService;
import org.elnolin.ui.fragments.CallFragment;
import org.elnolin.util.PreferencesHelper;
import org.elnolin.webrtc.PeerConnectionParameters;
import org.elnolin.webrtc.WebRtcClient;
import org.json.JSONException;
import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import retrofit2.Call;
import retrofit2.Response;

public class CallActivity extends AppCompatActivity implements WebRtcClient.RtcListener {

    private final static String AUDIO_CODEC_OPUS = "opus";
    private final static String VIDEO_CODEC_VP8 = "VP8";
    private final static String VIDEO_CODEC_VP9 = "VP9";

    /**
     * Renderer geometry is given in percent of the GL view, so the connected preview spans 72 to
     * 97 on each axis, which puts it in the lower-right corner.
     */
    private final static int LOCAL_X_CONNECTED = 72;
    private final static int LOCAL_Y_CONNECTED = 72;
    private final static int LOCAL_WIDTH_CONNECTED = 25;
    private final static int LOCAL_HEIGHT_CONNECTED = 25;
    private final static int LOCAL_X_CONNECTING = 0;
    private final static int LOCAL_Y_CONNECTING = 0;
    private final static int LOCAL_WIDTH_CONNECTING = 100;
    private final static int LOCAL_HEIGHT_CONNECTING = 100;
    private final static int REMOTE_X = 0;
    private final static int REMOTE_Y = 0;
    private final static int REMOTE_WIDTH = 100;
    private final static int REMOTE_HEIGHT = 100;
    private final static String TAG = "debugMessage:";
    private final static String TAGACTIVITY = "debugMessageActivity:";

    private PreferencesHelper mPreferenceHelper;
    private GLSurfaceView vsv;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    private WebRtcClient client;
    private String mSocketAddress;
    private Chronometer mChronometer;
    private FloatingActionButton mFabDisconnect;
    private int mCurrentLangId;
    /**
     * Every renderer create and update in this class uses this single scaling type.
     */
    private VideoRendererGui.ScalingType scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
    /**
     * Created once in onCreate and reused, so each later replace shows the same instance.
     */
    CallFragment callFragment;
    /**
     * Registered in onResume and unregistered in onPause, so it only listens while the activity is
     * in the foreground.
     */
    private HeadsetPlugReceiver headSetPlugReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Set window styles for fullscreen-window size. Needs to be done before
        // adding content.
        setContentView(R.layout.call_activity);

        // Reads the signaling address from a JVM system property and falls back to a fixed address
        // when the property is unset.
        mSocketAddress = System.getProperty("elnolin.signaling", "https://signaling.example");

        vsv = findViewById(R.id.glview_call);
        mFabDisconnect = findViewById(R.id.disconnect_fab);
        assert mFabDisconnect != null;

        mFabDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnect();
            }
        });
        callFragment = new CallFragment();

        // Receive intent extras

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(SocketService.CALL_COMMAND_LID_EXTRA)) {
            // When the extra is absent, mCurrentLangId keeps its field default of 0. The -1 only
            // applies when the extra exists but is not an int.
            mCurrentLangId = intent.getIntExtra(SocketService.CALL_COMMAND_LID_EXTRA, -1);
        }
        mChronometer = findViewById(R.id.chronometer);
        // Initialize receive gl surface view renderer
        vsv.setPreserveEGLContextOnPause(true);
        vsv.setKeepScreenOn(true);
        // init is deferred to this runnable, so client stays null until it runs. The null checks
        // in onPause, onResume and onDestroy depend on this.
        VideoRendererGui.setView(vsv, new Runnable() {
            @Override
            public void run() {
                init();
            }
        });

        // local and remote render
        remoteRender = VideoRendererGui.create(
                REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        // The local preview starts full screen with mirroring on, which is the connecting layout.
        localRender = VideoRendererGui.create(
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
        headSetPlugReceiver = new HeadsetPlugReceiver();
        Log.d(TAGACTIVITY, "CallActivity onCreate worked");
    }

    /**
     * The audio mode follows the wired headset state, and the speaker is on only when enable is
     * true and no headset is plugged in. For example, enable=true with a headset plugged in gives
     * MODE_IN_CALL with the speaker off.
     */
    public void turnOnLoudSpeaker(boolean enable) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean isHeadphonesOn = audioManager.isWiredHeadsetOn();
        audioManager.setMode(isHeadphonesOn ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION);
        if (!enable) {
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.setSpeakerphoneOn(!isHeadphonesOn);
        }
    }

    /**
     * Returns true without adding any items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAGACTIVITY, "CallActivity onStart worked");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAGACTIVITY, "CallActivity onRestart worked");
    }

    @Override
    public void onPause() {
        Log.d(TAGACTIVITY, "CallActivity onPause worked");
        super.onPause();
        vsv.onPause();
        if (client != null) {
            client.onPause();
        }
        // This must stay paired with the registerReceiver call in onResume. Unregistering a
        // receiver that is not registered throws.
        unregisterReceiver(headSetPlugReceiver);
    }

    @Override
    public void onResume() {
        Log.d(TAGACTIVITY, "CallActivity onResume worked");
        super.onResume();
        vsv.onResume();
        if (client != null) {
            client.onResume();
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Headset plug is a sticky broadcast, so onReceive runs right after registration, and
        // speaker routing is reapplied on every resume.
        registerReceiver(headSetPlugReceiver, filter);
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAGACTIVITY, "CallActivity onStop worked");
    }

    @Override
    public void onDestroy() {
        // Releases the client before super.onDestroy. The client is still null here if the GL view
        // never ran init.
        if (client != null) {
            client.onDestroy();
        }
        super.onDestroy();
        Log.d(TAGACTIVITY, "CallActivity onDestroy worked");
    }


    @Override
    public void onLocalStream(MediaStream localStream) {
        // Renders only the first video track, and it expects at least one track to be present.
        localStream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                scalingType, true);
    }

    @Override
    public void onStatusChanged(final String newStatus) {
        // Status may arrive off the UI thread, so the toast and disconnect, which touch views, are
        // posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Matches the status case-insensitively. The toast is still shown after disconnect
                // calls finish.
                if (newStatus.equalsIgnoreCase("DISCONNECTED")) {
                    disconnect();
                }
                Toast.makeText(getApplicationContext(), newStatus, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRemoveRemoteStream(int socketId) {
        Log.d(TAG, "onRemoveRemoteStream");
        // Only the local preview returns to the full-screen connecting layout. The remote renderer
        // keeps its last frame and layout.
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                scalingType, true);
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream, int endPoint) {

        // A remote stream with no video tracks is treated as audio-only and starts the timer. The
        // video path changes the layout and shows the fragment but does not start the timer.
        if (remoteStream.videoTracks.isEmpty()) {
            startChronometer();

        } else {
            remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
            VideoRendererGui.update(remoteRender,
                    REMOTE_X, REMOTE_Y,
                    REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, true);
            VideoRendererGui.update(localRender,
                    LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                    LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                    scalingType, true);

            FragmentManager fragmentManager = getFragmentManager();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            // replace keeps the same callFragment instance when it is already in the container.
            ft.replace(R.id.call_fragment_container, callFragment);
            ft.commit();

        }
    }

    @Override
    public void onCallReady(String callId) {
        // callId is not used. Readiness only starts local capture through the client.
        startCam();
    }

    public void startChronometer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startChronometerCounting();
            }
        });
    }

    private void startChronometerCounting() {
        // Resetting the base to now makes the elapsed time count from this call start.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        // The helper is kept in a field because the tick listener reads the user id and token from
        // it on every tick.
        mPreferenceHelper = new PreferencesHelper(this);
        if (mPreferenceHelper.isSignedIn()) {
            mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Integer division truncates, so 10999 ms gives 10 s, which sends stats.
                    // Elapsed 0 s also passes the modulo check.
                    long elapsedSeconds = (SystemClock.elapsedRealtime() - mChronometer.getBase()) / 1000;
                    if (elapsedSeconds % 10 == 0) {
                        // The language id is sent as a string, so it is "0" when the intent had no
                        // extra. Both callbacks only log the result.
                        NetworkProvider.getInstance().sendStats(elapsedSeconds, mPreferenceHelper.getUserId(), mCurrentLangId + "", mPreferenceHelper.getToken(), new retrofit2.Callback<Object>() {
                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {
                                Log.d("## STATS RESP", "RESPONSE SUCCESS");
                            }

                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                                Log.d("## STATS RESP", "RESPONSE FAIL");
                            }
                        });
                    }
                }
            });
        }
        // The timer runs whether or not the user is signed in. The sign-in check only controls
        // stats reporting.
        mChronometer.start();
    }

    public void startCam() {
        // Requires init to have run first, otherwise client is null.
        client.start("android client");
    }

    private void disconnect() {
        // Turns the speaker off and stops the timer before finish, so routing and the timer do not
        // outlive the screen. The elapsed text is logged before stopping.
        turnOnLoudSpeaker(false);
        Log.d("###", "" + mChronometer.getText());
        mChronometer.stop();
        finish();
    }

    public void init() {
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        // The display size in pixels is passed as the video size, with VP8 for video and Opus for
        // audio.
        PeerConnectionParameters params = new PeerConnectionParameters(
                true, false, displaySize.x, displaySize.y, 20, 1, VIDEO_CODEC_VP8, true, 1, AUDIO_CODEC_OPUS, true);

        // Uses the EGL context owned by VideoRendererGui so the client can draw into the same GL
        // view.
        client = new WebRtcClient(this, mSocketAddress, params, VideoRendererGui.getEGLContext());
    }

    public void answer(String callerId) throws JSONException {
        // Sends an init message to the signaling side before starting local capture. Like
        // startCam, this needs a non-null client.
        client.sendMessage("android client", "init", null);
        startCam();
    }

    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_HEADSET_PLUG)) {
                // The state extra defaults to -1 when missing. Routing is reapplied for every
                // state, and turnOnLoudSpeaker reads the current headset state itself, so the
                // speaker stays off while a headset is plugged in.
                int state = intent.getIntExtra("state", -1);
                turnOnLoudSpeaker(true);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        break;
                    default:
                }
            }
        }
    }
}
