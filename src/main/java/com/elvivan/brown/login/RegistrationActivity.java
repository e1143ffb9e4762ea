/*
 * Collects a display name, a profile image and agreement to the terms and privacy policy before
 * marking the current user as registered. The gallery's first slot shows the user's own image or a
 * photo taken with the camera; the remaining slots show the default images in shuffled order,
 * without the current one. The register button is enabled only when both checkboxes are selected
 * and the trimmed name is non-empty. Pressing it opens InstructionActivity, and only result code 1
 * from there starts updateUser(). That method picks the image source and uploads a bitmap when
 * needed; requestUpdateUser() then sends the changed user, sets the local registered flag and
 * opens MainActivity. Pressing back clears the current user from the shared model.
 */
package com.elvivan.brown.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.invite.InstructionActivity;
import com.elvivan.brown.main.MainActivity;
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

public class RegistrationActivity extends BaseActivity {
	/**
	 * Read only in onCreate; the other methods reach the model through Helper.MODEL.
	 */
	private Model MODEL = Model.getInstance();
    protected Object fSelectedProfile;
    /**
     * Set from a camera or picker result. While it is non-null it replaces the stored image in
     * gallery slot 0 and is the image uploaded on registration.
     */
    protected Bitmap fCapturedImage;
    private GalleryAdapter fGalleryAdapter;
	private CustomGallery fGallery;
	private EditText fUserName;
	private View fClearButton;
	private Button fRegistration;
	private View fCamera;
	private View fAngle;
	private User fUser;
    private ImageButton fTermCheckBox;
    private ImageButton fPrivacyCheckBox;
    protected static final int REQUEST_INSTRUCTION = 2330;
    /**
     * Index i of this list is shown at gallery position i + 1, because position 0 is reserved for
     * the user's own image.
     */
    private List<String> fDefaultLineImageList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_activity);
		fUser = MODEL.getCurrentUser();
		setView();
		addEvent();

        new EditTextOutSideClick(this);
	}

	private void setView() {
		// A null or blank URL becomes the bundled default image, so slot 0 and updateUser() always
		// have a URL to work with.
		if (fUser.getImageUrl() == null || fUser.getImageUrl().trim().length() == 0) {
			fUser.setImageUrl("res:/profile_images/default.png");
		}
        // The key set is copied so that removing the current image does not change Helper's map. A
        // user whose URL is already a default image then sees it only in slot 0.
        Set<String> keySet = new HashSet<String>(Helper.DEFAULT_PROFILE_IMAGES.keySet());
        keySet.remove(fUser.getImageUrl());
        fDefaultLineImageList = new ArrayList<String>(keySet);
        Collections.shuffle(fDefaultLineImageList);

		fCamera = findViewById(R.id.myprofile_camera);
		fGallery = (CustomGallery) findViewById(R.id.myprofile_gallery);
		fGalleryAdapter = new GalleryAdapter();
		fGallery.setAdapter(fGalleryAdapter);
		fAngle = findViewById(R.id.profile_image_angle);
		fAngle.bringToFront();
		fCamera.bringToFront();
		fUserName = (EditText) findViewById(R.id.myprofile_name);
		fClearButton = findViewById(R.id.delete_myprofile_name);
		fRegistration = (Button) findViewById(R.id.myprofile_btn_registration);
		fTermCheckBox = (ImageButton) findViewById(R.id.myprofile_term_checkbox);
        fPrivacyCheckBox = (ImageButton) findViewById(R.id.myprofile_privacy_checkbox);


        Name name = fUser.getName();
        // Missing name parts become "" so that the trim checks below cannot hit null.
        String fn = name.getFamilyName() == null ? "" : name.getFamilyName();
        String mn = name.getMiddleName() == null ? "" : name.getMiddleName();
        String gn = name.getGivenName() == null ? "" : name.getGivenName();
        String userName;
        // All three parts present uses the three-part format. A family and a given name with a
        // blank middle, such as "Kim", "" and "Ana", use the two-part format. Anything else falls
        // back to name.toString().
        if (fn.trim().length() > 0 && mn.trim().length() > 0 && gn.trim().length() > 0) {
            userName = getString(R.string.fb_nm_mid, fn, mn, gn);
        } else if (fn.trim().length() > 0 && gn.trim().length() > 0) {
            userName = getString(R.string.fb_nm, fn, gn);
        } else {
            userName = name.toString();
        }

        fUserName.setText(userName);
        // Called directly because the text watchers are only attached later, in addEvent(), so the
        // setText above does not trigger them.
        updateRegistrationBtnEnable();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.gaScreen(R.string.ga_scr_registration);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The temporary image file is removed when the screen is destroyed, whether or not
		// registration finished.
		Helper.BROWN.deleteTempImageFile();
	}

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

	@Override
	protected void addEvent() {
		super.addEvent();
		// The first watcher re-checks the button on every edit; a second watcher below toggles the
		// clear button.
		fUserName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRegistrationBtnEnable();
			}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		fClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fUserName.setText("");
			}
		});
		fGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only analytics; the chosen image is read later from getSelectedItemPosition() in
				// updateUser().
				Helper.gaSelect(R.string.ga_cat_registration, R.string.ga_lbl_profileImage);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
        fUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                {
                    hideKeyboard(v);
                }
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
		fRegistration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_registration, R.string.ga_lbl_next);

				Intent i = new Intent(RegistrationActivity.this, InstructionActivity.class);
				// Registration does not happen here; it waits for InstructionActivity to return
				// result code 1 under REQUEST_INSTRUCTION.
				startActivityForResult(i, REQUEST_INSTRUCTION);
			}
		});
		fCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_registration, R.string.ga_lbl_camera);
				// The chosen image comes back through the else branch of onActivityResult.
				Helper.selectImage(RegistrationActivity.this, null);
			}
		});
        fTermCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_registration, R.string.ga_lbl_termsCheck);
                // The button's selected state serves as the checkbox value, which
                // updateRegistrationBtnEnable() reads.
                v.setSelected(!v.isSelected());
                updateRegistrationBtnEnable();
            }
        });
        fPrivacyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_registration, R.string.ga_lbl_privacyCheck);
                v.setSelected(!v.isSelected());
                updateRegistrationBtnEnable();
            }
        });

        findViewById(R.id.myprofile_term_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.gaClick(R.string.ga_cat_registration, R.string.ga_lbl_termsOpen);
                startWebView(Helper.getProperty("lan_term_url"), getString(R.string.agree_tos), R.string.ga_scr_registrationTerms);
            }
        });
        findViewById(R.id.myprofile_privacy_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.gaClick(R.string.ga_cat_registration, R.string.ga_lbl_privacyOpen);
                startWebView(Helper.getProperty("lan_privacy_url"), getString(R.string.agree_pp), R.string.ga_scr_registrationPrivacy);
            }
        });
	}

    private void updateRegistrationBtnEnable() {
        // getNewName() trims, so a name of only spaces keeps the button disabled. The text style
        // is switched along with the enabled state.
        if(fTermCheckBox.isSelected() && fPrivacyCheckBox.isSelected() && !getNewName().equals("")) {
            fRegistration.setEnabled(true);
            fRegistration.setTextAppearance(this, R.style.text_profile_btn);
        } else {
            fRegistration.setEnabled(false);
            fRegistration.setTextAppearance(this, R.style.text_profile_btn_disable);
        }
    }

	public class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra slot for position 0. The count is 1 while the list is still null; with
			// seven default images left after removing the current one, the count is 8.
			int retCount = 1;
			if (fDefaultLineImageList != null) {
				retCount = fDefaultLineImageList.size() + 1;
			}
			return retCount;
		}

		@Override
		public Object getItem(int position) {
			// Items are resolved by position in getView and updateUser, so no item object is
			// needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused and only its image is updated.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.myprofile_cell, parent, false);
			}
			RoundImageView userImage = (RoundImageView) convertView.findViewById(R.id.myprofile_user_image);
			if (position == 0) {
				// A captured photo takes priority over the stored URL for slot 0.
				if (fCapturedImage != null) {
					userImage.setUrl(null);
					userImage.setImageBitmap(fCapturedImage);
				} else {
					userImage.setUrl(fUser.getImageUrl());
				}
			} else {
                // Shifted by one because slot 0 is not in the list; position 3 shows list index 2.
                userImage.setUrl(fDefaultLineImageList.get(position-1));
			}

			return convertView;
		}

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than 1 from the instruction screen leaves the user unregistered; all
        // other request codes are passed to the camera result handler.
        if (requestCode == REQUEST_INSTRUCTION) {
            if (resultCode == 1) {
                updateUser();
            }
        } else {
            Helper.handleCameraResult(requestCode, resultCode, data, new SquareImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(URI uri, Bitmap loadedBitmap) {
                    // The view jumps to slot 0 and refreshes, so the new photo is both shown and
                    // selected for updateUser().
                    fGallery.setSelection(0);
                    fCapturedImage = loadedBitmap;
                    fGalleryAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(URI uri, Throwable error) {
                    Helper.toast(error);
                }
            });
        }

    }

    private String getNewName() {
        return fUserName.getText().toString().trim();
    }

	/**
	 * Position 0 with a captured photo uploads that photo. A bundled resource image, or any stored
	 * URL for an already registered user, is sent as it is. An unregistered user's external image
	 * URL is first downloaded and then re-uploaded. Any other position sends the chosen default
	 * image's URL.
	 */
	protected void updateUser() {
        int position = fGallery.getSelectedItemPosition();
        if (position == 0) {
            if (fCapturedImage != null) {
                uploadImageAndUpdate(fCapturedImage);
            } else {
                if (Helper.RESOURCE_PROFILE_IMAGES.containsKey(fUser.getImageUrl())) {
                    requestUpdateUser(fUser.getImageUrl());
                } else {
                    if (fUser.isRegistered()) {
                        requestUpdateUser(fUser.getImageUrl());
                    } else {
                        Helper.loadImage(URI.create(fUser.getImageUrl()), new SquareImageLoader.OnImageLoadedListener() {
                            @Override
                            public void onImageLoaded(URI uri, Bitmap loadedBitmap) {
                                uploadImageAndUpdate(loadedBitmap);
                            }

                            @Override
                            public void onError(URI uri, Throwable error) {
                                Helper.toast(error);
                            }
                        });
                    }
                }
            }
        } else {
            String selectedImageUrl = fDefaultLineImageList.get(position - 1);

            requestUpdateUser(selectedImageUrl);
        }
	}

	protected void uploadImageAndUpdate(Bitmap adjustedImage) {
		showProgressLayer();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Compressed to JPEG at quality 80 before upload.
		adjustedImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		byte[] bytes = stream.toByteArray();
		Task.uploadUserProfileImage(fUser, bytes, new AsyncListener<String>() {
			@Override
			public void onResult(String url) {
				hideProgressLayer();
				// A null URL from the upload ends the flow without a message.
				if (url != null) {
					requestUpdateUser(url);
				}
			}

			@Override
			public void onError(Exception error) {
				hideProgressLayer();
				Helper.toast(error);
			}
		});
	}

	private void requestUpdateUser(String imageUrl) {
        // The name is read again when sending; an empty name or a null image URL skips the update
        // without any feedback.
        if (getNewName() != null && imageUrl != null && !getNewName().isEmpty()) {
            Log.d("BROWN", "user profile image:" + imageUrl);
            // The changes are set on a new User built from fUser rather than on fUser itself, and
            // the model is updated only with the user the server returns.
            User modifiedUser = new User(fUser);
            modifiedUser.setRegistered(true);
            modifiedUser.setImageUrl(imageUrl);
            modifiedUser.setName(new Name(getNewName()));

            showProgressLayer();
            Task.updateUser(modifiedUser, new AsyncListener<User>() {
                @Override
                public void onResult(User user) {
                    hideProgressLayer();
                    Helper.MODEL.updateUser(user);
                    // This is the local flag that LoginActivity also requires before it routes a
                    // registered user straight to MainActivity.
                    Helper.BROWN.setPreference("user.is.registered", true);
                    moveToMain();
                }

                @Override
                public void onError(Exception error) {
                    hideProgressLayer();
                    Helper.toast(error);
                }
            });
        }

	}

	private void moveToMain() {
		Intent i = getIntent();
		i.setClass(this, MainActivity.class);
		// Clearing the task means that back from MainActivity cannot return to registration or
		// login.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing the current user makes a later LoginActivity.load() find no user and show the
		// login buttons instead of refreshing a token.
		onBack();
	}

	@Override
	protected void onBack() {
		Helper.MODEL.setCurrentUser(null);
	}
}
