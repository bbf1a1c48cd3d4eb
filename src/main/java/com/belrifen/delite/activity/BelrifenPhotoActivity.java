/*
 * Shows nine bundled images as tappable thumbnails. Tapping one copies that raw resource into a
 * randomly named .jpg in the app's private files directory. It then posts the file path to
 * Config.colorHandler with what=CMD_UPDATE_BACKGROUND and closes the activity. startPhotoZoom
 * separately launches a square crop of a given image, sized to Config.clrlay, that writes to b.jpg
 * on external storage and is started with request code 3.
 */
package com.belrifen.delite.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BelrifenPhotoActivity extends Activity implements View.OnClickListener {

    /**
     * Must equal the number of belrifen_photo_N views and of the raw images p01 onward.
     */
    private int MAX_IMG = 9;
    private ImageView photo[] = new ImageView[MAX_IMG];

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView; calling it once content has been
        // set makes the framework throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belrifen_photo);
        initViews();
    }

    private void initViews() {
        photo[0] = (ImageView) findViewById(R.id.belrifen_photo_1);
        photo[1] = (ImageView) findViewById(R.id.belrifen_photo_2);
        photo[2] = (ImageView) findViewById(R.id.belrifen_photo_3);
        photo[3] = (ImageView) findViewById(R.id.belrifen_photo_4);
        photo[4] = (ImageView) findViewById(R.id.belrifen_photo_5);
        photo[5] = (ImageView) findViewById(R.id.belrifen_photo_6);
        photo[6] = (ImageView) findViewById(R.id.belrifen_photo_7);
        photo[7] = (ImageView) findViewById(R.id.belrifen_photo_8);
        photo[8] = (ImageView) findViewById(R.id.belrifen_photo_9);
        for (int i = 0; i < MAX_IMG; i++) {
            // Image i is read from resource id p01 + i, so the nine images need consecutive ids in
            // this order. The stream is closed right after decoding, and a close failure is only
            // logged, so the drawable is still set.
            InputStream raw = getResources().openRawResource(R.drawable.p01 + i);
            Drawable d = Drawable.createFromStream(raw, "");
            try {
                raw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            photo[i].setImageDrawable(d);
            photo[i].setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Assumes belrifen_photo_1..9 have consecutive ids, so the offset matches the image index in
        // initViews.
        int i = v.getId() - R.id.belrifen_photo_1;
        InputStream in = getResources().openRawResource(R.drawable.p01 + i);
        // The name is a random integer below 1,000,000. For example, Math.random() = 0.4237 gives
        // 423700, so the file is <filesDir>/423700.jpg. A repeated number overwrites the earlier
        // copy.
        String path = String.format("%s/%d.jpg", getApplicationContext().getFilesDir().getAbsolutePath(), (int) (Math.random() * 1000000));
        inputstreamtofile(in, new File(path));

        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.what = Config.CMD_UPDATE_BACKGROUND;
        bundle.putString("PATH", path);
        msg.setData(bundle);
        // The file is written before the path is posted with what=CMD_UPDATE_BACKGROUND, so the
        // receiver can open it.
        Config.colorHandler.sendMessage(msg);
        // finish() comes after sendMessage, so the message is already queued when the activity
        // closes.
        finish();
    }

    /**
     * Copies in 8 KiB chunks. Both streams are closed, on failure too. Exceptions are just
     * printed, so onClick still posts the path.
     */
    private void inputstreamtofile(InputStream ins, File file) {
        try (InputStream in = ins; OutputStream os = new FileOutputStream(file)) {
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            while ((bytesRead = in.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void OnBack(View v) {
        finish();
    }

    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", Config.clrlay.width);
        intent.putExtra("outputY", Config.clrlay.height);
        intent.putExtra("return-data", false);
        // The crop result goes to b.jpg at the external storage root, and any file left there from
        // an earlier crop is deleted before the request is made.
        File dir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/b.jpg");
        if (dir.exists())
            dir.delete();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(dir));
        // Request code 3 identifies this crop when its result is delivered to onActivityResult.
        startActivityForResult(intent, 3);
    }

}
