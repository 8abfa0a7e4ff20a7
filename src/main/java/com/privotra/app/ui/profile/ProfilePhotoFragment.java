/*
 * Lets the user pick a new profile photo for a bowler from the camera, the device photo library or
 * a grid of bundled icons, then scales it, writes it as PNG and uploads it. Each source ends in
 * uploadBitmap: camera and library results arrive through onActivityResult, and grid taps arrive
 * through ItemClickListener and processDrawableSelection. uploadBitmap writes into the file from
 * getTempFile, which is also the camera's output target, and updatePhoto sends that file through
 * BowlerServices. setBowler has to be called before any capture or upload, because both the temp
 * file and the upload use the bowler's user id. On success the image loader's memory entry is
 * cleared, the host callback fires and the screen is popped.
 */
package com.privotra.app.ui.profile;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.privotra.app.R;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.adapter.ProfilePhotoOptionAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ProfilePhotoFragment extends Fragment implements View.OnClickListener {

    /**
     * Request codes that tell camera and library results apart in onActivityResult; results with
     * any other code are ignored there.
     */
    private static final int CAMERA_REQUEST_CODE = 23010;
    private static final int LIBRARY_REQUEST_CODE = 23020;
    private static final String TAG = ProfilePhotoFragment.class.getSimpleName();
    /**
     * Argument keys carry the class name as a prefix. PARAM_TITLE and PARAM_TITLE_ID are
     * alternatives, and the text form wins in onCreate when both are present.
     */
    private static final String PARAM_TITLE = TAG + ".title";
    private static final String PARAM_TITLE_ID = TAG + ".title.id";
    private static final String PARAM_EXISTING = TAG + ".existing";
    private Callback callback;
    private Bowler bowler;
    private String titleString;
    private boolean existing;
    private RecyclerView optionsGrid;
    private ItemClickListener itemClickListener;
    private TextView title;
    private FrameLayout progressFrame;

    /**
     * Attaches no callback, so a successful upload only pops the screen and notifies no host.
     */
    public static ProfilePhotoFragment show(FragmentManager fm,
                                               int id,
                                               int title,
                                               boolean existing) {
        return show(fm, id, title, existing, null);
    }

    public static ProfilePhotoFragment show(FragmentManager fm,
                                               int id,
                                               int title,
                                               boolean existing,
                                               Callback callback) {
        // The int title goes through the resource-id overload. The fragment replaces whatever sits
        // in container id, and commit runs asynchronously, so the returned fragment is not yet
        // attached when this returns.
        ProfilePhotoFragment t = ProfilePhotoFragment.newInstance(title, existing)
                .setCallback(callback);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(id, t);
        ft.commit();

        return t;
    }

    public static ProfilePhotoFragment newInstance(String title, boolean existing) {
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putBoolean(PARAM_EXISTING, existing);

        return ProfilePhotoFragment.newInstance(args);
    }

    public static ProfilePhotoFragment newInstance(int titleId, boolean existing) {
        Bundle args = new Bundle();
        args.putInt(PARAM_TITLE_ID, titleId);
        args.putBoolean(PARAM_EXISTING, existing);

        return ProfilePhotoFragment.newInstance(args);
    }

    public static ProfilePhotoFragment newInstance(Bundle args) {
        ProfilePhotoFragment fragment = new ProfilePhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the title stays null and existing stays false.
        if (getArguments() != null) {
            if (getArguments().containsKey(PARAM_TITLE)) {
                titleString = getArguments().getString(PARAM_TITLE, "");
            } else if (getArguments().containsKey(PARAM_TITLE_ID)) {
                titleString = getString(getArguments().getInt(PARAM_TITLE_ID), "");
            }

            existing = getArguments().getBoolean(PARAM_EXISTING, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_photo, container, false);

        optionsGrid = (RecyclerView) view.findViewById(R.id.grid);
        title = (TextView) view.findViewById(R.id.title);
        progressFrame = (FrameLayout) view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        optionsGrid.setClickable(true);

        // Five columns laid out vertically; the adapter gets its icons from the photo_icons typed
        // array in resources.
        optionsGrid.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
        optionsGrid.setAdapter(new ProfilePhotoOptionAdapter(this.getResources().obtainTypedArray(R.array.photo_icons)));

        // The listeners need optionsGrid, so this has to run after onCreateView has assigned it.
        assignClickListeners(view);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback means an upload that completes after detach does not notify the
        // old host. Removing the touch listener detaches the grid from this fragment's click
        // handling.
        callback = null;
        optionsGrid.removeOnItemTouchListener(itemClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.profile_photo);

        // Hides any spinner still showing whenever the screen returns to the foreground.
        hideProgress();
    }

    @Override
    public void onClick(View v) {
        // The buttons are wired in assignClickListeners; clicks from any other id fall through and
        // do nothing.
        switch (v.getId()) {
            case R.id.none:
                finish();
                break;
            case R.id.photo_library:
                launchLibrary();
                break;
            case R.id.camera:
                launchCamera();
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                Log.d(TAG, "Camera returned data");
                if (resultCode == Activity.RESULT_OK) {
                    // If the camera returns a URI, it is handled like a library pick, with no EXIF
                    // rotation. Otherwise the photo is read back from the EXTRA_OUTPUT file that
                    // launchCamera set.
                    if (data != null && data.getData() != null) {
                        this.processIntentResult(data);
                    } else {
                        this.processCameraResult();
                    }
                }

                break;
            case LIBRARY_REQUEST_CODE:
                Log.d(TAG, "Library returned data");
                if (resultCode == Activity.RESULT_OK) {
                    // processIntentResult only logs when the intent carries no URI.
                    this.processIntentResult(data);
                }
                break;
            default:
        }
    }

    public ProfilePhotoFragment setBowler(Bowler bowler) {
        this.bowler = bowler;

        return this;
    }

    public ProfilePhotoFragment setCallback(Callback callback) {
        this.callback = callback;

        return this;
    }

    protected void assignClickListeners(View view) {
        // A view missing from the layout is skipped, so the layout may leave out any of these
        // buttons.
        int[] buttonIds = new int[]{
                R.id.none,
                R.id.photo_library,
                R.id.camera,
        };

        for (int bId : buttonIds) {
            View v = view.findViewById(bId);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }

        // The tapped child's view id is what gets decoded as a drawable resource; the position
        // argument is not used here.
        this.itemClickListener = new ItemClickListener(this.getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                int resId = view.getId();
                processDrawableSelection(resId);
            }
        });

        optionsGrid.addOnItemTouchListener(itemClickListener);
    }

    protected void finish() {
        getFragmentManager().popBackStack();
    }

    protected void launchCamera() {
        // define the file-name to save photo taken by Camera activity
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the file from getTempFile, which needs bowler, and
        // processCameraResult later reads that same path back.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    protected void launchLibrary() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        // Launch picker to choose photo for selected bowler
        startActivityForResult(intent, LIBRARY_REQUEST_CODE);
    }

    /**
     * Prefers the image loader's disk-cache file for the bowler's image URL, so a new upload
     * overwrites that cached copy; if nothing is cached, it falls back to RTProfile.png in
     * external storage. The camera output, the read-back and the upload each repeat this lookup.
     */
    protected File getTempFile() {
        String profileImageUrl = Api.getImageUrl(bowler.getUserId());
        File file = DiskCacheUtils.findInCache(profileImageUrl, ImageLoader
                .getInstance().getDiskCache());

        if (file == null) {
            File path = Environment.getExternalStorageDirectory();
            file = new File(path, "RTProfile.png");
        }

        return file;
    }

    protected Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    protected void processIntentResult(Intent result) {
        Bitmap icon = null;

        // The spinner is shown before decoding. It stays up if decoding fails, because only the
        // toast follows in that case.
        if (result.getData() != null) {
            showProgress();

            Uri imageUri = result.getData();
            Log.d(TAG, "Picture URI: " + imageUri);
            // Prefer a real file path. If the resolver gives none, decode through the content
            // resolver instead.
            if (this.getFilePath(imageUri) != null) {
                Log.d(TAG, "Picture Path: " + this.getFilePath(imageUri));
                // Found picture file on the device as the URI
                // Decode file
                icon = BitmapFactory.decodeFile(this.getFilePath(imageUri));
            } else {
                try {
                    // Read bitmap from the URI
                    icon = MediaStore.Images.Media.getBitmap(
                            this.getActivity().getContentResolver(), imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A failed decode, or an IOException from the resolver, leaves icon null, so only the
            // toast is shown and nothing is uploaded.
            if (icon != null) {
                // Upload the selected image
                this.uploadBitmap(icon, 0);
            } else {
                Toast.makeText(getActivity(), "ERROR: Unable to read image, please try again or use a " +
                        "different source.", Toast.LENGTH_LONG).show();
            }

        } else {
            Log.e(TAG, "Error - Empty result data");
        }
    }

    protected void processCameraResult() {
        File profileImage = getTempFile();
        String imagePath = profileImage.getAbsolutePath();

        Log.d(TAG, "Processing file path: " + imagePath);

        // The EXIF rotation applies only on this path. If the file cannot be decoded, decodeFile
        // gives null and uploadBitmap fails inside its try, so nothing is sent.
        this.uploadBitmap(BitmapFactory.decodeFile(imagePath), this.getImageOrientation(imagePath));

    }

    protected void processDrawableSelection(int resId) {
        // Decodes the resource at full size and uploads it with no rotation.
        Bitmap icon = BitmapFactory.decodeResource(this.getActivity().getResources(), resId);

        this.uploadBitmap(icon, 0);
    }

    /**
     * Fits the image inside 200x200 while keeping its aspect ratio, rotates it, writes it as PNG
     * over the temp file and uploads that file.
     */
    protected void uploadBitmap(Bitmap upload, Integer rotation) {
        FileOutputStream out = null;
        try {
            // Create a resized image using a matrix with a size that
            // matches the dimension of the view and rotates it based
            // on the camera orientation using fit center
            Matrix matrix = new Matrix();
            matrix.setRectToRect(
                    new RectF(0, 0, upload.getWidth(), upload.getHeight()),
                    new RectF(0, 0, 200, 200),
                    Matrix.ScaleToFit.CENTER
            );
            // Rotation follows the scaling. For example, a 1000x500 photo scales by 0.2 to
            // 200x100, and at 90 degrees the output is 100x200.
            matrix.postRotate(rotation);

            // Filtering is on for smoother scaling. The output size comes from the transformed
            // bounds, so the centering offset from CENTER does not add padding.
            upload = Bitmap.createBitmap(upload, 0, 0, upload.getWidth(), upload.getHeight(), matrix, true);

            // Writes the PNG file to disk
            out = new FileOutputStream(getTempFile());
            // PNG is lossless, so the quality value 80 does not change the output.
            upload.compress(Bitmap.CompressFormat.PNG, 80, out);

            // Uploads the same path that was just written.
            this.updatePhoto("image/png", getTempFile());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null-checked because the progress helpers may run before onCreateView has assigned the view.
     */
    protected void showProgress() {
        if (progressFrame != null) {
            progressFrame.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (progressFrame != null) {
            progressFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the EXIF orientation tag to degrees for uploadBitmap: ROTATE_90, ROTATE_180 and
     * ROTATE_270 give 90, 180 and 270. A normal tag, a missing tag (defaulting to 1), any other
     * value and an unreadable file all give 0.
     */
    protected Integer getImageOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            // Convert the Exif orientation into the proper rotation value

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns a full-size copy rotated by angle, or null if the copy cannot be allocated.
     */
    protected Bitmap rotateImage(Bitmap source, float angle) {
        Bitmap bitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The upload starts only for a non-null file. The spinner it shows stays until a failure, the
     * next onResume or the screen closing.
     */
    protected void updatePhoto(String mimeType, File selectedImage) {
        // Wait to handle the response as we will need to dismiss
        // the fragment
        com.privotra.app.util.Callback<Api.GenericResponse> responseCallback =
                new com.privotra.app.util.Callback<Api.GenericResponse>() {
            // Success leaves the screen, so the spinner is not hidden here. The old picture is
            // dropped from the image loader and the host told, so the profile loads the new one.
            @Override
            public void success(Api.GenericResponse apiResponse, Response response) {
                // Only the memory-cache entry is dropped here; when getTempFile resolved to the
                // disk-cache file, that file already holds the new image.
                MemoryCacheUtils.removeFromCache(Api.getImageUrl(bowler.getUserId()), ImageLoader.getInstance().getMemoryCache());
                if (callback != null) {
                    callback.onProfilePhotoUpdated();
                }
                // A screen the user already left is not popped again.
                if (isAdded()) {
                    finish();
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMsg) {
                // hideProgress only checks the field, so it runs even when detached; the toast
                // needs an attached activity.
                hideProgress();
                if (isAdded()) {
                    Toast.makeText(getActivity(), "ERROR: " + errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        };

        if (selectedImage != null) {
            this.showProgress();
            TypedFile image = new TypedFile(mimeType, selectedImage);

            // Creates a new service object for each upload; the result arrives through
            // responseCallback, which reads bowler again on success.
            BowlerServices bowlerServices = new BowlerServices();
            bowlerServices.updateProfilePhoto(this.bowler.getUserId(), image, responseCallback);
        } else {
            Log.e(TAG, "Empty picture provided.");
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the resolver returns no cursor, no
     * row or no such column.
     */
    protected String getFilePath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};

        Cursor cursor = this.getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String filePath = null;
            if (column_index >= 0 && cursor.moveToFirst()) {
                filePath = cursor.getString(column_index);
            }
            // The cursor is closed before returning in every case where one was obtained,
            // including when no row or column was found.
            cursor.close();

            return filePath;
        }

        return null;
    }

    /**
     * Callback for when a profile photo is updated
     */
    public interface Callback {
        /**
         * Triggered after a successful update
         */
        void onProfilePhotoUpdated();
    }

    /**
     * Item click listener to determine which item in the
     * recycler view was clicked
     */
    public static class ItemClickListener implements RecyclerView.OnItemTouchListener {
        /**
         * The listener receives clicks, and the detector decides which touch sequences count as a
         * tap.
         */
        private OnItemClickListener mListener;

        GestureDetector mGestureDetector;

        public static interface OnItemClickListener {
            public void onItemClick(View view, int position);
        }

        public ItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            // onSingleTapUp returns true only on the up event of a single tap, so drags and
            // scrolls are never reported as clicks.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            // After a tap on a child, returning true claims the event so the grid does not also
            // handle it; touches outside any child pass through.
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
    }
}
