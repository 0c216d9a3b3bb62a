package com.zenlavan.chiyun.nest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.util.AccountPhotoUtils;
import com.zenlavan.chiyun.util.DeviceBitmapCache;
import com.zenlavan.chiyun.util.LogUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Sets the icon of the account (type 0, keyed by "account_name") or of a device (type 1 from the
 * device screen, type 2 right after adding it; keyed by "device_id"). The picked image is cropped
 * to its centre square, scaled to ICON_SIZE and saved as the key's file of AccountPhotoUtils,
 * which is also what DeviceBitmapCache reads for devices. The result is RESULT_OK once an icon is
 * saved. Type 2 then goes on to the device list, and also when the user leaves without picking.
 */
public class AccountIconActivity extends BaseActivity {
    private static final int REQUEST_PICK_IMAGE = 0xb1;
    private static final int ICON_SIZE = 360;

    private int mSetType = 0;// 0 account、1 device 2 add-device
    private String mKey;
    private ImageView mIconIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_icon);

        mSetType = getIntent().getIntExtra("set_icon_type", 0);
        mKey = getIntent().getStringExtra(mSetType == 0 ? "account_name" : "device_id");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mSetType == 0 ? R.string.account_icon_title : R.string.device_icon_title);

        mIconIv = findViewById(R.id.iv_icon_preview);
        try {
            mIconIv.setImageBitmap(AccountPhotoUtils.getBitmapFromUri(this,
                    AccountPhotoUtils.generateTempCroppedImageUri(this, mKey)));
        } catch (FileNotFoundException e) {
            // no icon yet: the preview stays empty
        }

        findViewById(R.id.tv_choose_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Bitmap picked;
        try {
            picked = AccountPhotoUtils.getBitmapFromUri(this, data.getData());
        } catch (FileNotFoundException e) {
            LogUtil.e("read picked image " + data.getData() + ": " + e);
            picked = null;
        }
        if (picked == null) {
            ((AppApplication) getApplication()).showToast(getString(R.string.account_icon_read_failed));
            return;
        }
        if (!saveIcon(cropSquare(picked))) {
            ((AppApplication) getApplication()).showToast(getString(R.string.unknow_error));
            return;
        }
        if (mSetType != 0) {
            DeviceBitmapCache.getInstance(this).remove(mKey);
        }
        setResult(RESULT_OK);
        leave();
    }

    private static Bitmap cropSquare(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        return Bitmap.createScaledBitmap(square, ICON_SIZE, ICON_SIZE, true);
    }

    private boolean saveIcon(Bitmap icon) {
        Uri uri = AccountPhotoUtils.generateTempCroppedImageUri(this, mKey);
        try {
            OutputStream out = new FileOutputStream(uri.getPath());
            try {
                return icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtil.e("save icon " + uri + ": " + e);
            return false;
        }
    }

    /**
     * Closes the screen; after adding a device (type 2) the device list comes next.
     */
    private void leave() {
        if (mSetType == 2) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            leave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        leave();
    }
}
