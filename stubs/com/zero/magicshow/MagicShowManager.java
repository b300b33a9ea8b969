package com.zero.magicshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.appcompat.app.AlertDialog;

import com.zero.magicshow.common.entity.MagicShowResultEntity;
import com.zero.magicshow.common.iface.ImageEditCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for MagicShow's (zerochl, not served by any registry) image editor: a plain editor that
 * offers two edits, turns the picture a quarter turn or makes it black and white, saves the result as
 * a new JPEG next to the picture (the app's photo folder) and then calls the callback.
 */
public class MagicShowManager {
    private static final MagicShowManager INSTANCE = new MagicShowManager();

    public static MagicShowManager getInstance() {
        return INSTANCE;
    }

    public void openEdit(Context context, final String imagePath, final ImageEditCallBack callBack) {
        new AlertDialog.Builder(context)
                .setItems(new String[]{"Rotate 90°", "Black and white"}, (dialog, which) -> {
                    if (save(edit(decode(imagePath), which), imagePath)) {
                        callBack.onCompentFinished(new MagicShowResultEntity());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static Bitmap decode(String imagePath) {
        try (FileInputStream in = new FileInputStream(imagePath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap edit(Bitmap source, int which) {
        if (source == null) {
            return null;
        }
        if (which == 0) {
            Matrix turn = new Matrix();
            turn.postRotate(90);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), turn, true);
        }
        Bitmap grey = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(grey).drawBitmap(source, 0, 0, paint);
        return grey;
    }

    /** Writes name_edit_time.jpg in the picture's folder; false when the picture can't be read or written. */
    private static boolean save(Bitmap bitmap, String imagePath) {
        if (bitmap == null) {
            return false;
        }
        File source = new File(imagePath);
        String name = source.getName().replaceFirst("\\.[^.]*$", "");
        File out = new File(source.getParentFile(), name + "_edit_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
