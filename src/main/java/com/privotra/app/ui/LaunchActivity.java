/*
 * Decides where the app starts and, when no one is logged in, shows a launch screen with a looping
 * background video. onCreate records the app activation and may switch the backend environment
 * from a "config" query parameter on the launching URI, logging the user out first. It then loads
 * the stored bowler, registers for push tokens and creates the Tapstream instance. Finally it
 * either routes a logged-in user toward HomeActivity or builds the launch screen. The bowler field
 * is reloaded on restart and in the account-correction callbacks. The media player created when
 * the video surface appears is released in onDestroy.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GooglePlayServices;
import com.privotra.app.core.session.SessionManager;
import com.privotra.app.ui.dialog.AccountCorrectionFragment;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Tapstream;

import java.io.IOException;
import java.util.Set;

/**
 * Initial Activity displayed to user.
 */
public class LaunchActivity extends BaseActivity implements TextureView.SurfaceTextureListener, AccountCorrectionFragment.Callback {

    private static final String LOGTAG = LaunchActivity.class.getSimpleName();
    private static final String KEY_CONFIG = "config";
    private static final String TAPSTREAM_ACCOUNT_NAME = "rolltech";
    private static final String TAPSTREAM_SDK_SECRET = "TAPSTREAM_SDK_SECRET_PLACEHOLDER";
    private static final String VIDEO_FILE = "intro.mp4";

    private static final Boolean isDebug = false;

    private Bowler bowler;
    private MediaPlayer mediaPlayer;

    private BowlerServices bowlerServices = new BowlerServices();

    // Layout elements
    private TextureView textureView;
    private ImageView logo;
    private LinearLayout buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log the app activation
        AppEventsLogger.activateApp(getBaseContext(), getResources().getString(R.string.facebook_app_id));

        // Keeps the display awake while this window is shown, so the looping video is not
        // interrupted by the screen dimming.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Determines if user is already logged in.
        // If they are logged in then restore their session and send then to the home page.
        final SessionManager sm = RolltechApplication.getSessionManager();

        // Check if a custom configuration is being passed in.
        Uri data = getIntent().getData();
        // Data is only present when the activity is launched from a URI; a normal launcher start
        // skips the whole override.
        if (data != null) {
            Set<String> keys = data.getQueryParameterNames();
            boolean isConfigSet = false;
            for (String key : keys) {
                if (key.equals(KEY_CONFIG)) {
                    isConfigSet = true;
                    break;
                }
            }
            // Only the presence of the "config" key matters here; its value is passed unchecked to
            // Api.setEnvironment.
            if (isConfigSet) {

                // Log the user out to clear any cached data.
                sm.logOut();

                // Set environment.
                Api.setEnvironment(data.getQueryParameter(KEY_CONFIG));
            }
        }

        // Logged after the optional override, so it reports the environment actually in use.
        Log.d(LOGTAG, "Current environment: " + Api.getCurrentEnvironment().name());

		// Retrieve a bowlerObj object stored by a previous session.
		bowler = sm.loadBowler();

        // Register the app to use push notifications on google play services.
        GooglePlayServices.registerForToken();

        // Create tapstream instance.
        Config config = new Config();
        // Uses the fixed account name and SDK secret constants with a default Config.
        Tapstream.create(getApplication(), TAPSTREAM_ACCOUNT_NAME, TAPSTREAM_SDK_SECRET, config);

        // Determines if user is already logged in.
        // If they are logged in then restore their session and send then to the home page.
        if (RolltechApplication.getSessionManager().isLoggedIn()) {
            // A logged-in session can still yield a null bowler from loadBowler; startHomeActivity
            // falls back to the launch screen in that case.
            startHomeActivity();
        } else {
            displayLaunchScreen();
        }
    }

    /**
     * Views are found here rather than in onCreate, because a logged-in user who goes straight
     * home never inflates this layout.
     */
    private void displayLaunchScreen(){
        this.setContentView(R.layout.activity_launch);

        // Discover layout elements.
        this.textureView = (TextureView) this.findViewById(R.id.textureView);
        // Registering the listener is what starts the video: onSurfaceTextureAvailable runs once
        // the view has a surface.
        this.textureView.setSurfaceTextureListener(this);
        this.logo = (ImageView) this.findViewById(R.id.activity_launch_logo);
        this.buttons = (LinearLayout) this.findViewById(R.id.email_login_form);

        TextView environment = (TextView) this.findViewById(R.id.activity_launch_env);
        // The environment label is shown only for DEBUG and STAGING, each with its own text and
        // colour; any other environment keeps the layout's default visibility.
        switch (Api.getCurrentEnvironment()) {
            case DEBUG:
                environment.setVisibility(View.VISIBLE);
                environment.setText("Debug");
                environment.setTextColor(getResources().getColor(R.color.secondary_red));
                break;
            case STAGING:
                environment.setVisibility(View.VISIBLE);
                environment.setText("Staging");
                environment.setTextColor(Color.argb(0xFF, 0x7D, 0x00, 0xFF));
                break;
            default:
                break;
        }
    }

    /**
     * Initializes the shared ImageLoader and clears its disk cache before any home screen can load
     * images.
     */
    private void startHomeActivity() {
        //Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(RolltechApplication.getUILConfig(this));
        ImageLoader.getInstance().clearDiskCache();

        if (bowler != null) {
            // If the stored email needs correction, the dialog is shown instead of navigating.
            // Navigation then continues in onAccountCorrected or onBypass, because this activity
            // is set as the dialog's callback.
            if (AccountCorrectionFragment.testAccountRequiresCorrection(getResources(), bowler.getEmail())) {
                AccountCorrectionFragment fragment =
                        AccountCorrectionFragment
                                .newInstance(null)
                                .setCallback(this)
                                .setBowler(bowler);
                fragment.show(getFragmentManager(), AccountCorrectionFragment.TAG);
            } else {
                // Passes the bowler under "BOWLER_KEY". finish() removes this activity, so Back
                // from home does not return to the launch screen.
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.putExtra("BOWLER_KEY", bowler);
                startActivity(intent);
                finish();
            }
        } else {
            // Reached when isLoggedIn was true but no bowler could be loaded.
            displayLaunchScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mediaPlayer is null if the surface never became available, or if creating the player
        // threw before assignment. Stop and release free the decoder, and nulling the field
        // prevents any later use of the released player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onRestart() {
        // Re-reads the bowler so the field matches the session manager's current value, not the
        // one read in onCreate.
        this.bowler = RolltechApplication.getSessionManager().loadBowler();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Both views are null when the launch layout was never inflated. Otherwise this restores
        // what onLoginClick and onSignupClick hid before opening their activities.
        if (this.buttons != null) {
            this.buttons.setVisibility(View.VISIBLE);
        }
        if (this.logo != null && this.logo.getVisibility() == View.GONE) {
            this.logo.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Any successful result closes this activity, whichever of the two request codes (777
        // login, 778 signup) it answers.
        if (resultCode == Activity.RESULT_OK)
            finish();
    }

    public void onLoginClick(View view) {

        // Only the buttons are hidden for login; signup also hides the logo. onResume shows both
        // again.
        this.buttons.setVisibility(View.GONE);

        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, 777);
    }

    public void onSignupClick(View view) {

        this.buttons.setVisibility(View.GONE);
        this.logo.setVisibility(View.GONE);

        Intent intent = new Intent(this, SignupActivity.class);
        startActivityForResult(intent, 778);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // Wraps the view's SurfaceTexture so MediaPlayer can render decoded frames into the
        // TextureView.
        final Surface surfaceObj = new Surface(surface);

        try {
            // Open the video file from the assets
            AssetFileDescriptor afd = getAssets().openFd(VIDEO_FILE);

            // setup media player and async-start playing
            mediaPlayer = new MediaPlayer();
            try {
                // The offset and length select the video's bytes within the asset descriptor,
                // rather than reading the whole file.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player keeps its own copy of the descriptor.
                afd.close();
            }
            mediaPlayer.setSurface(surfaceObj);
            mediaPlayer.setLooping(true);
            // Prepares off the calling thread. Scaling and playback wait for the prepared
            // callback, since the video size is only known after preparation.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    scaleVideoToScreen();
                    mp.start();
                }
            });
        } catch (IllegalArgumentException e) {
            // Every setup failure is only logged. The launch screen stays usable, just without the
            // video.
            Log.d(LOGTAG, e.getMessage());
        } catch (SecurityException e) {
            Log.d(LOGTAG, e.getMessage());
        } catch (IllegalStateException e) {
            Log.d(LOGTAG, e.getMessage());
        } catch (IOException e) {
            Log.d(LOGTAG, e.getMessage());
        }
    }

    /**
     * Scales the view to the full screen height while keeping the video's aspect ratio, then
     * centres it horizontally. Example: a 1280x720 video on a 1080x1920 screen gives a height of
     * 1920 and a width of 1920*1280/720 = 3413. The left margin is (1080-3413)/2 = -1166, so the
     * view overflows equally on both sides and is cropped by the screen.
     */
    private void scaleVideoToScreen() {
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textureView.getLayoutParams();

        if (videoHeight > 0) {
            lp.height = screenHeight;
            // Multiplying before dividing keeps integer precision; dividing first would truncate
            // the ratio 1280/720 to 1.
            lp.width = screenHeight * videoWidth / videoHeight;
        } else {
            // Used when the player reports no video height, in which case the view takes the
            // player's reported size directly.
            lp.height = videoHeight;
            lp.width = videoWidth;
        }

        // Center the video horizontally.
        lp.setMargins((screenWidth - lp.width) / 2, 0, 0, 0);
        textureView.setLayoutParams(lp);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false means the TextureView does not release the SurfaceTexture itself when it
        // is destroyed.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onAccountCorrected() {
        // Reloads the bowler because the correction may have changed what the session manager
        // stores. Then it goes straight to home without re-checking the login state.
        this.bowler = RolltechApplication.getSessionManager().loadBowler();
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("BOWLER_KEY", bowler);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBypass() {
        // Unlike onAccountCorrected, this repeats the login check before routing, falling back to
        // the launch screen when no session exists.
        this.bowler = RolltechApplication.getSessionManager().loadBowler();

        // Determines if user is already logged in.
        // If they are logged in then restore their session and send then to the home page.
        if (RolltechApplication.getSessionManager().isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra("BOWLER_KEY", bowler);
            startActivity(intent);
            finish();
        } else {
            displayLaunchScreen();
        }
    }
}
