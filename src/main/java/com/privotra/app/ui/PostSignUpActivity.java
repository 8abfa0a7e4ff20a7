/*
 * Hosts PostSignUpFragment after sign-up. It reads the Bowler from the intent extra, initialises
 * the shared ImageLoader that the fragment uses, and adds the fragment on first creation, with
 * this activity as its listener.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;

public class PostSignUpActivity extends Activity implements PostSignUpFragment.OnFragmentInteractionListener {
    private static String LOGTAG = "Post Sign Up";

    /**
     * Intent extra key for the signed-up Bowler.
     */
    public static String BOWLER_KEY = "bowlerKey";

    private Bowler bowler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_sign_up);

        bowler = (Bowler) getIntent().getSerializableExtra(BOWLER_KEY);

        // Must run before the fragment's onResume, which loads the profile image through
        // ImageLoader.getInstance().
        ImageLoader.getInstance().init(RolltechApplication.getUILConfig(this));

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // The listener is set here and set again by the fragment's onAttach cast, so this
            // activity must implement OnFragmentInteractionListener.
            PostSignUpFragment fragment = PostSignUpFragment.newInstance(bowler).setCallback(this);
            loadContentFragment(fragment, null);
        }
    }

    /**
     * The fragment is added rather than replaced. The welcome screen gets no back stack entry, so
     * Back leaves the activity.
     */
    private void loadContentFragment(Fragment fragment, String historyTitle) {
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.add(R.id.post_sign_up_content, fragment);

        if(historyTitle != null) {
            t.addToBackStack(historyTitle);
        }

        t.commit();
    }

    public void onFragmentInteraction(Uri uri){
        String profileImageURL = Api.getImageUrl(bowler.getUserId());
    }
}
