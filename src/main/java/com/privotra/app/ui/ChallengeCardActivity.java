/*
 * Shows the result of one challenge between the current bowler and an opponent as two cards with a
 * title and a details line, and lets the user share a snapshot of the cards to Facebook or
 * Twitter. onCreate reads the ChallengeResult and Bowler from the starting Intent and finishes
 * when either is missing. Only when both are present is the Facebook UiLifecycleHelper created, so
 * each lifecycle forwarder checks it for null. Both share paths capture the card into
 * Snippet.screencap under CHALLENGE_CARD_KEY if no capture is there yet, write it as a JPEG to
 * external storage, and pass that file on. onDestroy calls Snippet.clear() as the screen goes
 * away.
 */
package com.privotra.app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.privotra.app.R;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.ChallengeResult;
import com.privotra.app.ui.control.ChallengeCardControl;
import com.privotra.app.util.Snippet;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChallengeCardActivity extends BaseActivity {
    private final static String LOGTAG = "Challenge Card Activity";
    /**
     * Intent extra keys callers use to pass the Serializable result and bowler into this activity.
     */
    public static final String CHALLENGE_RESULT_KEY = "CHALLENGE_RESULT_KEY";
    public static final String BOWLER_KEY = "BOWLER_KEY";
    /**
     * Key into Snippet.screencap for the captured card bitmap, not an intent extra.
     */
    public static final String CHALLENGE_CARD_KEY = "CHALLENGE_CARD_KEY";

    private ChallengeResult challengeResult;
    private Bowler bowler;

    private TextView title;
    private TextView challengeDetails;
    private TextView shareFacebook;
    private TextView shareTwitter;
    private LinearLayout share;
    private ChallengeCardControl yourCard;
    private ChallengeCardControl opponentCard;

    private RelativeLayout card;

    /**
     * Stays null when onCreate finishes early for missing extras, which is why every use below
     * checks it.
     */
    private UiLifecycleHelper uiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_card);

        assignUIElements();

        Intent startIntent = getIntent();
        challengeResult = (ChallengeResult) startIntent.getSerializableExtra(CHALLENGE_RESULT_KEY);
        bowler = (Bowler) startIntent.getSerializableExtra(BOWLER_KEY);

        // Both extras are required, because loadChallengeInfo and the share paths read them
        // without further null checks.
        if (challengeResult != null && bowler != null) {
            loadChallengeInfo();

            // The helper is built with no session status callback and receives the saved state, so
            // the Facebook SDK can pick up dialog calls tracked before a restart.
            uiHelper = new UiLifecycleHelper(this, null);
            uiHelper.onCreate(savedInstanceState);
        } else {
            Log.e(LOGTAG, "Challenge info not found.");
            finish();
        }
    }

    private void assignUIElements() {
        title = (TextView) findViewById(R.id.activity_challenge_card_title);
        challengeDetails = (TextView) findViewById(R.id.activity_challenge_card_text);
        shareFacebook = (TextView) findViewById(R.id.activity_challenge_card_share_facebook);
        shareTwitter = (TextView) findViewById(R.id.activity_challenge_card_share_twitter);
        card = (RelativeLayout) findViewById(R.id.activity_challenge_card_cards);
        share = (LinearLayout) findViewById(R.id.activity_challenge_card_share);
        yourCard = new ChallengeCardControl(findViewById(R.id.activity_challenge_card_you));
        opponentCard = new ChallengeCardControl(findViewById(R.id.activity_challenge_card_opponent));
    }

    /**
     * Fills both cards and the text views from the result; runs only after both extras were
     * checked as non-null.
     */
    private void loadChallengeInfo() {
        // The sixth argument is true on a win or a tie, and for the opponent on a loss or a tie;
        // on a tie (isWin false, isTie true) both cards get true.
        yourCard.loadChallengeInfo(bowler.getDisplayName(),
                challengeResult.getBowlerGameCenter(),
                challengeResult.getBowlerStrikes(),
                challengeResult.getBowlerSpares(),
                challengeResult.getBowlerScore(),
                challengeResult.isWin() || challengeResult.isTie(),
                bowler.getUserId()
        );
        opponentCard.loadChallengeInfo(challengeResult.getChallengerName(),
                challengeResult.getChallengerGameCenter(),
                challengeResult.getChallengerStrikes(),
                challengeResult.getChallengerSpares(),
                challengeResult.getChallengerScore(),
                !challengeResult.isWin() || challengeResult.isTie(),
                challengeResult.getChallengerId()
        );

        String challengeType = challengeResult.getChallengeType();
        // Upper-cases only the first character, so a type of "strike" becomes "Strike"; this
        // assumes the type is at least one character long.
        challengeType = challengeType.substring(0,1).toUpperCase() + challengeType.substring(1);
        // The quoted slashes and colon are literal text, giving month/day/year and a 12-hour time
        // with an AM/PM marker in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM'/'dd'/'yyyy hh':'mm a");
        String challengeDate = sdf.format(challengeResult.getChallengeDate());
        challengeDetails.setText(String.format("%s Challenge\nChallenge created on %s",
                challengeType,
                challengeDate
        ));

        // Win is tested before tie, so a result flagged as both shows "You Won".
        if (challengeResult.isWin()) {
            title.setText("You Won");
        } else if (challengeResult.isTie()) {
            title.setText("Tie");
        } else {
            title.setText("You Lost");
        }
    }

    /**
     * Any view other than the Facebook control goes to the Twitter path.
     */
    public void onShareClick(View btn) {
        if (btn.getId() == shareFacebook.getId()) {
            startFacebookDialog();
        } else {
            startTwitterApp();
        }
    }

    /**
     * The share panel is hidden only while Snippet.snip takes the capture and is shown again
     * straight after; the progress dialog is shown and hidden within the same call.
     */
    private void takeScreencap() {
        setProgressMessageId(R.string.progress_title_share_challenge_results);
        showProgressDialog(true);
        showSharePanel(false);
        Snippet.snip(card, CHALLENGE_CARD_KEY);
        showSharePanel(true);
        showProgressDialog(false);
    }

    /**
     * Returns the absolute path of the saved JPEG, or null if opening, compressing or closing the
     * file throws. Each call overwrites the same share.jpg in Rolltech/Share under the external
     * storage root, at JPEG quality 90.
     */
    private String writeChallengeCardToFilesystem() {
        // A capture is taken only when none is cached, so a second share reuses the first bitmap.
        if (!Snippet.screencap.containsKey(CHALLENGE_CARD_KEY)) {
            takeScreencap();
        }

        String filePath;
        Bitmap cardBmp = Snippet.screencap.get(CHALLENGE_CARD_KEY);
        String root = Environment.getExternalStorageDirectory().toString();
        File dir = new File (root + "/Rolltech/Share");
        // The return value of mkdirs is not checked; if the directory is still missing, the stream
        // constructor throws and the catch returns null.
        dir.mkdirs();
        File file = new File(dir, "share.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            cardBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            filePath = file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOGTAG, e.getLocalizedMessage());
            filePath = null;
        }

        return filePath;
    }
    /**
     * INVISIBLE rather than GONE keeps the panel's space in the layout, so hiding it does not move
     * the other views.
     */
    private void showSharePanel(boolean show) {
        if (show) {
            share.setVisibility(View.VISIBLE);
        } else {
            share.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Presents the native photo share dialog when it is available. Separately, and whether or not
     * the dialog was shown, it uploads the same bitmap with the active session; upload errors are
     * only logged. If the card cannot be written for sharing, an error is shown and nothing is
     * shared.
     */
    private void startFacebookDialog() {
        ArrayList<File> photos = new ArrayList<File>();

        // Makes sure a capture exists before the bitmap is read; the upload below uses this
        // in-memory bitmap, while the dialog uses the written file.
        if (!Snippet.screencap.containsKey(CHALLENGE_CARD_KEY)) {
            takeScreencap();
        }
        Bitmap image = Snippet.screencap.get(CHALLENGE_CARD_KEY);
        String photoPath = writeChallengeCardToFilesystem();
        if (photoPath == null) {
            showErrorMessage("The challenge card could not be saved for sharing.");
            return;
        }
        photos.add(new File(photoPath));

        // The native dialog is used only when the installed Facebook app supports it; otherwise
        // only the upload below runs.
        if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog shareDialog = new FacebookDialog.PhotoShareDialogBuilder(this)
                    .addPhotoFiles(photos)
                    .setPlace("Rolltech Challenge Results")
                    .build();
            // Tracking the pending call lets its result come back through uiHelper in
            // onActivityResult.
            if (uiHelper != null) {
                uiHelper.trackPendingDialogCall(shareDialog.present());
            }
        }

        // The upload runs on every tap that wrote the card, independent of the dialog branch
        // above.
        Request request = Request.newUploadPhotoRequest(Session.getActiveSession(),
                image, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        // Upload failures are only logged at info level; the user is not told.
                        if (response.getError() != null) {
                            Log.i(LOGTAG, response.getError().getErrorMessage());
                        }
                    }
                });
        request.executeAsync();
    }

    private void startTwitterApp() {
        String template = "I just %s in a challenge %s %s on @rolltech #goodgame #lovethelanes";
        String challengeModifier = "against";
        String challengeResultString;
        if (challengeResult.isWin()) {
            challengeResultString = "won";
        } else if (challengeResult.isTie()) {
            challengeResultString = "tied";
            challengeModifier = "with";
        } else {
            challengeResultString = "lost";
        }
        String msg = String.format(template, challengeResultString, challengeModifier, challengeResult.getChallengerName());
        String photoPath = writeChallengeCardToFilesystem();
        if (photoPath == null) {
            showErrorMessage("The challenge card could not be saved for sharing.");
            return;
        }
        // A file Uri pointing at the JPEG on external storage, passed as the stream extra.
        Uri photoUri = Uri.fromFile(new File(photoPath));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        shareIntent.setType("image/*");

        boolean twitterInstalled = false;
        // Lists the activities that can take this send intent, and picks the first whose package
        // name starts with the Twitter package prefix by making the intent explicit.
        List<ResolveInfo> packList = getPackageManager()
                .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : packList) {
            if (resolveInfo.activityInfo.packageName
                    .startsWith("com.twitter.android")) {
                shareIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name );
                twitterInstalled = true;
                break;
            }
        }

        // Without a match the intent is never started, so no chooser appears and only an error
        // message is shown.
        if (twitterInstalled) {
            startActivity(shareIntent);
        } else {
            showErrorMessage("Twitter app not found.");
        }
    }

    /**
     * Hands the result to uiHelper so a tracked share dialog call completes; both outcomes are
     * only logged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    Log.e(LOGTAG, String.format("Facebook dialog error: %s", error.toString()));
                }

                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    Log.i(LOGTAG, "Facebook dialog succeeded.");
                }
            });
        }
    }

    /**
     * The lifecycle forwarders below keep the Facebook helper in step with the activity, skipping
     * it when the activity finished early.
     */
    protected void onResume() {
        super.onResume();
        if (uiHelper != null) {
            uiHelper.onResume();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }

    public void onPause() {
        super.onPause();
        if (uiHelper != null) {
            uiHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
        // Runs after the helper is torn down, clearing the Snippet capture that the share paths
        // cached.
        Snippet.clear();
    }
}
