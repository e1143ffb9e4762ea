/*
 * Shows the settings screen for the current location-sharing group: its name, its timer state, its
 * photo, plus rows to rename, set the timer or leave. updateGroup reads the current group from the
 * Model and fills the views. It runs on each resume and on every model change while the screen is
 * registered as a listener between onResume and onPause. Changing the photo asks for storage
 * permission when needed, lets the user pick an image, uploads it as JPEG and then saves the
 * returned URL on the group. Leaving the group, after confirmation, clears the current group and
 * closes the screen.
 */
package com.elvivan.brown.setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.ConfirmListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.ModelChangeListener;
import com.elvivan.brown.util.SquareImageLoader;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;

/**
 * 位置情報共有の設定画面.
 *
 * @note : グループ情報の変更/退出が行えます。
 */
public class ShareSettingActivity extends BaseActivity implements ModelChangeListener {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static public int REQUEST_STORAGE_PERMISSION_BY_CAMERA = 123;

    private Model MODEL = Model.getInstance();

    /** 情報編集オプションの2つ */
    private View fEditName;
    private View fEditTimebomb;

    /** グループ情報の更新 */
    private TextView fGroupName;
    private RoundImageView fGroupImageView;
    private TextView fTimeBombText;
    /**
     * Image chosen in this session. It is set when an image loads and cleared on a load error, and
     * updateGroup uses it to choose the placeholder.
     */
    private Bitmap fSelectedBitmap;

    /** グループの写真を撮影する操作 */
    private View fCamera;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_share_activity);

        setView();

        addEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Helper.gaScreen(R.string.ga_scr_shset);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the temporary image file when the screen is destroyed.
        Helper.BROWN.deleteTempImageFile();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with removeListener in onPause, so model changes refresh the views only while the
        // screen is in front.
        Helper.MODEL.addListener(this);

        updateGroup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Helper.MODEL.removeListener(this);
    }

    @Override
    public void onModelChanged(Model model) {
        // Called for any model change, including the one MODEL.updateGroup triggers after a new
        // image URL is saved.
        updateGroup();
    }

    /**
     * View設定
     */
    private void setView() {
        fEditName = findViewById(R.id.edit_name);
        fGroupName = (TextView) findViewById(R.id.group_name);

        fEditTimebomb = findViewById(R.id.edit_timebomb);

        fCamera = findViewById(R.id.camera_button);

        fGroupImageView = (RoundImageView) findViewById(R.id.group_photo);

        fTimeBombText = (TextView) findViewById(R.id.onoff_text);
    }

    /**
     * Model からグループを取得して表示情報を変更.
     */
    private void updateGroup() {
        Group group = MODEL.getCurrentGroup();
        // With no current group there is nothing to show, and the views keep whatever they held
        // before.
        if (group == null) {
            return;
        }

        fGroupName.setText(Helper.getGroupName(group));

        //タイマーの表示
        long remainTime = group.getRemainTime();

        // 期限 -1 は無期限
        if (Helper.isInfiniteTime(group) || remainTime == 0) {
            fTimeBombText.setText("off");
        } else {
            fTimeBombText.setText("on");
        }

        //イメージを変更
        List<User> users = Helper.MODEL.getGroupUsers(group.getGroupId());

        // With no image picked yet, a group of exactly one user gets the noimg01 placeholder and
        // any other size gets noimg02. Once an image has been picked, resource 0 is passed as the
        // loading image.
        if (fSelectedBitmap == null) {
            if (users.size() == 1)
                fGroupImageView.setLoadingImageResource(R.drawable.wru_map_img_noimg01);
            else fGroupImageView.setLoadingImageResource(R.drawable.wru_map_img_noimg02);
        } else fGroupImageView.setLoadingImageResource(0);

        // Called after the placeholder is set, with the same group and users.
        Helper.setDefaultGroupImage(fGroupImageView, group, users);
    }

    /**
     * クリックリスナーの登録.
     */
    @Override
    protected void addEvent() {
        super.addEvent();
        final Context activity = this;
        fEditName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.gaClick(R.string.ga_cat_shareSetting,
                        R.string.ga_lbl_shareName);
                // 位置情報の共有設定のリンクを処理
                Intent intent = new Intent();
                intent.setClass(activity, ShareSettingNameActivity.class);
                startActivity(intent);

            }
        });
        fEditTimebomb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.gaClick(R.string.ga_cat_shareSetting,
                        R.string.ga_lbl_timer);
                Intent intent = new Intent();
                intent.setClass(activity, ShareSettingTimebombActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.leave_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.gaClick(R.string.ga_cat_shareSetting,
                        R.string.ga_lbl_leave);
                // The group is read at click time and captured, so the leave request targets the
                // group shown when the user tapped.
                final Group group = MODEL.getCurrentGroup();
                Helper.confirm(ShareSettingActivity.this,
                        getString(R.string.msg_rm_leave),
                        getString(R.string.rm_menu_leave),
                        new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Helper.gaClick(
                                        R.string.ga_cat_shareSetting,
                                        R.string.ga_lbl_leaveConfirm);
                                // Runs only after the user confirms. Cancelling only logs the
                                // cancel label.
                                Task.leaveGroup(group.getGroupId(),
                                        new AsyncListener<Boolean>() {
                                            @Override
                                            public void onResult(
                                                    Boolean isDeleted) {
                                                // The current group id is set to -1 before sync and
                                                // finish, so no group is selected once this screen
                                                // closes.
                                                MODEL.setCurrentGroupId(-1L);
                                                Helper.BROWN.sync();
                                                finish();
                                            }

                                            @Override
                                            public void onError(
                                                    Exception e) {
                                                Helper.toast(e);
                                            }
                                        });
                            }

                            @Override
                            public void onCancel() {
                                Helper.gaClick(
                                        R.string.ga_cat_shareSetting,
                                        R.string.ga_lbl_leaveCancel);
                            }
                        });
            }
        });

        fCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraClick();
            }
        });
    }

    /**
     *  グループ画像を選択する
     */
    @SuppressLint("NewApi")
    private void onCameraClick() {
        Helper.gaClick(R.string.ga_cat_shareSetting, R.string.ga_lbl_camera);
        Runnable runnable = null;
        // The runnable is built only when the group already has an image URL. When run, it saves a
        // null URL through saveImageUrl. It is handed to Helper.selectImage, which gets null
        // otherwise.
        if (MODEL.getCurrentGroup().getImageUrl() != null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    saveImageUrl(null);
                }
            };
        }
        //need check permission for [M]
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                ) {
            // From API level M, if either storage permission is denied, both are requested. Image
            // selection then continues in onRequestPermissionsResult instead of here.
            String[] perms =
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(perms, REQUEST_STORAGE_PERMISSION_BY_CAMERA);
        } else {
            Helper.selectImage(this, runnable);
        }
    }

    //Permission check for storage access process
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Runnable runnable = null;
        if (MODEL.getCurrentGroup().getImageUrl() != null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    saveImageUrl(null);
                }
            };
        }
        // Selection goes ahead only for this request code and when both permissions, in the order
        // requested, were granted. Otherwise nothing happens.
        if (REQUEST_STORAGE_PERMISSION_BY_CAMERA == requestCode && grantResults.length >= 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            Helper.selectImage(this, runnable);
        }
    }

    /**
     * カメラ処理が終わる時の処理.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Helper.handleCameraResult receives every activity result and reports the loaded image
        // through this listener.
        Helper.handleCameraResult(requestCode, resultCode, imageReturnedIntent, new SquareImageLoader.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(final URI uri, final Bitmap bm) {
                // The bitmap is shown at once, before the upload finishes. A failed upload only
                // shows a toast and leaves it displayed.
                fSelectedBitmap = bm;
                fGroupImageView.setImageBitmap(bm);
                uploadImage(bm);
            }

            @Override
            public void onError(URI uri, Throwable reason) {
                // On a load error the picked image is dropped, so the next updateGroup uses the
                // placeholders again.
                fSelectedBitmap = null;
                fGroupImageView.setImageBitmap(null);
            }
        });
    }

    private void uploadImage(Bitmap bm) {
        if (bm != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes the bitmap as JPEG at quality 80 into an in-memory byte array, which is then
            // sent to Task.uploadGroupProfileImage.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] b = baos.toByteArray();
            Task.uploadGroupProfileImage(MODEL.getCurrentUser(), MODEL.getCurrentGroup(), b, new AsyncListener<String>() {
                @Override
                public void onResult(String imageUrl) {
                    Log.d("BROWN", "uploaded image url :: " + imageUrl);
                    // A null URL from the upload is only logged and is not saved on the group.
                    if (imageUrl != null) {
                        saveImageUrl(imageUrl);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Helper.toast(e);
                }
            });
        }
    }

    private void saveImageUrl(String imageUrl) {
        // The new URL is set on a new Group built from the current one. The model only changes
        // through MODEL.updateGroup, with the group the server returns, so a failed update leaves
        // it as it was.
        Group group = new Group(MODEL.getCurrentGroup());
        group.setImageUrl(imageUrl);
        Task.updateGroup(group, new AsyncListener<Group>() {
            @Override
            public void onResult(Group group) {
                MODEL.updateGroup(group);
            }

            @Override
            public void onError(Exception e) {
                Helper.toast(e);
            }
        });
    }
}
