/*
 * Links a game to Action Bowling contests and collects its series scores for them. Contest lookups
 * fill the contests list and contestIds, which hasContests and getCompletedContests read.
 * postActionBowlingScore reports a score and splits the reply into finished and running contests
 * for its callback. submitScores opens a dialog of score fields with a photo button. The button
 * launches the camera into a temp file, the hosting activity then calls handlePhotoResult to
 * encode that file into ab_photos, and submitting posts the scores only once a photo is there.
 * gameInfo must be set by a lookup or a score post before the photo or submit steps, since both
 * read it.
 */
package com.privotra.app.core.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.core.models.ABEmptyResponse;
import com.privotra.app.core.models.ABGameContestResponse;
import com.privotra.app.core.models.ABGameRequest;
import com.privotra.app.core.models.ABGameScoreRequest;
import com.privotra.app.core.models.ABScoreRequest;
import com.privotra.app.core.services.ActionBowlingServices;
import com.privotra.app.ui.GameCardActivity;
import com.privotra.app.ui.MenuActivity;
import com.privotra.app.util.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContestManager {

    private static final String TAG = ContestManager.class.getSimpleName();
    /**
     * Request code sent with the storage permission request; the outcome goes to the parent
     * activity.
     */
    private static final int PERMISSION_KEY = 100;
    /**
     * Request code for the camera chooser started in onPhotoClick.
     */
    public static final int AB_PHOTO_KEY = 1375;

    /**
     * Contest lookups append to this list without clearing it, and getCompletedContests reads it.
     */
    private ArrayList<ABGameContestResponse.Contest> contests = new ArrayList<>();
    /**
     * Holds the ids from addGame's GameInfo or from the latest lookup; hasContests checks it.
     */
    private String[] contestIds;
    private Activity parent;
    /**
     * Set by getActionBowlingContests and postActionBowlingScore. The photo name, the temp file
     * prefix and the score request all read it.
     */
    private GameInfo gameInfo;

    private AlertDialog dialog = null;
    /**
     * The file the camera writes to. setupPhotoOutput creates it and handlePhotoResult reads it.
     */
    private File abPhotoOutput = null;
    /**
     * A single slot that stays null until a photo is encoded. onSubmitScores won't post while it
     * is null.
     */
    private ABScoreRequest.PhotoData[] ab_photos = new ABScoreRequest.PhotoData[1];
    /**
     * Set by submitScores and relabelled by setAbPhotoData once a photo is stored.
     */
    private Button selectPhoto = null;

    public ContestManager(Activity parent){
        this.parent = parent;
    }

    /**
     * Sends the game to its contests only when it has at least one contest id and a positive game
     * id. Errors are just logged, and success needs no handling.
     */
    public void addGame(GameInfo gameInfo){
        if(gameInfo.getContestIds() != null && gameInfo.getContestIds().length > 0 && gameInfo.getGameId() > 0){
            contestIds = gameInfo.getContestIds();
            ABGameRequest request = new ABGameRequest();
            request.setContestIds(gameInfo.getContestIds());
            request.setGameId(gameInfo.getGameId());
            ActionBowlingServices abServices = new ActionBowlingServices();
            abServices.postGame(request, new Callback<ABEmptyResponse>() {
                @Override
                public void failure(RetrofitError error, Response response, String responseString) {
                    Log.e(TAG, "Error adding game: "+responseString);
                }

                @Override
                public void success(ABEmptyResponse resp, Response response) {}
            });
        }
    }

    public void getActionBowlingContests(GameInfo info){
        getActionBowlingContests(info, null);
    }

    /**
     * A null info does nothing, and the callback is never called.
     */
    public void getActionBowlingContests(GameInfo info, final InitCallback callback){
        if(info != null) {
            this.gameInfo = info;
            ActionBowlingServices abServices = new ActionBowlingServices();
            abServices.getGameContests(info.getGameId(), new Callback<ABGameContestResponse>() {
                @Override
                public void failure(RetrofitError error) {
                    // A 401 reply goes to the detailed failure handler with an empty body, so the
                    // callback hears false. Other plain failures take the default Callback
                    // handling.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        failure(error, error.getResponse(), "");
                    } else {
                        super.failure(error);
                    }
                }

                @Override
                public void failure(RetrofitError error, Response response, String responseString) {
                    if (callback != null) {
                        callback.onContestsRetrieved(false);
                    }
                }

                @Override
                public void success(ABGameContestResponse contestResponse, Response response) {
                    // Null contests are skipped, so contestIds may be shorter than the reply. The
                    // callback hears true when at least one id remains.
                    ArrayList<String> ids = new ArrayList<>();
                    for (int i = 0; i < contestResponse.getContests().length; i++) {
                        if (contestResponse.getContests()[i] != null) { //skip null entries
                            ids.add(contestResponse.getContests()[i].getId());
                            contests.add(contestResponse.getContests()[i]);
                        }
                    }
                    contestIds = ids.toArray(new String[ids.size()]);

                    if (callback != null) {
                        callback.onContestsRetrieved(contestIds.length > 0);
                    }
                }
            });
        }
    }

    /**
     * Stores info as gameInfo and reports the score. The callback fires on success and on failure
     * alike.
     */
    public void postActionBowlingScore(GameInfo info, int score, final ContestCallback callback){
        this.gameInfo = info;
        ABGameScoreRequest request = new ABGameScoreRequest();
        request.setGameId(info.getGameId());
        request.setScore(score);

        ActionBowlingServices abServices = new ActionBowlingServices();
        abServices.postGameScore(request, new Callback<ABGameContestResponse>() {
            @Override
            public void failure(RetrofitError error, Response response, String responseString) {
                if(error.getMessage() != null)
                    Log.e(TAG, error.getMessage());
                // The caller still goes on, as when no contest was completed or is running.
                Toast.makeText(parent, responseString, Toast.LENGTH_LONG).show();
                callback.onScoresPosted(new ArrayList<ABGameContestResponse.Contest>(), new ArrayList<String>());
            }

            @Override
            public void success(ABGameContestResponse contestResponse, Response response) {
                // This local list shadows the field, which stays unchanged.
                ArrayList<ABGameContestResponse.Contest> contests = new ArrayList<>();
                ArrayList<String> nonCompleted = new ArrayList<>();
                // A contest no longer in progress goes to the callback in full; a running one goes
                // by id only.
                for(ABGameContestResponse.Contest c : contestResponse.getContests()){
                    if(!c.getInProgress()){
                        contests.add(c);
                    }else{
                        nonCompleted.add(c.getId());
                    }
                }
                callback.onScoresPosted(contests, nonCompleted);
            }
        });
    }

    public boolean hasContests(){
        return contestIds != null && contestIds.length > 0;
    }

    /**
     * Returns null rather than an empty list when nothing is stored or nothing is finished, so
     * callers must check for null. Null entries and running contests are skipped.
     */
    public ArrayList<ABGameContestResponse.Contest> getCompletedContests(){
        ArrayList<ABGameContestResponse.Contest> compl = null;
        if(contests != null && contests.size() >= 1){
            compl = new ArrayList<>();
            for(ABGameContestResponse.Contest c : contests){
                if(c == null || c.getInProgress()){
                    continue;
                }

                compl.add(c);
            }

            if(compl.size() <= 0){
                compl = null;
            }
        }
        return compl;
    }

    /**
     * data is not read: the photo comes from abPhotoOutput, the file handed to the camera. A
     * failure before encoding finishes leaves ab_photos unchanged and shows a snackbar if a view
     * has focus.
     */
    public void handlePhotoResult(Intent data) {
        try {
            setAbPhotoData(Uri.fromFile(abPhotoOutput));
        } catch (Exception e) {
            if (parent.getCurrentFocus() != null) {
                Snackbar.make(parent.getCurrentFocus(), "There was a problem retrieving your photo.", Snackbar.LENGTH_LONG).show();
            }

            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * Needs at least one contest, because the fields come from the first contest's scores, and
     * every listed contest later receives those same scores. Back presses and outside taps can't
     * dismiss the dialog. Storage permission is requested once the dialog shows, ahead of the
     * camera step.
     */
    public void submitScores(final Intent finishIntent, final ArrayList<ABGameContestResponse.Contest> contests) {
        LayoutInflater inf = parent.getLayoutInflater();
        View layout = inf.inflate(R.layout.dialog_submit_scores, null);

        dialog = new AlertDialog.Builder(parent)
                .setTitle("Action Bowling")
                .setCancelable(false)
                .setView(layout)
                .create();

        TextView title = (TextView) layout.findViewById(R.id.dialog_submit_scores_title);
        title.setText(R.string.ab_score_submit_message);

        selectPhoto = (Button) layout.findViewById(R.id.dialog_submit_scores_photo);
        final TextView total = (TextView) layout.findViewById(R.id.dialog_submit_scores_total);
        final LinearLayout ll = (LinearLayout) layout.findViewById(R.id.dialog_submit_scores_linear_layout);

        final ArrayList<EditText> ets = new ArrayList<>();
        //Only populate for the first contest
        for (Integer i : contests.get(0).getScores()) {
            EditText et = new EditText(layout.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            et.setLayoutParams(params);
            // All watchers share one field list, so a change in any field recomputes the total
            // over all of them. The watcher is attached and the field listed before setText, so
            // filling each field updates the total. For example, scores 180 and 200 show 180 and
            // then 380.
            et.addTextChangedListener(new ScoreTextWatcher(ets, total));
            ets.add(et);
            et.setText(String.valueOf(i));
            ll.addView(et);
        }

        selectPhoto.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoClick();
            }
        });

        layout.findViewById(R.id.dialog_submit_scores_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitScores(v, finishIntent, contests, ets);
            }
        });

        dialog.show();

        getStoragePermission();
    }

    /**
     * Posts only when a photo has been encoded. Otherwise the bowler is asked to take one and the
     * dialog stays open.
     */
    private void onSubmitScores(final View view, final Intent intent, final ArrayList<ABGameContestResponse.Contest> completed, final ArrayList<EditText> scores) {

        if (ab_photos.length > 0 && ab_photos[0] != null) {
            Callback<ABEmptyResponse> c = new Callback<ABEmptyResponse>() {

                int totalRequests = completed.size();

                @Override
                public void failure(RetrofitError error, Response response, String responseString) {

                    // Both outcomes reset the progress dialog and open finishIntent, so the game
                    // flow continues whether or not the post worked.
                    hideProgress();
                    parent.startActivityForResult(intent, GameCardActivity.RESULT_KEY);
                    try {
                        // If no view has focus, building the snackbar can throw, and the message
                        // falls back to a toast.
                        Snackbar.make(parent.getCurrentFocus(), "There was an error submitting your scores", Snackbar.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Toast.makeText(parent, "There was an error submitting your scores", Toast.LENGTH_LONG).show();
                    }

                    if(error.getMessage() != null)
                        Log.e(TAG, error.getMessage());
                }

                @Override
                public void success(ABEmptyResponse resp, Response response) {


                    hideProgress();
                    parent.startActivityForResult(intent, GameCardActivity.RESULT_KEY);
                    try {
                        Snackbar.make(parent.getCurrentFocus(), "Your scores have been submitted", Snackbar.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Toast.makeText(parent, "Your scores have been submitted", Toast.LENGTH_LONG).show();
                    }
                }

                // Restores the generic progress texts that onSubmitScores set before the post.
                private void hideProgress(){
                    if (parent instanceof MenuActivity) {
                        MenuActivity baseParent = (MenuActivity) parent;
                        baseParent.showProgressDialog(false);
                        baseParent.setProgressTitleId(R.string.progress_title_updating);
                        baseParent.setProgressMessageId(R.string.progress_message_generic_wait);
                    }
                }
            };

            // The ids sent are those of the contests passed to submitScores, in the same order.
            String[] ids = new String[completed.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = completed.get(i).getId();
            }

            ABScoreRequest request = new ABScoreRequest();
            request.setCenterId(gameInfo.getCenterId());
            request.setLeagueId(gameInfo.getLeagueId());
            request.setLane(gameInfo.getLaneNumber());
            request.setPosition(gameInfo.getPosition());
            // Every listed contest receives the scores as the dialog's fields hold them, a field
            // that is not a number counting as 0.
            Integer[] games = new Integer[scores.size()];
            for (int i = 0; i < games.length; i++) {
                try {
                    games[i] = Integer.parseInt(scores.get(i).getText().toString());
                } catch (NumberFormatException e) {
                    games[i] = 0;
                }
            }
            request.setGames(games);
            request.setPhotos(ab_photos);
            request.setContestIds(ids);

            ActionBowlingServices abServices = new ActionBowlingServices();
            abServices.postScores("", request, c);

            // The dialog is hidden, not dismissed, and the progress dialog shows until a callback
            // runs hideProgress.
            dialog.hide();

            if (parent instanceof MenuActivity) {
                MenuActivity baseParent = (MenuActivity) parent;
                baseParent.setProgressTitleId(R.string.ab_score_submitting_title);
                baseParent.setProgressMessageId(R.string.ab_score_submitting);
                baseParent.showProgressDialog(true);
            }
        } else {
            Snackbar.make(view, "Please take a photo of your score card.", Snackbar.LENGTH_LONG).show();
        }

    }
    //Should only need 1 photo at the moment
    private void setAbPhotoData(Uri u) throws IOException, NullPointerException{
        // Decodes the image file, recompresses it and stores it Base64-encoded in the single photo
        // slot, replacing any earlier photo. The URI's text picks the format: ".png" anywhere in
        // it, in any case, keeps PNG. Anything else becomes JPEG at quality 95, which covers the
        // .jpeg files that setupPhotoOutput makes.
        ABScoreRequest.PhotoData ab_photo = new ABScoreRequest.PhotoData();

        String fileType = u.toString();
        // A stream of another type fails the cast, and handlePhotoResult catches that failure.
        FileInputStream in = (FileInputStream) parent.getContentResolver().openInputStream(u);

        Bitmap bm = BitmapFactory.decodeStream(in);
        // The stream is closed right after decoding. The bitmap is recycled once it has been
        // compressed.
        in.close();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if(fileType != null && fileType.toLowerCase().contains(".png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            ab_photo.setType("image/png");
            ab_photo.setName(gameInfo.getGameId() + 95 + RolltechApplication.getSessionManager().getBowlerId() + ".png");
        } else if (fileType != null) {
            bm.compress(Bitmap.CompressFormat.JPEG, 95, baos);
            ab_photo.setType("image/jpeg");
            ab_photo.setName(gameInfo.getGameId() + 95 + RolltechApplication.getSessionManager().getBowlerId() + ".jpg");
        } else {
            throw new IOException("Null file type");
        }

        bm.recycle();
        byte[] b = baos.toByteArray();
        // Base64.DEFAULT breaks the encoded text into lines.
        String photoString = Base64.encodeToString(b, Base64.DEFAULT);

        ab_photo.setData(photoString);

        ab_photos[0] = ab_photo;

        selectPhoto.setText("Photo has been selected");
    }

    private void setupPhotoOutput() throws IOException {
        // Get a storage directory for the full res image
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Rolltech");
        // An existing directory is reused. A failed mkdirs raises IOException, which onPhotoClick
        // turns into a new permission request.
        if(!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                Log.d(TAG, "Failed to create directory for contest photo");
                throw new IOException("Failed to create directory for photo");
            }
        }

        // The prefix joins the game id and the bowler id as text: game 12 and bowler 7 give "127",
        // followed by random characters and ".jpeg". File.createTempFile needs a prefix of at
        // least three characters.
        abPhotoOutput = File.createTempFile("" + gameInfo.getGameId() + RolltechApplication.getSessionManager().getBowlerId(), ".jpeg", storageDir);
    }

    /**
     * Makes a fresh temp file on every tap and passes it as the camera's output, so
     * handlePhotoResult reads the latest capture. The chooser's result returns to the parent
     * activity under AB_PHOTO_KEY.
     */
    private void onPhotoClick(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            setupPhotoOutput();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(abPhotoOutput));
            parent.startActivityForResult(Intent.createChooser(cameraIntent, "Get Scorecard"), AB_PHOTO_KEY);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Storage may not be allowed yet: the bowler is told and asked again.
            Snackbar.make(selectPhoto, "There was a problem preparing your photo.", Snackbar.LENGTH_LONG).show();
            getStoragePermission();
        }
    }

    /**
     * Does nothing once storage access is granted. When a rationale is due, the request waits
     * until the snackbar explaining it is dismissed. If building that snackbar throws
     * NullPointerException, a toast explains instead and the request goes out at once.
     */
    private void getStoragePermission(){
        if (ContextCompat.checkSelfPermission(parent, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(parent, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    Snackbar.make(parent.getCurrentFocus(), "We need to use your storage to capture a photo", Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            requestStoragePermission();
                        }
                    }).show();
                } catch (NullPointerException e) {
                    Toast.makeText(parent, "We need to use your storage to capture a photo", Toast.LENGTH_LONG).show();
                    requestStoragePermission();
                }
            } else {
                requestStoragePermission();
            }
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(parent, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_KEY);
    }


    /**
     * Receives finished contests in full and running contests by id after a score post. On failure
     * both lists are empty.
     */
    public interface ContestCallback{
        void onScoresPosted(ArrayList<ABGameContestResponse.Contest> completed, ArrayList<String> nonCompleted);
    }

    /**
     * Tells whether a lookup found at least one contest. It also reports false when the request
     * fails.
     */
    public interface InitCallback{
        void onContestsRetrieved(boolean hasContests);
    }


    /**
     * Keeps each score field within 0 to 300. When a total view is given, it also shows the sum of
     * all fields.
     */
    private class ScoreTextWatcher implements TextWatcher {

        private ArrayList<EditText> editTexts;
        private TextView total;

        /**
         * Leaves the total view null, so only the clamping runs.
         */
        public ScoreTextWatcher(ArrayList<EditText> ets) {
            editTexts = ets;
        }

        public ScoreTextWatcher(ArrayList<EditText> ets, TextView tv) {
            editTexts = ets;
            total = tv;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Replacing the text fires this method again with the clamped value, which then passes
            // unchanged. For example, 350 becomes 300 and -5 becomes 0, while text that is not a
            // number is left as is.
            try {
                if (Integer.parseInt(s.toString()) > 300) {
                    s.replace(0, s.length(), "300");
                } else if (Integer.parseInt(s.toString()) < 0) {
                    s.replace(0, s.length(), "0");
                }
            } catch (Exception e) {

            }

            if (total != null) {
                int iTotal = 0;
                for (EditText e : editTexts) {
                    String str = e.getText().toString();
                    // An empty field, or one that is not a number, counts as 0. For example,
                    // fields 200, empty and 350 become 200, 0 and 300, giving "Series Total: 500".
                    if (str.equals("")) {
                        str = "0";
                    }
                    try {
                        iTotal += Integer.parseInt(str);
                    } catch (NumberFormatException ex) {
                    }
                }

                total.setText("Series Total: " + iTotal);
            }
        }
    }

}
