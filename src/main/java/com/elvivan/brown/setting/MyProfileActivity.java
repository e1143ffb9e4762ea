/*
 * Runs the profile editor, which lets the user rename themselves and choose a profile image from a
 * gallery. Gallery slot 0 holds the current or newly captured image, and the later slots hold the
 * default images in shuffled order. Tapping Done rejects a blank name, then updateUser picks a
 * path from the selected slot. It either uploads a bitmap with uploadImageAndUpdate and then
 * saves, or passes an existing URL straight to requestUpdateUser. requestUpdateUser sends an
 * edited user object, then syncs and finishes on success. Shared state is fUser from Model,
 * fCapturedImage from the camera result, and the fUserImageUrl snapshot taken in onResume.
 */
package com.elvivan.brown.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.model.AccountProvider;
import com.elvivan.brown.model.Name;
import com.elvivan.brown.model.User;
import com.elvivan.brown.setting.view.CustomGallery;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.EditTextOutSideClick;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.SquareImageLoader;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyProfileActivity extends BaseActivity {

	private View fAngle;
	private CustomGallery fGallery;
	private GalleryAdapter fGalleryAdapter;
	private EditText fUserName;
	private User fUser;
	private HeaderView fHeaderView;
	private View fCamera;
	/**
	 * Default image keys excluding the user's current image; gallery position p above 0 shows
	 * entry p - 1.
	 */
	private List<String> fDefaultLineImageList;
	private View fClearButton;
	/**
	 * Set by the camera result; while non-null, slot 0 shows this bitmap and saving with slot 0
	 * uploads it.
	 */
	protected Bitmap fCapturedImage;
	/**
	 * Image URL recorded in onResume, which updateUser compares against fUser's URL to decide
	 * whether the image can be reused as is.
	 */
	private String fUserImageUrl;
	private ImageView fLoginProvider;

	private Model MODEL = Model.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprofile_activity);
		fUser = MODEL.getCurrentUser();

		setView();
		addEvent();
		new EditTextOutSideClick(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.gaScreen(R.string.ga_scr_set_myProfile);
	}

	private void setView() {

		// A null or blank image URL on fUser is replaced by the first random profile image, so
		// slot 0 always has something to show.
		if (fUser.getImageUrl() == null || fUser.getImageUrl().trim().length() == 0) {
			fUser.setImageUrl(Helper.RANDOM_PROFILE_IMAGES.get(0));
		}

		// Copies the keys so removing the current URL leaves Helper's map alone. For example, keys
		// a, b and c with current image b give a list of a and c in random order and a gallery
		// count of 3.
		Set<String> keySet = new HashSet<String>(Helper.DEFAULT_PROFILE_IMAGES.keySet());
		keySet.remove(fUser.getImageUrl());

		fDefaultLineImageList = new ArrayList<String>(keySet);
		Collections.shuffle(fDefaultLineImageList);

		fHeaderView = (HeaderView) findViewById(R.id.header);
		fCamera = findViewById(R.id.myprofile_camera);
		fGallery = (CustomGallery) findViewById(R.id.myprofile_gallery);
		fGalleryAdapter = new GalleryAdapter();
		fGallery.setAdapter(fGalleryAdapter);
		fAngle = findViewById(R.id.profile_image_angle);
		// Raises the angle and camera views so they draw above the gallery.
		fAngle.bringToFront();
		fCamera.bringToFront();

		fUserName = (EditText) findViewById(R.id.myprofile_name);
		fUserName.setText(fUser.getName().toString());

		fClearButton = findViewById(R.id.delete_myprofile_name);
		fLoginProvider = (ImageView) findViewById(R.id.login_info_provider);

		// Only Line and Facebook set a provider image; any other provider keeps the layout's
		// default.
		AccountProvider accountProvider = MODEL.getCurrentUser().getAccountProvider();
		if (accountProvider.equals(AccountProvider.Line)) {
			fLoginProvider.setImageResource(R.drawable.wru_setting_text_line);
		}
		if (accountProvider.equals(AccountProvider.Facebook)) {
			fLoginProvider.setImageResource(R.drawable.wru_setting_text_facebook);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The snapshot is retaken on every resume, including the return from the image picker.
		fUserImageUrl = fUser.getImageUrl();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the temporary image file left by image capture once the screen is gone.
		Helper.BROWN.deleteTempImageFile();
	}

	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	protected void addEvent() {
		super.addEvent();

		fClearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fUserName.setText("");
			}
		});

		fGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Helper.gaSelect(R.string.ga_cat_settingMyProfile, R.string.ga_lbl_profileImage);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		fUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}

			}
		});

		fHeaderView.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A name that is blank after trimming shows an alert and saves nothing.
				if (fUserName.getText().toString().trim().length() == 0) {
					Helper.alert(MyProfileActivity.this, getString(R.string.com_input_msg));
					return;
				} else {
					Helper.gaClick(R.string.ga_cat_settingMyProfile, R.string.ga_lbl_done);
					updateUser();
				}
			}
		});

		fCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_settingMyProfile, R.string.ga_lbl_camera);
				// The chosen image comes back through onActivityResult.
				Helper.selectImage(MyProfileActivity.this, null);
			}
		});

		fUserName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().equals("")) {
					fClearButton.setVisibility(View.GONE);
				} else {
					fClearButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the image loads, the gallery jumps to slot 0, the bitmap is stored, and the adapter
		// refresh redraws slot 0 with it. The error callback does nothing.
		Helper.handleCameraResult(requestCode, resultCode, data, new SquareImageLoader.OnImageLoadedListener() {

			@Override
			public void onError(URI uri, Throwable t) {
			}

			@Override
			public void onImageLoaded(URI uri, Bitmap bitmap) {
				fGallery.setSelection(0);
				fCapturedImage = bitmap;
				fGalleryAdapter.notifyDataSetChanged();
			}
		});
	}

	private String getNewName() {
		return fUserName.getText().toString().trim();
	}

	private void updateUser() {
		// Repeats the blank-name check that the Done handler already made before calling here.
		if (getNewName() == null || getNewName().isEmpty()) {
			return;
		}

		int position = fGallery.getSelectedItemPosition();

		// For slot 0 without a capture, an image URL unchanged since resume is sent as is. A
		// changed URL that is a bundled resource key is also sent as is. Any other URL is loaded
		// and uploaded as a new image. A null URL does nothing.
		if (position == 0) {
			if (fCapturedImage != null) {
				uploadImageAndUpdate(fCapturedImage);
			} else {
				if (fUserImageUrl != null && fUserImageUrl.equals(fUser.getImageUrl())) {
					requestUpdateUser(fUser.getImageUrl());
				} else {
					if (fUser.getImageUrl() != null) {
						if (Helper.RESOURCE_PROFILE_IMAGES.containsKey(fUser.getImageUrl())) {
							requestUpdateUser(fUser.getImageUrl());
						} else {
							Helper.loadImage(URI.create(fUser.getImageUrl()), new SquareImageLoader.OnImageLoadedListener() {

								@Override
								public void onImageLoaded(URI uri, Bitmap bitmap) {
									uploadImageAndUpdate(bitmap);
								}

								@Override
								public void onError(URI uri, Throwable t) {
									Helper.toast(t);
								}
							});
						}
					}

				}
			}
		} else {
			// For example, gallery position 2 sends fDefaultLineImageList.get(1).
			requestUpdateUser(fDefaultLineImageList.get(position - 1));
		}
	}

	protected void uploadImageAndUpdate(Bitmap bitmap) {

		// The progress layer stays up through compression and upload. It is hidden here on
		// failure; on success requestUpdateUser takes over and hides it after the update.
		showProgressLayer();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Compresses the bitmap to JPEG at quality 80 before upload.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		byte[] byteArray = stream.toByteArray();

		Task.uploadUserProfileImage(fUser, byteArray, new AsyncListener<String>() {

			@Override
			public void onResult(String url) {
				// A null upload URL counts as a failure and shows the network message.
				if (url != null) {
					requestUpdateUser(url);
				} else {
					hideProgressLayer();
					Helper.toast(getString(R.string.com_msg_netok));
				}
			}

			@Override
			public void onError(Exception exception) {
				hideProgressLayer();
				Helper.toast(exception);
			}
		});
	}

	private void requestUpdateUser(String imageUrl) {
		showProgressLayer();
		// Edits a new User built from fUser, marking it registered and giving it the chosen image
		// and trimmed name.
		User modifiedUser = new User(fUser);
		modifiedUser.setRegistered(true);
		modifiedUser.setImageUrl(imageUrl);
		modifiedUser.setName(new Name(getNewName()));
		Task.updateUser(modifiedUser, new AsyncListener<User>() {
			@Override
			public void onResult(User result) {
				hideProgressLayer();
				// On success the app syncs and the screen closes, so the caller sees the saved
				// profile.
				Helper.BROWN.sync();
				finish();
			}

			@Override
			public void onError(Exception exception) {
				hideProgressLayer();
				Helper.toast(exception);
			}
		});

	}

	/**
	 * Feeds the profile gallery with one cell per default image plus a leading slot for the
	 * current or captured image.
	 */
	public class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int retCount = 1;
			// Before setView fills the list, the count is 1, which covers slot 0 only.
			if (fDefaultLineImageList != null) {
				retCount = fDefaultLineImageList.size() + 1;
			}
			return retCount;
		}

		@Override
		public Object getItem(int position) {
			// No item objects are exposed; callers work from the selected position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so every branch below must set the image so no stale
			// image remains.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.myprofile_cell, parent, false);
			}
			RoundImageView userImage = (RoundImageView) convertView.findViewById(R.id.myprofile_user_image);
			if (position == 0) {
				if (fCapturedImage != null) {
					// The captured bitmap is set directly, and the URL is cleared first.
					userImage.setUrl(null);
					userImage.setImageBitmap(fCapturedImage);
				} else {
					userImage.setUrl(fUser.getImageUrl());
				}
			} else {
				userImage.setUrl(fDefaultLineImageList.get(position - 1));
			}
			return convertView;
		}
	}

}
