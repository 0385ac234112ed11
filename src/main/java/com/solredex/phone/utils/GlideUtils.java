/*
 * Builds Glide request options that skip the memory cache, show a given error drawable on failure
 * and reshape each loaded bitmap. One variant masks the image to the outline of an app drawable,
 * and the other crops it to a circle. Both transformations take Glide's shared bitmap pool and
 * wrap their result in a pooled BitmapResource so Glide can recycle it.
 */
package com.solredex.phone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.solredex.phone.R;

import java.security.MessageDigest;

public class GlideUtils {
    /**
     * Each call creates a new AppTransformation, so the mask drawable is loaded from resources
     * again for every request built here.
     */
    public static RequestOptions getAppRequestOption(Context context, int errorId) {
        return new RequestOptions()
                .skipMemoryCache(true)
                .error(errorId)
                .transform(new AppTransformation(context));
    }

    public static RequestOptions getPstnRequestOption(Context context, int errorId) {
        return new RequestOptions()
                .skipMemoryCache(true)
                .error(errorId)
                .transform(new PstnTransformation(context));
    }

    static class AppTransformation implements Transformation<Bitmap> {

        private BitmapPool mBitmapPool;
        private Drawable drawable;

        public AppTransformation(Context context) {
            // Takes the pool from the app-wide Glide instance, then loads the mask drawable once
            // and reuses it for every transform call.
            this(Glide.get(context).getBitmapPool());
            drawable = context.getResources().getDrawable(R.drawable.ic_shape_solredex_user);
        }

        private AppTransformation(BitmapPool pool) {
            this.mBitmapPool = pool;
        }

        //用 drawable 的形状作为遮罩裁剪图片
        @Override
        public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
            // The output keeps the source's pixel format, and a null config falls back to
            // ARGB_8888 so the pool and createBitmap get a concrete format.
            Bitmap.Config config;
            if (resource.get().getConfig() != null) {
                config = resource.get().getConfig();
            } else {
                config = Bitmap.Config.ARGB_8888;
            }
            // A pooled bitmap is reused when one is available, and otherwise a new one is
            // allocated at exactly outWidth by outHeight.
            Bitmap bitmap = mBitmapPool.get(outWidth, outHeight, config);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(outWidth, outHeight, config);
            }
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            drawable.setBounds(0, 0, outWidth, outHeight);
            drawable.draw(canvas);
            // With SRC_IN, source pixels are kept only where the mask was painted, scaled by the
            // mask's alpha, so the photo takes the drawable's outline.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The source is scaled and centre-cropped to the output size, as the PSTN circle crop
            // does, so it fills the whole mask.
            canvas.drawBitmap(TransformationUtils.centerCrop(mBitmapPool, resource.get(), outWidth, outHeight), 0, 0, paint);
            return BitmapResource.obtain(bitmap, mBitmapPool);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {

        }
    }

    static class PstnTransformation implements Transformation<Bitmap> {

        private BitmapPool mBitmapPool;

        public PstnTransformation(Context context) {
            this(Glide.get(context).getBitmapPool());
        }

        //这里不被外界调用，就设置成private
        private PstnTransformation(BitmapPool pool) {
            this.mBitmapPool = pool;
        }

        //重写这个方法，在这里把图片裁剪成圆形

        @Override

        public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {

            // Crops the source to a circle fitted to the output size, taking the result bitmap
            // from the same pool.
            return BitmapResource.obtain(TransformationUtils.circleCrop(mBitmapPool, resource.get(), outWidth, outHeight), mBitmapPool);

        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {

        }

    }
}
