/*
 * Lets a user file a trouble report for a hex key, typed by hand or filled from a scanned
 * comma-separated code that the toolbar's right icon opens once the camera permission is held.
 * Pressing confirm checks that key and content are non-empty and that the key is hexadecimal, then
 * asks for confirmation in a dialog. It then percent-encodes the key and a JSON body of content
 * and remark into the query of a report request. A progress dialog spans the request, and on
 * success every input is cleared before the server's err text or a success message is shown.
 */
package com.welnonor.secom.repair;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.service.request.Request;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.scan.ScanBitmapFragment;
import com.google.gson.Gson;
import com.loopj.android.http.Base64;
import com.lyx.frame.permission.Permission;
import com.lyx.frame.permission.PermissionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class RepairFragment extends BaseFragment {

    @Id(id = R.id.btn_repair_confirm)
    private Button mConfirmBtn;

    @Id(id = R.id.et_repair_key)
    private EditText mKeyET;

    @Id(id = R.id.et_repair_content)
    private EditText mContentET;

    @Id(id = R.id.et_repair_remark)
    private EditText mRemarkET;

    @Id(id = R.id.tv_repair_key)
    private TextView mKeyTV;

    @Id(id = R.id.tb_repair)
    private BaseToolBar mToolbar;

    /**
     * Kept in a field only so onRequestPermissionsResult can hand the system's answer back to the
     * manager built in requestCameraPermission; it stays null until the first request.
     */
    private PermissionManager permissionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_repair, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.repair_title));
        setRightResource(R.mipmap.icon_lock_scan);
        setOnRightImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermission();
            }
        });
        init();
        UsageManager.getInstance().pageUsage(102);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        setOnListener();
        // The emoji filter runs before the length cap in the chain, so rejected text never counts
        // toward the 30 and 50 character limits.
        mContentET.setFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(30)});
        mRemarkET.setFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(50)});
    }

    private void setOnListener() {
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInput();
            }
        });
    }

    private void checkCameraPermission() {
        // With the permission already held the scanner opens at once; otherwise it opens only from
        // the grant callback below.
        if (PermissionManager.checkPermission(getBase(), Manifest.permission.CAMERA)) {
            gotoScan();
        } else {
            requestCameraPermission();
        }
    }

    private void gotoScan() {
        getBase().switchFragment(ScanBitmapFragment.newInstance(3), true);
    }

    private void requestCameraPermission() {
        // Each request builds a new manager that replaces the old one, so only the latest request
        // receives forwarded results.
        permissionManager = new PermissionManager(this);
        permissionManager.addPermission(new Permission() {
            @Override
            public String getPermission() {
                return Manifest.permission.CAMERA;
            }

            @Override
            public void onApplyResult(boolean result) {
                if (result) {
                    gotoScan();
                }
            }
        }).apply(getBase());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The null check covers permission results that arrive before this fragment ever requested
        // the camera.
        if (permissionManager != null) {
            permissionManager.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // The "result" extra is split on commas: field 1 fills the key box, and field 2, when
        // present, sets the bracketed tip; with fewer than three fields the tip shows field 0
        // instead, so "A,B" puts "B" in the key box and "（A）" in the tip.
        if (resultCode == Activity.RESULT_OK) {
            String  result = data.getStringExtra("result");
            if (!TextUtils.isEmpty(result)) {
                String[] s = result.split(",");
                if (s.length > 1) {
                    mKeyET.setText(s[1]);
                }
                if (s.length > 2) {
                    // third field is Base64 text XOR-masked with 0x55
                    byte[] bytes;
                    try {
                        // Text that is not valid Base64 ends the method here, leaving the key box
                        // already filled but the tip text unchanged.
                        bytes = Base64.decode(s[2], Base64.NO_PADDING);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    for (int i = 0; i < bytes.length; ++i) {
                        bytes[i] = (byte) (bytes[i] ^ 0x55);
                    }
                    // The unmasked bytes become text through the platform default charset.
                    String key = new String(bytes);
                    mKeyTV.setText(getString(R.string.repair_key_tip) + "（" + key + "）");
                } else {
                    mKeyTV.setText(getString(R.string.repair_key_tip) + "（" + s[0] + "）");
                }
            }
        }
    }

    private InputFilter inputFilter = new InputFilter() {
        // Java regex treats each surrogate pair as one code point, so these classes cover
        // U+1F000–U+1F3FF, U+1F400–U+1F7FF and U+2600–U+27FF.
        Pattern pattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole source is tested, not just start to end, so one matching character
            // discards the entire insertion by returning the empty string, while null keeps the
            // input as typed.
            if (pattern.matcher(source).find()) {
                return "";
            }
            return null;
        }
    };

    private void checkInput() {
        // Trimming before the checks makes whitespace-only input count as empty.
        String key = mKeyET.getText().toString().trim();
        String content = mContentET.getText().toString().trim();
        String remark = mRemarkET.getText().toString().trim();
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(content)) {
            showToast(getString(R.string.repair_check_input_empty));
        } else if (!key.matches("[0-9a-fA-F]*")){
            showToast(getString(R.string.repair_check_key_format_error));
        } else {
            showConfirmDialog(key, content, remark);
        }
    }

    private void showConfirmDialog(String key, String content, String remark) {
        new AlertDialog.Builder(getBase())
                .setTitle(getString(R.string.repair_dialog_title))
                .setMessage(getString(R.string.repair_dialog_message))
                .setNegativeButton(getString(R.string.repair_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.repair_dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        confirm(key, content, remark);
                    }
                }).show();
    }

    private void confirm(final String key, String content, String remark) {
        // Key and JSON body are encoded separately, so an & or = inside them cannot split the
        // query string.
        String e_key = dataFormat(key);
        // Gson names the JSON properties after Trouble's fields, so content goes under trb and
        // remark under note, and an empty remark is sent as an empty string.
        String data = new Gson().toJson(new Trouble(content, remark));
        String e_data = dataFormat(data);
        new Request<RepairResult>("/acw/report?type=clienttrb&id=" + e_key + "&data=" + e_data) {
            @Override
            public void onStart() {
                super.onStart();
                showDialog();
            }

            @Override
            public void onSuccess(RepairResult result) {
                super.onSuccess(result);
                // Inputs and the tip are reset before any message, whether or not the server
                // reported an err.
                mKeyTV.setText(getString(R.string.repair_key_tip));
                mKeyET.setText(null);
                mContentET.setText(null);
                mRemarkET.setText(null);
                // A non-empty err from the server is shown in place of the success message.
                if (result != null && !TextUtils.isEmpty(result.getErr())) {
                    showToast(result.getErr());
                } else {
                    showToast(getString(R.string.repair_confirm_succeed));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideDialog();
            }

            @Override
            public void onFailure(int rspCode, String message) {
                super.onFailure(rspCode, message);
                showToast(getString(R.string.repair_confirm_failed));
            }
        }.send();
    }

    /**
     * Produces percent-encoding with spaces as %20 and ! ' ( ) ~ left literal, instead of
     * URLEncoder's form style: "a b(1)" becomes "a+b%281%29" and then "a%20b(1)". Returns null for
     * empty input or when encoding throws.
     */
    private String dataFormat(String data) {
        String edata = null;
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            edata = URLEncoder.encode(data, "UTF-8").replaceAll("\\+", "%20")
                    .replaceAll("%21", "!")
                    .replaceAll("%27", "'")
                    .replaceAll("%28", "(")
                    .replaceAll("%29", ")")
                    .replaceAll("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return edata;
    }

    /**
     * Response type for the report request; this fragment reads only err, in onSuccess.
     */
    private class RepairResult {
        private String id;
        private String type;
        private String err;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getErr() {
            return err;
        }

        public void setErr(String err) {
            this.err = err;
        }
    }

    /**
     * Report body serialized by Gson in confirm; its field names become the JSON keys.
     */
    private class Trouble {
        private String trb;
        private String note;

        public Trouble(String trb, String note) {
            this.trb = trb;
            this.note = note;
        }

        public String getTrb() {
            return trb;
        }

        public void setTrb(String trb) {
            this.trb = trb;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }
}
