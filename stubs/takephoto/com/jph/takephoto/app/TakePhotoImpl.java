/*
 * Stand-in for the TakePhoto library (com.jph.takephoto), which no reachable registry serves:
 * only the members ChooseThemeActivity calls, written from that caller.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Gallery pick (ACTION_PICK) or camera capture (ACTION_IMAGE_CAPTURE into a file beside the
 * output), then the system crop into outPutUri; with compression enabled the crop is written
 * again as a JPEG and that file is the compress path.
 */
public class TakePhotoImpl implements TakePhoto {
    public static final int PICK_FROM_GALLERY = 1001;
    public static final int PICK_FROM_CAPTURE = 1002;
    public static final int CROP = 1003;
    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outPutUri;
    private Uri captureUri;
    private CropOptions cropOptions;
    private CompressConfig compressConfig;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        captureUri = Uri.fromFile(new File(outPutUri.getPath() + ".capture.jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        activity.startActivityForResult(intent, PICK_FROM_CAPTURE);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // The showCompressDialog argument is ignored in this stub, while in TakePhoto it decides
        // whether a progress dialog shows during compression.
        compressConfig = config;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outPutUri = savedInstanceState.getParcelable("outPutUri");
            captureUri = savedInstanceState.getParcelable("captureUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("outPutUri", outPutUri);
        outState.putParcelable("captureUri", captureUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_FROM_GALLERY && requestCode != PICK_FROM_CAPTURE && requestCode != CROP)
            return;
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        if (requestCode == CROP) {
            takeResult(outPutUri.getPath());
            return;
        }
        Uri source = requestCode == PICK_FROM_GALLERY ? (data == null ? null : data.getData()) : captureUri;
        if (source == null) {
            listener.takeFail(TResult.of(null), "no picture");
            return;
        }
        Intent crop = new Intent("com.android.camera.action.CROP");
        crop.setDataAndType(source, "image/*");
        crop.putExtra("crop", "true");
        crop.putExtra("aspectX", cropOptions.getAspectX());
        crop.putExtra("aspectY", cropOptions.getAspectY());
        crop.putExtra("return-data", false);
        crop.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        activity.startActivityForResult(crop, CROP);
    }

    private void takeResult(String path) {
        TImage image = new TImage(path);
        if (compressConfig != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                listener.takeFail(TResult.of(image), "not a picture");
                return;
            }
            String compressPath = path.replaceAll("\\.[^./]*$", "") + "_compress.jpg";
            try {
                FileOutputStream out = new FileOutputStream(compressPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressConfig.getQuality(), out);
                out.close();
            } catch (Exception e) {
                listener.takeFail(TResult.of(image), e.toString());
                return;
            }
            image.setCompressPath(compressPath);
            if (!compressConfig.isEnableReserveRaw())
                new File(path).delete();
        }
        listener.takeSuccess(TResult.of(image));
    }
}
