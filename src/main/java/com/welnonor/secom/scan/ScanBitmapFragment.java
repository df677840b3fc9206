/*
 * Asks the camera app for a photo, shows the returned thumbnail and decodes a QR code from it with
 * ZXing. On success the text goes back to the opening screen through startForFragmentResult under
 * the request code given to newInstance, and this screen closes. On failure a tip is shown and the
 * user can take another photo. The request code travels in the arguments Bundle, so it is still
 * there when the fragment is recreated.
 */
package com.welnonor.secom.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：用相机拍下二维码，从拍得的图片中识别，识别出的文本以 extra "result" 交回打开本界面的界面
 * （其 onFragmentResult，请求码为 newInstance 的参数），然后关闭本界面
 */
public class ScanBitmapFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ScanBitmapFragment";
    public static final String REQUEST_CODE = "request_code";
    public static final String RESULT = "result";

    /**
     * Lets onActivityResult tell this screen's camera request apart from other results.
     */
    private static final int REQUEST_TAKE_PICTURE = 1;

    @Id(id = R.id.tb_scan_bitmap) private BaseToolBar mToolbar;
    @Id(id = R.id.iv_scan_bitmap) private ImageView mPictureIV;
    @Id(id = R.id.tv_scan_bitmap_tip) private TextView mTipTV;
    @Id(id = R.id.btn_scan_bitmap_take, onClick = true) private Button mTakeBtn;

    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int mRequestCode;

    public static ScanBitmapFragment newInstance(int requestCode) {
        ScanBitmapFragment fragment = new ScanBitmapFragment();
        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRequestCode = getArguments().getInt(REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_bitmap, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.scan_title));
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan_bitmap_take:
                // 相机应用拍照，返回的缩略图在 extra "data" 中
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PICTURE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures, other requests and missing data return silently, leaving the
        // previous picture and tip in place.
        if (requestCode != REQUEST_TAKE_PICTURE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The capture intent gives no output location, so only the small thumbnail Bitmap in
        // "data" is available, and decoding works on that.
        Bitmap bitmap = data.getParcelableExtra("data");
        if (bitmap == null) {
            return;
        }
        mPictureIV.setImageBitmap(bitmap);
        String text = decode(bitmap);
        if (text == null) {
            mTipTV.setText(getString(R.string.scan_failed));
            return;
        }
        mLog.d("scan result: " + text);
        Intent intent = new Intent();
        intent.putExtra(RESULT, text);
        // The result is delivered before goBack, so the caller has it by the time this screen
        // closes.
        startForFragmentResult(mRequestCode, Activity.RESULT_OK, intent);
        goBack();
    }

    /**
     * 识别图片中的二维码，没有时返回 null
     */
    private static String decode(Bitmap bitmap) {
        // Copies the ARGB pixels row by row (stride = width) into one array; for example, a
        // 160×120 thumbnail gives 19,200 ints. RGBLuminanceSource turns these into luminance for
        // HybridBinarizer.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the reader search more thoroughly, and CHARACTER_SET suggests UTF-8 for
        // the decoded text.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new QRCodeReader().decode(binaryBitmap, hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
