/*
 * Shows a user's profile in editable form and writes the edits back to the session when the screen
 * pauses. onCreate reads a UserSession from the arguments, and onCreateView binds the views and
 * fills them from that session's profile. saveProfile copies the field values back into the
 * profile and calls the host's ProfileListener when equalsProfile reports a difference from a copy
 * taken before the edits. Choosing a photo runs a chain of permission requests into a camera or
 * gallery intent, then a crop intent. onActivityResult receives the image, and showPhoto keeps a
 * square copy for the next save.
 */
package hu.meldalio.futotars.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.BaseActivity;
import hu.meldalio.futotars.activities.SignInActivity;
import hu.meldalio.futotars.adapter.ArraySpinnerAdapter;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.dialog.UserNameDialog;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.BitmapRenderer;
import hu.meldalio.futotars.util.ImagePicker;
import hu.meldalio.futotarsbackend.model.User;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserProfileFragment extends Fragment {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
    private UserSession userEntity;
    private TextView usernameView;
    private CircleImageView profileImage;
    /**
     * Square, mutable copy made by showPhoto. saveProfile writes it into the profile on every
     * save, so it stays null until a photo is picked while this fragment is alive.
     */
    private Bitmap profileBitmap = null;
    /**
     * Image returned by the camera or gallery, used as a fallback when the crop activity returns
     * no bitmap. A successful crop replaces it.
     */
    private Bitmap cameraBitmap = null;
    private Spinner weeklyActivitySpinner;
    private Spinner genderSpinner;
    private EditText birthDateInput, weightInput, heightInput, girthInput;
    private SwitchCompat sportsBackgroundSwitch;
    /**
     * Host activity, cast in onAttach. Both saveProfile and the logout card call it.
     */
    private ProfileListener listener;
    /**
     * Set only through setUserName. saveProfile copies it into the profile only when it is
     * non-empty.
     */
    private String userName;
    private boolean loggingOut;
    private View logoutCard;
    private int userStatus;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;
        // 100: camera, 200: gallery, 300: crop
        if (requestCode == 100 || requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                Pair pair = null;
                if (requestCode == 100) {
                    pair = ImagePicker.captureCameraPhoto(getActivity());
                } else if (requestCode == 200) {
                    pair = ImagePicker.loadPickedImage(getActivity(), data);
                }
                if (pair.first != null) {
                    try {
                        Intent i = ImagePicker.createCropIntent(getActivity(), (Uri) pair.first, true);
                        startActivityForResult(i, 300);
                        // Safe to set after startActivityForResult, because the crop result
                        // arrives later in another onActivityResult call.
                        cameraBitmap = (Bitmap) pair.second;
                        return;
                    } catch (ImagePicker.ImageIntentException e) {
                        // Only 1020 alerts. Every code, 1010 included, then continues to the
                        // uncropped-bitmap branch below, so after a 1020 alert the photo may still
                        // be shown.
                        switch (e.getCode()) {
                            case 1010:
                                break;
                            case 1020:
                                showAlert(R.string.profile_alert_camera_error);
                                break;
                        }
                    }
                }
                if (pair.second != null) {
                    bitmap = (Bitmap) pair.second;
                    showPhoto(bitmap);
                } else {
                    showAlert(R.string.profile_alert_camera_error);
                    return;
                }
            } else {
                showAlert(R.string.profile_alert_camera_error);
                return;
            }
        }
        if (requestCode == 300) {
            // Crop result (300). A missing bitmap falls back to the pre-crop image, and a present
            // one becomes the new fallback for any later crop.
            bitmap = ImagePicker.readResultBitmap(getActivity(), data);
            if (bitmap == null) {
                bitmap = cameraBitmap;
            } else {
                cameraBitmap = bitmap;
            }
            if (bitmap != null) {
                showPhoto(bitmap);
                return;
            } else {
                showAlert(R.string.profile_alert_camera_error);
                return;
            }
        }
    }

    /**
     * The image is cropped to a square, shown in the circular view, then copied with the same
     * config as a mutable bitmap into profileBitmap.
     */
    private void showPhoto(Bitmap bitmap) {
        bitmap = BitmapRenderer.centerCropSquare(bitmap);
        profileImage.setImageBitmap(bitmap);
        profileBitmap = bitmap.copy(bitmap.getConfig(), true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Integer message = null;

        switch (requestCode) {
            case 10: {
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    message = R.string.profile_alert_camera_permission_denied;
                } else {
                    requestWriteStoragePermission();
                }
                break;
            }

            case 20: {
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    message = R.string.profile_alert_write_permission_denied;
                } else {
                    openCamera();
                }
                break;
            }

            case 30: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    message = R.string.profile_alert_read_permission_denied;
                } else {
                    openGallery();
                }
                break;
            }
        }

        if (message != null) showAlert(message);
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    private void showAlert(int message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_Futotars_AlertDialog);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.action_ok, null);
        alertDialog.show();
    }

    /**
     * First step of the camera chain. Each step skips its request when the permission is already
     * held and moves on, so with both permissions held this leads straight to openCamera.
     */
    private void requestCameraPermission() {
        if (!AppLogger.hasCameraPermission(getContext())) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
        } else {
            requestWriteStoragePermission();
        }
    }

    private void requestWriteStoragePermission() {
        if (!AppLogger.hasWriteStoragePermission(getContext())) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 20);
        } else {
            openCamera();
        }
    }

    private void requestReadStoragePermission() {
        if (!AppLogger.hasReadStoragePermission(getContext())) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 30);
        } else {
            openGallery();
        }
    }

    /**
     * The menu calls this directly. Permissions are requested only when ImagePicker throws 1000
     * (camera) or 1001 (write storage), and the chain then calls openCamera again once they are
     * granted. Codes not listed in the switch are ignored without feedback.
     */
    private void openCamera() {
        try {
            Intent i = ImagePicker.createCameraIntent(getActivity());
            startActivityForResult(i, 100);
        } catch (ImagePicker.ImageIntentException e) {
            switch (e.getCode()) {
                case 1000:
                    requestCameraPermission();
                    break;
                case 1001:
                    requestWriteStoragePermission();
                    break;
                case 1010:
                    showAlert(R.string.profile_alert_activity);
                    break;
                case 1020:
                    showAlert(R.string.profile_alert_camera_error);
                    break;
            }
        }
    }

    /**
     * Counterpart of openCamera. Code 1002 starts the read-storage request, whose grant in
     * onRequestPermissionsResult calls this method again.
     */
    private void openGallery() {
        try {
            Intent i = ImagePicker.createPickIntent(getActivity());
            startActivityForResult(i, 200);
        } catch (ImagePicker.ImageIntentException e) {
            switch (e.getCode()) {
                case 1002:
                    requestReadStoragePermission();
                    break;
                case 1010:
                    showAlert(R.string.profile_alert_activity);
                    break;
                case 1020:
                    showAlert(R.string.profile_alert_camera_error);
                    break;
            }
        }
    }

    /**
     * Item 0 of the profile_photo_sources array opens the camera and item 1 the gallery. Any
     * further item only dismisses the dialog, so the array order must match these indices. The
     * analytics event is logged when the dialog opens, whatever the user then chooses.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sources[] = getResources().getStringArray(R.array.profile_photo_sources);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.Theme_Futotars_AlertDialog);

            alertDialog.setTitle(getString(R.string.profile_photo));
            alertDialog.setItems(sources, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            openCamera();
                            break;
                        case 1:
                            openGallery();
                            break;
                        default:
                            dialog.dismiss();
                            break;
                    }
                }
            });
            alertDialog.show();
            AnalyticsTracker.getInstance().trackEvent("user", "avatar");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must hold a UserSession under "USRENTITY". Both fields are read
        // once here and reused for the fragment's lifetime.
        userEntity = (UserSession) getArguments().getSerializable("USRENTITY");
        userStatus = userEntity.getLoginProvider(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_user_profile, container, false);
        // Must run before populateFields, which writes into the views bound here.
        bindViews(v);
        populateFields();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including leaving the screen, so edits are saved without an
        // explicit save button.
        if (!loggingOut) {
            saveProfile();
        }
    }

    private void populateFields() {
        // A session without a profile gets an empty one attached here. Later reads of getProfile
        // then find an object, and saveProfile can copy it.
        if (userEntity == null) return;

        UserProfileModel profile = userEntity.getProfile();

        if (profile == null) {
            profile = new UserProfileModel();
            userEntity.setProfile(profile);
        }
        if (!TextUtils.isEmpty(profile.getName()))
            usernameView.setText(profile.getName());
        if (profile.getBirthYear() != null)
            birthDateInput.setText(Integer.toString(profile.getBirthYear()), TextView.BufferType.EDITABLE);
        if (profile.getWeight() != null)
            weightInput.setText(Integer.toString(profile.getWeight()), TextView.BufferType.EDITABLE);
        if (profile.getHeight() != null)
            heightInput.setText(Integer.toString(profile.getHeight()), TextView.BufferType.EDITABLE);
        if (profile.getGirth() != null)
            girthInput.setText(Integer.toString(profile.getGirth()), TextView.BufferType.EDITABLE);
        // Mirrors saveProfile: FEMALE maps to index 0 and any other value to 1, so the order of
        // profile_genders must match.
        if (profile.getGenderEnum() != null) {
            if (profile.getGenderEnum().equals(User.GenderEnumEnum.FEMALE))
                genderSpinner.setSelection(0);
            else genderSpinner.setSelection(1);
        }
        if (profile.getSportsBackground() != null) {
            sportsBackgroundSwitch.setChecked(profile.getSportsBackground());
        }
        // ONCE maps to 1, TWICE to 2 and MORE to 3; any other value selects 0, which saveProfile
        // maps back to NO.
        if (profile.getWeeklyActivityEnum() != null) {
            if (profile.getWeeklyActivityEnum().equals(User.WeeklyActivityEnumEnum.ONCE))
                weeklyActivitySpinner.setSelection(1);
            else if (profile.getWeeklyActivityEnum().equals(User.WeeklyActivityEnumEnum.TWICE))
                weeklyActivitySpinner.setSelection(2);
            else if (profile.getWeeklyActivityEnum().equals(User.WeeklyActivityEnumEnum.MORE))
                weeklyActivitySpinner.setSelection(3);
            else weeklyActivitySpinner.setSelection(0);
        }

        // The stored picture is only displayed here and is not copied into profileBitmap.
        profileImage.setImageBitmap((profile.getProfilePictureBitmap(getActivity())));
    }

    private void bindViews(View v) {
        // Both spinners take their labels from string arrays. The positions used in populateFields
        // and saveProfile depend on the order of those arrays.
        genderSpinner = (Spinner) v.findViewById(R.id.gender_spinner);
        ArraySpinnerAdapter genderAdapter = new ArraySpinnerAdapter<>(getContext(), getResources().getStringArray(R.array.profile_genders));
        genderSpinner.setAdapter(genderAdapter);

        weeklyActivitySpinner = (Spinner) v.findViewById(R.id.weekly_activity_freq);
        ArraySpinnerAdapter habitAdapter = new ArraySpinnerAdapter<>(getContext(), getResources().getStringArray(R.array.profile_habits_freqs));
        weeklyActivitySpinner.setAdapter(habitAdapter);

        birthDateInput = (EditText) v.findViewById(R.id.birth_date);
        heightInput = (EditText) v.findViewById(R.id.height);
        weightInput = (EditText) v.findViewById(R.id.weight);
        girthInput = (EditText) v.findViewById(R.id.girth);

        sportsBackgroundSwitch = (SwitchCompat) v.findViewById(R.id.sportsbackground);

        usernameView = (TextView) v.findViewById(R.id.username);

        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens prefilled with the name currently shown.
                UserNameDialog.newInstance(usernameView.getText().toString()).show(getActivity().getSupportFragmentManager(),"UserNameDialog");
            }
        });

        profileImage = (CircleImageView) v.findViewById(R.id.profile_image);
        profileImage.setOnClickListener(photoClickListener);

        logoutCard = v.findViewById(R.id.logout_cardview);
        // Exactly one of the logout and login cards is visible: logout when the session has an id,
        // login when it does not.
        logoutCard.setVisibility(userEntity.getSessionId(getContext()) != null ? View.VISIBLE : View.GONE);
        View loginCard = v.findViewById(R.id.login_cardview);
        loginCard.setVisibility(userEntity.getSessionId(getContext()) == null ? View.VISIBLE : View.GONE);
        logoutCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before onLogout so that the onPause that follows skips saveProfile.
                loggingOut = true;
                listener.onLogout();
            }
        });
        loginCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).openScreen(SignInActivity.class);
            }
        });
    }

    private void saveProfile() {
        // Snapshot taken before any setter runs; the comparison at the end uses it to detect
        // changes.
        UserProfileModel oldProfile = new UserProfileModel(userEntity.getProfile());
        UserProfileModel profile = userEntity.getProfile();
        // A profile created here also gets the session's user id, which populateFields does not
        // set.
        if (profile == null) {
            profile = new UserProfileModel();
            userEntity.setProfile(profile);
            profile.setId(userEntity.getUserId());
        }

        // Any position other than 0 stores MALE, so a gender is written on every save even if the
        // spinner was never touched.
        if (genderSpinner.getSelectedItemPosition() == 0) profile.setGenderEnum(User.GenderEnumEnum.FEMALE);
        else profile.setGenderEnum(User.GenderEnumEnum.MALE);

        String birthDate = birthDateInput.getText().toString();
        // Empty or non-integer text keeps the previous value. For example "abc" or "3000000000"
        // (beyond the int range) is skipped, and clearing a field does not clear the stored
        // number.
        if (!birthDate.isEmpty() && fitsInt(birthDate))
            profile.setBirthYear(Integer.parseInt(birthDate));

        String heightS = heightInput.getText().toString();
        if (!heightS.isEmpty() && fitsInt(heightS))
            profile.setHeight(Integer.parseInt(heightS));

        String weightS = weightInput.getText().toString();
        if (!weightS.isEmpty() && fitsInt(weightS))
            profile.setWeight(Integer.parseInt(weightS));

        String girthS = girthInput.getText().toString();
        if (!girthS.isEmpty() && fitsInt(girthS))
            profile.setGirth(Integer.parseInt(girthS));

        profile.setSportsBackground(sportsBackgroundSwitch.isChecked());

        // Position 0, or any position above 3, stores NO.
        if (weeklyActivitySpinner.getSelectedItemPosition() == 1) profile.setWeeklyActivityEnum(User.WeeklyActivityEnumEnum.ONCE);
        else if (weeklyActivitySpinner.getSelectedItemPosition() == 2) profile.setWeeklyActivityEnum(User.WeeklyActivityEnumEnum.TWICE);
        else if (weeklyActivitySpinner.getSelectedItemPosition() == 3) profile.setWeeklyActivityEnum(User.WeeklyActivityEnumEnum.MORE);
        else profile.setWeeklyActivityEnum(User.WeeklyActivityEnumEnum.NO);

        profile.setProfilePictureBitmap(profileBitmap);

        if (!TextUtils.isEmpty(userName)) profile.setName(userName);

        // Called with the session's own profile object after it has been changed in place. No call
        // is made when nothing differs.
        if (!oldProfile.equalsProfile(profile)) listener.onProfileSaved(profile);
    }

    /**
     * True only when Integer.parseInt succeeds: "175" passes, while "1.75", " 175" and
     * "2147483648" fail.
     */
    private static boolean fitsInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The host activity must implement ProfileListener. Otherwise attaching fails with a
     * ClassCastException that carries the context's description.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ProfileListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * Uses usernameView, so it must be called after onCreateView has bound the views. The name
     * reaches the profile at the next saveProfile.
     */
    public void setUserName(String name) {
        this.userName = name;
        usernameView.setText(name);
    }

    /**
     * Implemented by the host activity: onProfileSaved receives the changed profile, and onLogout
     * is called when the logout card is tapped.
     */
    public interface ProfileListener {
        void onProfileSaved(UserProfileModel profile);

        void onLogout();
    }
}
