package com.elvivan.brown.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.SquareImageLoader;
import com.linecorp.inhouse.linewru.R;

import java.net.URI;

/**
 * imageview 에 webimage 를 set 할때,
 * 둥글게 원형으로 잘린 유저 섬네일을 만들고 동시에 해당 타일의 유저 이미지 로딩이 끝난 다음에, 다시 타일의 유저 이미지를 갱신해야 한다.
 * 이때 타일이 바뀌었을 수 도 있다.
 * 이때 유저 섬네일 이미지를 위해 사각형으로 잘린 이미지를 둥글게 잘라서 imageview 에 set 해준다.
 */
public class RoundImageView extends ImageView {

    /**
     * Rounded copy of fDrawable, cached so the bitmap is not rebuilt on every draw.
     */
    private Bitmap fBuffer;
    private Drawable fDrawable;
    private int fLoadingImageResource = 0;
    private String fUrl;
    public RoundImageView(Context context) {
        super(context);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        fLoadingImageResource = R.drawable.wru_profile_img_basic;
        setImageResource(fLoadingImageResource);
    }

    public void setLoadingImageResource(int loadingImage) {
        fLoadingImageResource = loadingImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = this.getDrawable();
        if (drawable != null) {

            // The view is cropped to a centred square. For 300x200, startX = 50 and both sides
            // become 200. A taller view moves the offset to startY instead.
            int w = this.getWidth(), h = this.getHeight();
            int startX = 0, startY = 0;
            if (w > h) {
                startX = (w - h) / 2;
                w = h;
            } else {
                startY = (h - w) / 2;
                h = w;
            }

            // Before layout the side is 0, and Bitmap.createBitmap rejects a zero size, so nothing
            // is drawn.
            if (w == 0 || h == 0) {
                return; // nothing to draw
            }

            // get rounded, cropped bitmap and cache the result
            if (fBuffer == null || fDrawable != drawable || fBuffer.getWidth() != w) {
                // The cache is keyed on the drawable instance and the side, so each setImageBitmap,
                // setImageResource or resize builds a new rounded copy.
                fDrawable = drawable;
                fBuffer = getRoundedCroppedBitmap(drawable, w);
            }
            // Null comes back when a BitmapDrawable holds no bitmap; the plain ImageView drawing
            // is used then.
            if (fBuffer != null) {
                canvas.drawBitmap(fBuffer, startX, startY, null);
            } else {
                super.onDraw(canvas);
            }

        } else {
            // With no drawable the cached bitmap is released, so the next drawable always gets a
            // fresh copy.
            fDrawable = null;
            if (fBuffer != null) {
                fBuffer.recycle();
            }
            fBuffer = null;
            super.onDraw(canvas);
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of size x size with the drawable clipped to the inscribed
     * circle. Returns null when a BitmapDrawable has no bitmap.
     */
    public static Bitmap getRoundedCroppedBitmap(Drawable drawable, int size) {

        Bitmap bitmap;
        Rect src;

        if (drawable instanceof BitmapDrawable) {

            bitmap = ((BitmapDrawable) drawable).getBitmap();

            if (bitmap == null) {
                return null;
            }

            // The whole source bitmap is the source rect, so a non-square bitmap is stretched to
            // the square rather than cropped.
            src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            // Create empty bitmap of the right size
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Create canvas to draw on
            Canvas canvas = new Canvas(bitmap);
            // Set src rectangle
            src = new Rect(0, 0, size, size);
            // Sets the bounds of the current Drawable (src rect)
            drawable.setBounds(src);
            // draws the source drawable to the canvas
            drawable.draw(canvas);
        }

        // Create dest rectangle of width,height to be returned;
        RectF dst = new RectF(0, 0, size, size);

        // The empty Bitmap that is to be returned (the rounded result)
        Bitmap output = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Default paint to use when drawing bitmaps on canvas
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The source is scaled from src to dst, so filtering smooths the resize.
        paint.setFilterBitmap(true);

        // colour with which to fill canvas before drawing source Bitmap onto it
        canvas.drawARGB(0, 0, 0, 0);

        // draw a circle on canvas with colour 0xbab399
        paint.setColor(0xffbab399);
        // This circle only marks the area to keep. Its colour never shows, because SRC_IN below
        // replaces it with bitmap pixels.
        canvas.drawCircle(size / 2f, (size / 2f) + 0.5f, size / 2f, paint);

        // draw the bitmap onto the circle drawn above using the paint set above to blend the two together
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps source pixels only where the circle was painted, so the corners stay
        // transparent.
        canvas.drawBitmap(bitmap, src, dst, paint);

        // return the result
        return output;
    }

    public void setUrl(String url) {
        this.setUrl(url, null, null);
    }

    public void setUrl(String url, SquareImageLoader.SquareBitmapDecoder bitmapDecoder) {
        this.setUrl(url, null, bitmapDecoder);
    }

    public void setUrl(String url, SquareImageLoader.OnImageLoadedListener postListener) {
        this.setUrl(url, postListener, null);
    }

    /**
     * @param url          이미지를 로드해 올 url
     * @param postListener ImageLoadedListener
     *                     bitmap 이 만들어진 이후에
     *                     setUrl 함수를 부를시 등록된 ImageLoadedListener 의 onImageLoaded 를 부르게 된다.
     * @param bitmapDecoder
     */
    public void setUrl(String url, final SquareImageLoader.OnImageLoadedListener postListener, SquareImageLoader.SquareBitmapDecoder bitmapDecoder) {
        // Clearing fUrl makes any pending load report as cancelled, so a late result cannot
        // replace the loading image.
        if (url == null) {
            this.fUrl = null;
            if (fLoadingImageResource != 0) {
                setImageResource(fLoadingImageResource);
            }
        } else if (!url.equals(this.fUrl)) {
            // The same url is ignored while set. fUrl is updated before the load starts because
            // isCanceled compares against it.
            this.fUrl = url;
            if (fLoadingImageResource != 0) {
                setImageResource(fLoadingImageResource);
            }
            SquareImageLoader.OnImageLoadedListener listener = new SquareImageLoader.OnImageLoadedListener() {
                @Override
                public boolean isCanceled(URI uri) {
                    // A result for a url the view no longer holds, such as a reused tile, is
                    // dropped.
                    return !uri.toString().equals(RoundImageView.this.fUrl);
                }

                @Override
                public void onImageLoaded(URI uriResult, Bitmap bitmap) {
                    if (!this.isCanceled(uriResult)) {
                        RoundImageView.this.setImageBitmap(bitmap);
                        // The caller's listener receives a null bitmap; the loaded bitmap only
                        // goes to this view.
                        if (postListener != null) {
                            // 이미지 그리기가 끝난 후에 지정한 ImageLoadedListener 가 있다면 이를 실행한다.
                            postListener.onImageLoaded(uriResult, null);
                        }
                    }
                }

                @Override
                public void onError(URI uri, Throwable t) {
                    // fUrl is cleared so that setting the same url again starts a new load. An
                    // error for a url the view no longer holds is dropped like a late result.
                    if (!this.isCanceled(uri)) {
                        RoundImageView.this.setImageResource(fLoadingImageResource);
                        fUrl = null;
                        if (postListener != null) {
                            postListener.onError(uri, t);
                        }
                    }
                }
            };
            // 만약 이미지가 로드 된 후에 이미지를 set 하는 것이 아니라
            // 이미지 로드 후에 특정 작업을 하고 싶은 경우가 있다면 여기에 OnImageLoadedListener 를 만들어주면 된다.
            Helper.loadImage(URI.create(url), listener, bitmapDecoder);
        }
    }
}
