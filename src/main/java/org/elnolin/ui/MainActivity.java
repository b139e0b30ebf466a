/*
 * Runs the app's main screen: a drawer with the user's account header, a list of languages fetched
 * over the network, and a call-in-progress overlay with a looping ringtone. Taps on a language go
 * to doAuthStateChange(Language), which may first ask for an email or a login and then starts a
 * call through SocketService, keeping the cancel command for a later hang-up. Two broadcast
 * receivers, registered only between onResume and onPause, update each language's availability and
 * connect or drop the socket as the network comes and goes. Login state is read from
 * PreferencesHelper each time, so the header and menu are refreshed by calling switchLoginState
 * after every change.
 */
package org.elnolin.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.elnolin.R;
import org.elnolin.model.CallLogItem;
import org.elnolin.model.Language;
import org.elnolin.model.UserData;
import org.elnolin.network.NetworkProvider;
import org.elnolin.network.SocketService;
import org.elnolin.ui.dialogs.AskEmailDialog;
import org.elnolin.ui.dialogs.AuthDialog;
import org.elnolin.ui.util.CallLogAdapter;
import org.elnolin.ui.util.LanguagesAdapter;
import org.elnolin.util.PreferencesHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar mToolBar;
    private FloatingActionButton mFab;
    private FloatingActionButton mFabDisconnect;

    private DrawerLayout mDrawer;
    private LinearLayout mProgressView;

    private NavigationView mNavigationView;
    private TextView mTxtUserName;
    private TextView mTxtUserId;
    private TextView mTxtUserBalance;

    private RecyclerView mRecyclerView;
    private LanguagesAdapter mLanguagesListAdapter;
    /**
     * Cancel command of the call being placed; empty when no call is pending. It is set just
     * before makeACall, read by cancelCall, and cleared in onPause.
     */
    private String mCurrentCancelCommand = "";

    /**
     * Continuation run after a login succeeds, once the returned user data is stored and the
     * header refreshed; doAuthStateChange(Language) uses it to go on with the call that needed the
     * login.
     */
    public interface OnLoginSuccessful {
        void onLoginSuccessful();
    }

    /**
     * Turns each user-state broadcast into one of two display strings and hands it to the
     * languages adapter for the matching language id.
     */
    private BroadcastReceiver mUsersStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String language = intent.getStringExtra(SocketService.USER_LANGUAGE_ID);
            String status = intent.getStringExtra(SocketService.USER_STATUS);

            // Any status longer than three characters counts as available: a four-character status
            // becomes R.string.available and a three-character one becomes R.string.not_available.
            // doAuthStateChange(Language) later compares against this same string.
            if (status.length() > 3) {
                status = getString(R.string.available);
            } else
                status = getString(R.string.not_available);

            mLanguagesListAdapter.updateUserStateAdapter(language, status);
        }
    };

    /**
     * Follows connectivity broadcasts: a connected network reloads the languages and opens the
     * socket connection, and a total loss of connectivity closes it.
     */
    private BroadcastReceiver mConnectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The NetworkInfo is read directly from the extras under the "networkInfo" key
                // rather than queried from ConnectivityManager.
                NetworkInfo ni = (NetworkInfo) extras.get("networkInfo");
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    Log.i("app", "Network " + ni.getTypeName() + " connected");
                    showLanguages();
                    SocketService.establishConnectionWithServer(context);
                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d("app", "There's no network connectivity");
                    SocketService.disconnectFromServer(context);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, including on return from the background.
        NetworkProvider.init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolBar = findViewById(R.id.toolbar);

        assert mToolBar != null;
        mToolBar.setLogo(R.drawable.logo_new);
        mToolBar.setTitle("");
        // Pads the toolbar's first child view; setPadding takes raw pixels, not dp.
        mToolBar.getChildAt(0).setPadding(50, 60, 60, 50);
        setSupportActionBar(mToolBar);

        mFab = findViewById(R.id.fab);
        assert mFab != null;
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguages();
                Snackbar.make(view, getString(R.string.getting_languages_list), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        mFabDisconnect = findViewById(R.id.disconnect_fab);
        assert mFabDisconnect != null;
        mFabDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Passing true makes hideProgress also send the stored cancel command, so this
               // button both closes the overlay and hangs up.
               hideProgress(true);
            }
        });

        mDrawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolBar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        assert mDrawer != null;
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        mNavigationView = findViewById(R.id.nav_view);
        mProgressView = findViewById(R.id.lyt_progress);

        assert mNavigationView != null;
        mNavigationView.setNavigationItemSelectedListener(this);

        mRecyclerView = findViewById(R.id.rv_languages_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter starts with no data; showLanguages fills it once the response arrives.
        mLanguagesListAdapter = new LanguagesAdapter(null, this);
        mRecyclerView.setAdapter(mLanguagesListAdapter);
        initNavHeader();
        switchLoginState();
        showLanguages();
        setLoudSpeaker();
    }

    private void initNavHeader() {
        View navHeaderView = mNavigationView.inflateHeaderView(R.layout.nav_header_main);
        mTxtUserName    = navHeaderView.findViewById(R.id.user_name);
        mTxtUserBalance = navHeaderView.findViewById(R.id.user_balance);
        mTxtUserId = navHeaderView.findViewById(R.id.user_id);
    }

    /**
     * Rebuilds the login-dependent parts of the drawer from the stored sign-in flag: the
     * login/logout title, the three header lines, and whether the call log entry is shown (only
     * when signed in).
     */
    private void switchLoginState() {
        MenuItem nav_login = mNavigationView.getMenu().findItem(R.id.nav_change_auth_state);
        boolean isSignedIn = new PreferencesHelper(this).isSignedIn();
        nav_login.setTitle(setLoginLogoutItemTitle(isSignedIn));
        mTxtUserBalance.setText(isSignedIn ? getBalance() : getString(R.string.current_balance_guest));
        mTxtUserName.setText(isSignedIn ? getUserName()  : getString(R.string.please_login));
        mTxtUserId.setText(isSignedIn ? getUserIdText()  : getString(R.string.guest_id));
        mNavigationView.getMenu().findItem(R.id.nav_call_log).setVisible(isSignedIn);
    }

    private String getUserIdText() {
        return String.format(Locale.getDefault(), getString(R.string.userID), new PreferencesHelper(this).getUserId());
    }

    private String getUserName() {
        return String.format(Locale.getDefault(), getString(R.string.userName), new PreferencesHelper(this).getUserName());
    }

    private String getBalance() {
        return String.format(Locale.getDefault(), getString(R.string.userBalance), new PreferencesHelper(this).getBalance());
    }

    /**
     * Returns a string resource id, not text; the caller passes it straight to setTitle.
     */
    private int setLoginLogoutItemTitle(boolean isSignedIn) {
        return isSignedIn ? R.string.logout : R.string.login;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_languages:
                showLanguages();
                break;
            case R.id.nav_join_room:
                joinRoom();
                break;
            case R.id.nav_call_log:
                showCallLog();
                break;
            case R.id.nav_about:
                about();
                break;
            case R.id.nav_send_feedback:
                sendFeedback();
                break;
            case R.id.nav_change_auth_state:
                doAuthStateChange();
                break;
        }
        // The drawer is closed after every selection, including ids not handled by the switch, and
        // returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    private void showCallLog() {
        // Fetches the call log for the stored user id and, on success, replaces the list's adapter
        // with a CallLogAdapter.
        NetworkProvider.getInstance().getCallLog(new PreferencesHelper(this).getUserId(), new Callback<CallLogItem[]>() {
            @Override
            public void onResponse(Call<CallLogItem[]> call, Response<CallLogItem[]> response) {
                Log.d("###", "" + response.body());
                // A response with no body, such as an error status, is sent to onFailure wrapped
                // in an HttpException, so every failure ends in the same toast.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                showLoadedCallLog(response.body());
            }

            @Override
            public void onFailure(Call<CallLogItem[]> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(MainActivity.this, "Unable to get call log", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLoadedCallLog(CallLogItem[] body) {
        // Replaces the list's adapter; updateLanguagesList sets the languages adapter back, which
        // is why it calls setAdapter every time.
        CallLogAdapter callLogAdapter = new CallLogAdapter(new ArrayList<>(Arrays.asList(body)), this);
        mRecyclerView.setAdapter(callLogAdapter);
    }

    /**
     * Drawer action: logs out if signed in, otherwise shows the login dialog with nothing to run
     * afterwards.
     */
    public void doAuthStateChange() {
        processAuthStateChange(new PreferencesHelper(this).isSignedIn(), null);
    }

    /**
     * Starts a call for the tapped language after up to two gates. A language whose status does
     * not match R.string.available only offers to queue the user's email. One that needs
     * authentication while signed out opens the login dialog and places the call only after the
     * login succeeds. Otherwise the call starts immediately.
     */
    public void doAuthStateChange(final Language language) {
        if (!language.getStatus().equalsIgnoreCase(getString(R.string.available))) {
            showAskEmailDialog();
        } else if (language.authrequired && !new PreferencesHelper(this).isSignedIn()) {
            processAuthStateChange(new PreferencesHelper(this).isSignedIn(), new OnLoginSuccessful() {
                @Override
                public void onLoginSuccessful() {
                    showProgress();
                    // The cancel command must be stored before the call starts, so that a hang-up
                    // from the overlay sends the command for this language.
                    mCurrentCancelCommand = language.getCallCancelCommand();
                    SocketService.makeACall(language, MainActivity.this);
                }
            });
        } else {
            showProgress();
            mCurrentCancelCommand = language.getCallCancelCommand();
            SocketService.makeACall(language, MainActivity.this);
        }
    }

    private void showAskEmailDialog() {
        // Asks for an email and submits it to the queue; any response counts as success and only a
        // network failure shows the delay message.
        AskEmailDialog.create(new AskEmailDialog.OnEmailEntered(){
            @Override
            public void onEmailEntered(String email) {
                NetworkProvider.getInstance().queueEmail(email, new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        Toast.makeText(MainActivity.this, R.string.your_email_in_queue, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        Toast.makeText(MainActivity.this, R.string.network_delayed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).show(getSupportFragmentManager(), "ASK_EMAIL_DIALOG");
    }

    /**
     * Toggles the sign-in state: a signed-in user is logged out and the callback is ignored;
     * otherwise the login dialog is shown and the callback is passed on.
     */
    private void processAuthStateChange(boolean signedIn, final OnLoginSuccessful onLoginSuccessful) {
        if (signedIn)
            doLogout();
        else
            doLogin(onLoginSuccessful);
    }

    private void doLogin(final OnLoginSuccessful onLoginSuccessful) {
        AuthDialog.create(new AuthDialog.OnDoLogin(){
            @Override
            public void doLogin(String userName, String password) {
                doNetworkLogin(userName, password, onLoginSuccessful);
            }
        }).show(getSupportFragmentManager(), "AUTH_DIALOG");
    }

    /**
     * Stores the typed name and password before the request is sent, so they are kept even if the
     * login fails; on success the name is overwritten with the one the server returns.
     */
    private void doNetworkLogin(String userName, String password, final OnLoginSuccessful onLoginSuccessful) {
        new PreferencesHelper(this).setUserName(userName);
        new PreferencesHelper(this).setPassword(password);
        NetworkProvider.getInstance().login(userName, password, new Callback<UserData>() {

            @Override
            public void onResponse(Call<UserData> call, Response<UserData> response) {
                PreferencesHelper preferencesHelper = new PreferencesHelper(MainActivity.this);
                UserData data = response.body();
                if (data == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                preferencesHelper.setUserName(data.mName);
                preferencesHelper.setBalance(data.mBalance);
                preferencesHelper.setUserId(data.mUserId);
                preferencesHelper.setToken(data.mToken);
                // The header is refreshed before the continuation runs, so a call started by it
                // already sees the signed-in state.
                switchLoginState();
                if (onLoginSuccessful != null)
                    onLoginSuccessful.onLoginSuccessful();
            }

            @Override
            public void onFailure(Call<UserData> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(MainActivity.this, "Unable to log in", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears token, name and balance; the stored user id and password are left as they are.
     * switchLoginState then shows the guest texts.
     */
    private void doLogout() {
        new PreferencesHelper(this).setToken(null);
        new PreferencesHelper(this).setUserName(null);
        new PreferencesHelper(this).setBalance(null);
        switchLoginState();
    }

    private void sendFeedback() {
        String[] TO = {"support@feedback.example"};
        String[] CC = {""};
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@feedback.example", null));

        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback_choser)));
            Log.i("Finished sending email", "");
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.this, R.string.no_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    private void about() {

    }

    private void joinRoom() {

    }

    /**
     * Loads the language list and, on success, puts it into the languages adapter and restarts the
     * socket connection.
     */
    private void showLanguages() {
        NetworkProvider.getInstance().getLanguages(new Callback<Language[]>() {
            @Override
            public void onResponse(Call<Language[]> call, Response<Language[]> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                for (Language language : response.body()) {
                    Log.d("###", "lang: "+language.mIcon);
                }
                updateLanguagesList(response.body());
                // The connection is always dropped and opened again after new data is set, so it
                // is restarted each time a fresh list arrives, including on the connectivity and
                // button paths.
                SocketService.disconnectFromServer(MainActivity.this);
                SocketService.establishConnectionWithServer(MainActivity.this);
            }

            @Override
            public void onFailure(Call<Language[]> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(MainActivity.this, "Unable to get languages list", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies the array into a new ArrayList, sets it on the languages adapter, and makes that
     * adapter current again in case the call log had replaced it.
     */
    private void updateLanguagesList(Language[] body) {
        ArrayList<Language> languages = new ArrayList<>(body.length);
        languages.addAll(Arrays.asList(body));
        mLanguagesListAdapter.setData(languages);
        mRecyclerView.setAdapter(mLanguagesListAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the call overlay without sending a cancel, because onPause already cleared the
        // cancel command.
        hideProgress(false);
        // Each registration here is matched by an unregister in onPause; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two must stay
        // paired.
        registerReceiver(mUsersStateChanged, new IntentFilter(SocketService.ACTION_USER_STATE_CHANGED));
        SocketService.establishConnectionWithServer(this);
        registerNetworkListener();
        setLoudSpeaker();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mUsersStateChanged);
        unRegisterNetworkListener();
        SocketService.disconnectFromServer(this);
        // Stops the ringtone if the activity leaves the screen during a call attempt.
        if (mPlayer != null)
            mPlayer.stop();
        mCurrentCancelCommand = "";
    }

    private void registerNetworkListener() {
        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unRegisterNetworkListener() {
        unregisterReceiver(mConnectivityChangeReceiver);
    }

    public void cancelCall() {
        SocketService.cancelACall(mCurrentCancelCommand, this);
    }

    /**
     * Switches to the calling overlay: it hides the toolbar and the main button, locks the drawer
     * closed, shows the disconnect button, and starts a looping ringtone. Nothing happens if the
     * progress layout was not found.
     */
    public void showProgress() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
            mToolBar.setVisibility(View.GONE);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mFab.setVisibility(View.GONE);
            mFabDisconnect.setVisibility(View.VISIBLE);
            // Releases any earlier player before creating a new one, so repeated calls never leave
            // two players ringing or leak a stopped one.
            if (mPlayer != null)
                mPlayer.release();
            // A new player is created every time because MediaPlayer cannot start again after
            // stop() without being prepared again.
            mPlayer = MediaPlayer.create(MainActivity.this, R.raw.ring);
            mPlayer.setLooping(true);
            mPlayer.start();
        }
    }

    /**
     * Ringtone player shared by showProgress, hideProgress and onPause; null until the first call
     * attempt.
     */
    private MediaPlayer mPlayer;
    /**
     * Undoes showProgress and stops the ringtone. When hangUp is true it also sends the stored
     * cancel command through cancelCall.
     */
    public void hideProgress(boolean hangUp) {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
            mToolBar.setVisibility(View.VISIBLE);
            mFab.setVisibility(View.VISIBLE);
            mFabDisconnect.setVisibility(View.GONE);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (mPlayer != null)
                mPlayer.stop();
            if (hangUp)
                cancelCall();
        }
    }

    public void setLoudSpeaker() {
        // Turn loud speaker on/off depending on wired headset being connected
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The headset is checked only when this runs, from onCreate and onResume, so plugging it
        // in or out while the screen is shown changes nothing until the next resume.
        boolean wiredConnected = audioManager.isWiredHeadsetOn();

        audioManager.setSpeakerphoneOn(!wiredConnected);
    }
}
