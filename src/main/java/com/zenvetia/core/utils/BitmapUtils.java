/*
 * Loads an image file as a bitmap whose longer side is capped at 1080 pixels when both sides
 * exceed that, then re-encodes it as JPEG until it is near 100 KB. decodeSampled measures the file
 * with a bounds-only decode. It then decodes the file either scaled, through decodeScaledFile and
 * calculateInSampleSize, or at full size, and hands the result to compressToTargetSize. One
 * Options object carries the measured size between these steps.
 */
package com.zenvetia.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 根据指定的图像路径来获取缩略图
 * 使用较小的内存空间，第一次获取的bitmap实际上为null，只是为了读取宽度和高度，
 * 第二次读取的bitmap是根据比例压缩过的图像，第三次读取的bitmap是所要的缩略图。
 */
public class BitmapUtils {

    private static int maxSize = 1080;

    /**
     * 图片质量压缩
     * @param bmp        用于压缩的bitmap
     * @param sizeMaxK   最大 kb
     */
    private static Bitmap compressToTargetSize(Bitmap bmp, final int sizeMaxK) {
        if (bmp == null) {
            return null;
        }
        boolean hasCompress = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos); // 质量压缩方法，把压缩后的数据存放到baos中

        // Sizes are compared in whole KB by integer division, so up to 1023 extra bytes still
        // pass. The quality check runs before the decrement, so the lowest quality tried is 20:
        // 100, 90, ..., 30, 20.
        while (baos.toByteArray().length / 1024 > sizeMaxK && options >= 30) {   //循环判断如果压缩后图片是否大于sizeMax,大于继续压缩
            hasCompress = true;
            options -= 10;//每次都减少10
            baos.reset();//重置baos即让下一次的写入覆盖之前的内容
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
            System.out.println("质量压缩到原来的" + options + "%时大小为：" + baos.toByteArray().length + "byte");
        }

        // Only a re-encoded image is decoded again; the input bitmap is then recycled, so it must
        // not be used once a compressed result comes back.
        if ( hasCompress ) {
            Bitmap resultBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
            recycleQuietly(bmp);
            return resultBmp;
        } else {
            return bmp;
        }
    }

    /**
     * 按照指定的高度和宽度来获取bitmap
     */
    private static Bitmap decodeScaledFile(final String pathName, BitmapFactory.Options options, final int width, final int height) {
        // Must run while options still holds outWidth and outHeight from the bounds pass; clearing
        // inJustDecodeBounds afterwards makes the next decode return pixels.
        options.inSampleSize = calculateInSampleSize(width, height, options);
        options.inJustDecodeBounds = false;
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

        if (result == null) return null;
        // The sampled decode is never smaller than the target, so this scales it down to exactly
        // width by height.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(result, width, height, true);
        return scaledBitmap;
    }

    /**
     * 加载bitmap
     */
    public static Bitmap loadBitmap(File file) {
        if (file == null) return null;
        String absolutePath = file.getAbsolutePath();
        return decodeSampled(absolutePath);
    }

    /**
     * 根据指定路径读取bitmap
     */
    private static Bitmap decodeSampled(final String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(pathName, options);

        final int width = options.outWidth;
        final int height = options.outHeight;

        Bitmap result;
        // Both sides must exceed the cap. For 4000x3000 the wider side becomes 1080 and the height
        // 3000*1080/4000 = 810, while a 2000x900 image is decoded at full size.
        if (width > maxSize && height > maxSize) { // bmp太大
            int newHeight;
            int newWidth;
            if ( width > height ) { // 横图
                newWidth = maxSize;
                newHeight = height * newWidth / width;
            } else {  // 竖图 or 正方形
                newHeight = maxSize;
                newWidth = width * newHeight / height;
            }


           result =  decodeScaledFile(pathName, options, newWidth, newHeight);
        }  else {   // bmp 不够大
            result =  BitmapFactory.decodeFile(pathName);
        }
        // A file that fails to decode reaches here as null and is returned as null.
        Bitmap resultBmp = compressToTargetSize(result, 100);
        return resultBmp;
    }

    /**
     * 确定一个合理的大小取压缩图片
     * 首先按照比例如果不是大图，不进行处理
     */
    private static int calculateInSampleSize(final int reqWidth, final int reqHeight, final BitmapFactory.Options options) {
        // 读取图片长宽
        final int height = options.outHeight;
        final int width = options.outWidth;
        // 初始化压缩比例为1
        int inSampleSize = 1;

        // 如果图像的高度或宽度比要求的大，则计算他们的压缩比率
        if (height > reqHeight || width > reqWidth) {
            // The ratios are rounded down, so the decoded image is never smaller than the target. For
            // 4000x3000 to 1080x810, both ratios are 3.7 and give 3, which decodes 1333x1000.
            final int halfHeight = height / reqHeight;
            final int halfWidth = width / reqWidth;

            inSampleSize = Math.min(halfWidth, halfHeight);
        }
        return inSampleSize;
    }


    /**
     * 不引起异常的正常空处理bitmap
     * @param bitmap
     */
    private static void recycleQuietly(Bitmap bitmap) {
        if ( bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

}
