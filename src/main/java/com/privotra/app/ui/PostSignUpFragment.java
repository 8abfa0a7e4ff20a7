/*
 * Welcome screen shown after sign-up, with three controls. The profile image opens
 * ProfilePhotoFragment in the same container. The promo button opens PromoCodeFragment, and the
 * code it returns is sent to BowlerServices.updatePackageForBowler. Continue starts HomeActivity
 * with the bowler and finishes the host activity. The profile image is reloaded from
 * Api.getImageUrl on every resume and whenever the photo fragment reports an update. The host
 * activity must implement OnFragmentInteractionListener, which onAttach enforces.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.privotra.app.R;
import com.privotra.app.constants.Analytics;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Package.PackageUpdateRequest;
import com.privotra.app.core.models.Package.PackageUpdateResponse;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.more.PromoCodeFragment;
import com.privotra.app.ui.profile.ProfilePhotoFragment;
import com.privotra.app.util.Callback;
import com.privotra.app.util.RolltechAnalytics;

import java.util.Properties;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PostSignUpFragment extends BaseFragment implements View.OnClickListener,
        PromoCodeFragment.Callback, ProfilePhotoFragment.Callback {
    /**
     * Argument key for the Bowler passed to newInstance.
     */
    private static final String BOWLER = "bowler";
    private static final String LOGTAG = "PostSignUpFragment";

    /**
     * Set by setCallback and again in onAttach, and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private Bowler bowler;

    private Button promoCodeButton;
    private ImageView profileImageView;
    private Button continueButton;

    public static PostSignUpFragment newInstance(Bowler bowler) {
        PostSignUpFragment fragment = new PostSignUpFragment();
        Bundle args = new Bundle();

        args.putSerializable(BOWLER, bowler);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public PostSignUpFragment setCallback(OnFragmentInteractionListener callback) {
        this.mListener = callback;
        return this;
    }

    public PostSignUpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is null unless the fragment was built with newInstance, and this line
        // would then throw.
        bowler = (Bowler) getArguments().getSerializable(BOWLER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);

        assignUIElements(v);
        assignClickListeners();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the image on each resume, so a photo changed in ProfilePhotoFragment shows when
        // Back returns here.
        onProfilePhotoUpdated();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the reference to the detached activity.
        mListener = null;
    }

    private void assignUIElements(View v) {
        promoCodeButton = (Button) v.findViewById(R.id.activity_post_sign_up_promo_code_button);
        profileImageView = (ImageView) v.findViewById(R.id.activity_post_sign_up_profile_image_imageview);
        continueButton = (Button) v.findViewById(R.id. activity_post_sign_up_continue_button);
    }

    private void assignClickListeners() {
        profileImageView.setOnClickListener(this);
        promoCodeButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int clickedID = view.getId();

        switch(clickedID) {
            case R.id.activity_post_sign_up_profile_image_imageview:
                loadProfilePhoto();
                break;
            case R.id.activity_post_sign_up_promo_code_button:
                // The dialog reports the entered code back through onPromoCodeEntered, because
                // this fragment is its callback.
                PromoCodeFragment.newInstance(null)
                                 .setCallback(this)
                                 .show(getFragmentManager(), getString(R.string.more_promo_code_title));
                break;
            case R.id.activity_post_sign_up_continue_button:
                // Passes the bowler under the literal key BOWLER_KEY, then finishes the host
                // activity so Back from the home screen does not return here.
                Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
                intent.putExtra("BOWLER_KEY", bowler);
                startActivity(intent);
                getActivity().finish();
                break;
        }
    }

    protected void loadProfilePhoto() {
        // Replaces this fragment with a back stack entry titled "Profile Photo". This fragment is
        // set as the photo fragment's callback, so it gets onProfilePhotoUpdated.
        ProfilePhotoFragment fragment = ProfilePhotoFragment.newInstance(R.string.title_profile_photo_update, true).setBowler(bowler).setCallback(this);
        loadContentFragment(fragment, "Profile Photo");
    }

    /**
     * Applies the entered promo code to the bowler's package.
     */
    @Override
    public void onPromoCodeEntered(final String promoCode) {
        Log.d(LOGTAG, "Promotional code entered: " + promoCode);

        Callback<PackageUpdateResponse> callback = new Callback<PackageUpdateResponse>() {
            @Override
            public void success(PackageUpdateResponse packageUpdateResponse, Response response) {
                // The answer can come after Continue has closed the screen; there is nothing to
                // show it on then.
                if (!isAdded()) {
                    return;
                }
                showAlertMessage("Congratulations!");

                Properties eventProperties = new Properties();
                // The analytics event carries the entered code as its PromoCode property.
                eventProperties.put("PromoCode", promoCode);
                RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.SIGNUP_PROMO_CODE, eventProperties);
            }

            @Override
            public void failure(RetrofitError retrofitError, Response response, String s) {
                if (!isAdded()) {
                    return;
                }
                showAlertMessage(s);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        final PackageUpdateRequest request = new PackageUpdateRequest(promoCode);
        // Sends the code for this bowler's user id; the callback shows the result only while the
        // fragment is attached.
        bowlerServices.updatePackageForBowler(bowler.getUserId(), request, callback);
    }

    public void showAlertMessage(String alertMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(alertMessage);
        // The dialog cannot be dismissed with Back or an outside tap; the Okay button closes it,
        // since its listener does nothing more.
        builder.setCancelable(false);
        builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onProfilePhotoUpdated() {
        // The URL depends only on the bowler's user id, so every call requests the same address.
        String profileImageUrl = Api.getImageUrl(bowler.getUserId());
        Log.d(LOGTAG, "Loading profile image: " + profileImageUrl);
        ImageLoader.getInstance().loadImage(profileImageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // profileImageView is null until assignUIElements runs. In that case, the loaded
                // image is not shown; a toast and a SIGNUP_PHOTO analytics event report the update
                // instead.
                if(profileImageView != null) {
                    profileImageView.setImageBitmap(loadedImage);
                } else {
                    Toast.makeText(getActivity(), "profile photo updated", Toast.LENGTH_SHORT).show();
                    RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.SIGNUP_PHOTO);
                }
            }
        });
    }

    /**
     * Uses replace, unlike the host activity's add, so the new fragment takes this one's place in
     * post_sign_up_content. A non-null title adds a back stack entry under that name.
     */
    private void loadContentFragment(Fragment fragment, String historyTitle) {
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.post_sign_up_content, fragment);

        if(historyTitle != null) {
            t.addToBackStack(historyTitle);
        }

        t.commit();
    }

    /**
     * Implemented by the host activity; onAttach requires it.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
