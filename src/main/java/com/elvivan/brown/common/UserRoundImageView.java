/*
 * A composite avatar view that inflates a layout holding a frame, a round user photo and a small
 * status badge, then sizes and places them itself. Styled attributes decide whether the badge is
 * used, which drawable family it takes and a signed X/Y offset. onMeasure turns that offset into
 * margins and a grown bounding box, and onLayout reads those margins, so a measure pass must come
 * before layout. setUser picks the badge drawable for the user and group and starts the photo
 * load.
 */
package com.elvivan.brown.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.SquareImageLoader;
import com.linecorp.inhouse.linewru.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserRoundImageView extends ViewGroup {

  private ImageView fUserStatusImageView;
  private RoundImageView fRoundImageView;
  private ViewGroup fFrame;

  private AtomicBoolean fIncludeUserStatus;

  private int fImageLeftRightMargin;
  private int fImageTopMargin;
  private int fStatusRightMargin;
  private int fStatusTopMargin;

  /**
   * Signed offsets from the styled attributes: a positive X insets the photo on both sides, a zero
   * or negative X pulls the badge in from the right edge, a positive Y drops the badge down, and a
   * zero or negative Y pushes the photo down.
   */
  private int fStatusOffsetX;
  private int fStatusOffsetY;
  private boolean fRoundedStatusImage;

  public UserRoundImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  protected void init(final AttributeSet attrs) {
    inflate(getContext(), R.layout.round_user, this);

    fFrame = ((ViewGroup) findViewById(R.id.user_image_layer));
    fRoundImageView = ((RoundImageView) findViewById(R.id.round_user_photo));
    fIncludeUserStatus = new AtomicBoolean(true);
    fUserStatusImageView = (ImageView) findViewById(R.id.round_user_status);

    // Without attrs the fields keep their starting values: badge shown, non-rounded drawables,
    // zero offsets. Attributes are read by index, so these calls depend on the order of entries in
    // R.styleable.UserRoundImageView.
    if(attrs != null) {
      TypedArray ta = getContext()
        .obtainStyledAttributes(attrs, R.styleable.UserRoundImageView);

      fIncludeUserStatus.set(ta.getBoolean(1, true));
      fRoundedStatusImage = ta.getBoolean(0, true);
      fStatusOffsetX = ta.getDimensionPixelOffset(2, 0);
      fStatusOffsetY = ta.getDimensionPixelOffset(3, 0);
      ta.recycle();
    }

    // A disabled badge is hidden once here, and setUserStatus never touches it afterwards.
    if (!fIncludeUserStatus.get()) {
      fUserStatusImageView.setVisibility(INVISIBLE);
    }
  }

  public void setUser(final User user, final Group currentGroup) {
    setUser(user, currentGroup, null);
  }

  public void setUser(final User user,
                      final Group currentGroup,
                      final SquareImageLoader.OnImageLoadedListener listener) {
    setUserStatus(user, currentGroup);
    fRoundImageView.setUrl(user.getImageUrl(), listener);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int w = r - l;
    final int h = b - t;

    fFrame.layout(0, 0, w, h);

    // The photo is a square whose side comes from the width alone. With offsets X 4 and Y -6 on a
    // 68x66 view, it spans (4,6) to (64,66).
    final int imageSize = w - fImageLeftRightMargin - fImageLeftRightMargin;
    fRoundImageView.layout(fImageLeftRightMargin, fImageTopMargin,
      fImageLeftRightMargin + imageSize, fImageTopMargin + imageSize);

    // Pins the badge to the top-right corner at the size measured in onMeasure, moved in by
    // fStatusRightMargin and down by fStatusTopMargin.
    fUserStatusImageView.layout(w - fUserStatusImageView.getMeasuredWidth() - fStatusRightMargin,
      fStatusTopMargin, w - fStatusRightMargin,
      fStatusTopMargin + fUserStatusImageView.getMeasuredHeight());
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec,
                           final int heightMeasureSpec) {
    // The badge is measured first because its measured size feeds the bounds below and the
    // placement in onLayout. It is measured by its own wrap_content, at most this view's size.
    measureChild(fUserStatusImageView, widthMeasureSpec, heightMeasureSpec);

    final int width = getDefaultSize(Helper.dp(60.0F), widthMeasureSpec);
    final int height = getDefaultSize(Helper.dp(60.0F), heightMeasureSpec);

    fImageLeftRightMargin = 0;
    fImageTopMargin = 0;
    fStatusRightMargin = 0;
    fStatusTopMargin = 0;

    if (fStatusOffsetX > 0) {
      fImageLeftRightMargin = fStatusOffsetX;
    } else {
      fStatusRightMargin = -fStatusOffsetX;
    }

    if (fStatusOffsetY > 0) {
      fStatusTopMargin = fStatusOffsetY;
    } else {
      fImageTopMargin = -fStatusOffsetY;
    }

    // Starts from the default 60dp box and grows it to cover the shifted photo and badge. With
    // 60x60 and offsets X 4 and Y -6, the unions with (-4,-6) and (64,60) give a box from -4 to 64
    // and from -6 to 60, so the view measures 68x66.
    final Rect rect = new Rect(0, 0, width, height);
    rect.union(-fImageLeftRightMargin, -fImageTopMargin);
    rect.union(fImageLeftRightMargin + width, height);

    rect.union(0, fStatusTopMargin + fUserStatusImageView.getMeasuredHeight());
    rect.union(width - fStatusRightMargin - fUserStatusImageView.getMeasuredWidth(), height);

    setMeasuredDimension(rect.width(), rect.height());

    // The frame is forced to exactly the grown size, matching the bounds onLayout gives it.
    final int widthSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
    final int heightSpec = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);
    fFrame.measure(widthSpec, heightSpec);
  }

  private void setUserStatus(final User user, final Group currentGroup) {
    if (fIncludeUserStatus.get()) {
      int imageId;
      if (fRoundedStatusImage) {
        imageId = Helper.getRoundedStatusDrawable(user, currentGroup);
      } else {
        imageId = Helper.getStatusDrawable(user, currentGroup);
      }

      // A zero id means no drawable was found for this user and group. The badge is then hidden,
      // so the previous user's badge is not left showing.
      if (imageId == 0) {
        fUserStatusImageView.setVisibility(INVISIBLE);
      } else {
        fUserStatusImageView.setVisibility(VISIBLE);
        fUserStatusImageView.setImageResource(imageId);
      }
    }
  }
}
