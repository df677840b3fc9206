/*
 * Shows the about screen: the installed version name, a center name read from shared preferences,
 * two links that open the privacy policy and user agreement in a web fragment, and an update
 * button. The update check refuses to run while the update service's static flag says a download
 * is in progress. Otherwise it fetches the latest version, compares version codes, offers a
 * confirmation dialog, and on confirm starts the update service with the download address and
 * version name. init runs from onActivityCreated, so the annotated view fields must already be
 * bound by then.
 */
package com.welnonor.secom.personal;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.entity.AppUpdate;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.network.ApiRequest;
import com.welnonor.secom.frame.service.utils.SPUtils;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.frame.widget.VersionUpdateDialog;
import com.welnonor.secom.home.WebFragment;
import com.welnonor.secom.update.UpdateService;

public class AboutFragment extends BaseFragment implements View.OnTouchListener {

    @Id(id = R.id.tb_about_version)
    private BaseToolBar mToolbar;
    @Id(id = R.id.tv_about_version)
    private TextView mVersionTV;
    @Id(id = R.id.tv_about_center_name)
    private TextView mCenterNameTV;
    @Id(id = R.id.tv_about_update)
    private TextView mUpdateTV;
    @Id(id = R.id.tv_about_privacy_policy)
    private TextView mPrivacyPolicyTV;
    @Id(id = R.id.tv_about_user_agreement)
    private TextView mUserAgreementTV;

    public AboutFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.personal_about_tip));
        init();
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
        mVersionTV.setText(getVersionInfo());
        mCenterNameTV.setText(SPUtils.getPref(getActivity(), "centerName"));
        setOnListener();
    }

    private void setOnListener() {
        // The touch listener only plays a press animation; the click listener below still fires
        // because onTouch returns false.
        mUpdateTV.setOnTouchListener(this);
        mUpdateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAppUpdate();
            }
        });
        mPrivacyPolicyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBase().switchFragment(WebFragment.newInstance("http://pub.vendor.example/apple/app-privacy.html"), true);
            }
        });
        mUserAgreementTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBase().switchFragment(WebFragment.newInstance("http://pub.vendor.example/apple/secom-eula.html"), true);
            }
        });
    }

    /**
     * Builds the localized label followed by the installed versionName; if the package lookup
     * fails, it falls back to the same label with a fixed version text.
     */
    public String getVersionInfo() {
        try {
            PackageManager packageManager = getBase().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getBase().getPackageName(), 0);
            return getString(R.string.personal_about_version) + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
            return getString(R.string.personal_about_version) + " 3.0";
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the press starts the pulse: scale goes 1 → 0.94 → 1 on both axes within 100 ms, and
        // release or move events do nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat("scaleX", 1f, 0.94f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.94f, 1f)).setDuration(100).start();
        }
        // Returning false leaves the event unconsumed, so the view's click handling and
        // checkAppUpdate still run.
        return false;
    }

    /**
     * 检查app更新
     */
    private void checkAppUpdate() {
        // Stops a second check while the update service is already downloading and tells the user
        // instead.
        if (UpdateService.mIsUpdating) {
            showToast(getString(R.string.personal_about_update_version_now_tip));
            return;
        }
        // The response is parsed as AppUpdate; get() sends the request, and the dialog opened in
        // onStart is closed in onFinish.
        new ApiRequest<AppUpdate>("https://download.vendor.example/api/get-last-version?model=cn0906&level=alpha") {
            @Override
            protected void onStart(int requestId) {
                super.onStart(requestId);
                showDialog(getString(R.string.personal_about_check_update_dialog));
            }

            @Override
            protected void onSuccess(AppUpdate result) {
                // The fragment may have been detached while the request was in flight, and
                // getActivity would then be null.
                if (!isAdded()) {
                    return;
                }
                // Only a result code of 0 with data counts as a valid answer; any other response
                // gets the same "already latest" toast as no newer build.
                if (null != result && result.getResult() == 0 && null != result.getData()) {
                    try {
                        PackageInfo packageInfo = getActivity().getPackageManager()
                                .getPackageInfo(getActivity().getPackageName(), 0);
                        // Example: installed versionCode 12 and server versionCode 13 opens the
                        // update dialog; 13 against 13 shows the "latest" toast.
                        if (packageInfo.versionCode < result.getData().getVersionCode()) {
                            showUpdateAPP(result);
                        } else {
                            showLongToast(getString(R.string.personal_about_check_update_last));
                        }
                    } catch (PackageManager.NameNotFoundException exception) {
                        // A failed lookup of the app's own package is only printed, so the user
                        // sees no message in that case.
                        exception.printStackTrace();
                    }
                } else {
                    showLongToast(getString(R.string.personal_about_check_update_last));
                }
            }

            @Override
            protected void onFinish(int requestId) {
                super.onFinish(requestId);
                hideDialog();
            }
        }.get();
    }

    /**
     * 显示app更新信息
     *
     * @param result AppUpdate result
     */
    private void showUpdateAPP(final AppUpdate result) {
        // The dialog shows the new version's name and description from the response data.
        VersionUpdateDialog dialog = new VersionUpdateDialog(getBase(), result.getData().getName(),
                result.getData().getDescription());
        dialog.setOnSelectListener(new VersionUpdateDialog.OnSelectListener() {
            @Override
            public void onConfirm(VersionUpdateDialog dialog) {
                dialog.dismiss();
                goUpdateApp(result);
            }

            @Override
            public void onCancel(VersionUpdateDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 去更新
     *
     * @param result AppUpdate result
     */
    private void goUpdateApp(AppUpdate result) {
        // The flag is checked again because an update may have started while the dialog was open.
        // The extras carry the download address and version name under the keys "downloadUrl" and
        // "versionName".
        if (!UpdateService.mIsUpdating) {
            Intent intent = new Intent(getActivity(), UpdateService.class);
            intent.putExtra("downloadUrl", result.getData().getDurl());
            intent.putExtra("versionName", result.getData().getName());
            getBase().startService(intent);
        }
    }
}
