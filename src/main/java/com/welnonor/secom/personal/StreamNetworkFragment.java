/*
 * Settings screen where the user picks the intranet or the outer network for streaming and then
 * probes the chosen server. The choice is stored in the boolean preference "stream_protocol",
 * where true means intranet. onResume and selectNet both color the matching label with the theme
 * color and the other one gray. After saving, checkNetStatus builds a status URL from the host and
 * port held in ThingsAgent's arguments plus the user session. loadApiStatus then sends it while a
 * progress dialog is shown.
 */
package com.welnonor.secom.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.network.ApiRequest;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.usage.UsageManager;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.FileUtils;

public class StreamNetworkFragment extends BaseFragment implements View.OnClickListener{

    @Id(id = R.id.tb_stream_network)
    private BaseToolBar mToolbar;

    /**
     * Only the two image views carry onClick = true, and their ids are the ones this fragment's
     * onClick switches on.
     */
    @Id(id = R.id.iv_stream_network_intranet, onClick = true)
    private ImageView mIntranetIV;

    @Id(id = R.id.tv_stream_network_intranet)
    private TextView mIntranetTV;

    @Id(id = R.id.iv_stream_network_out_net, onClick = true)
    private ImageView mOuterNetIV;

    @Id(id = R.id.tv_stream_network_out_net)
    private TextView mOutNetTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stream_network, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.personal_item_stream));
        init();
        UsageManager.getInstance().pageUsage(302);
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    private void init() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference is re-read on each resume, so the highlight matches the stored choice
        // even if it changed while the fragment was away.
        if(FileUtils.getBooleanPref("stream_protocol")){
            mIntranetTV.setTextColor(getResources().getColor(R.color.theme_color));
            mOutNetTV.setTextColor(getResources().getColor(R.color.gray_33));
        } else {
            mIntranetTV.setTextColor(getResources().getColor(R.color.gray_33));
            mOutNetTV.setTextColor(getResources().getColor(R.color.theme_color));
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()){
            case R.id.iv_stream_network_intranet:
                selectNet(true);
                break;
            case R.id.iv_stream_network_out_net:
                selectNet(false);
                break;
        }
    }

    private void selectNet(boolean isIntranet){
        // Without a service binder nothing is saved or recolored, so the stored choice stays as it
        // was.
        if(getServiceBinder() == null){
            showToast(getString(R.string.stream_net_server_null_tip));
            return;
        }

        // The preference is written before the check, so the choice is kept even when the server
        // then reports a fault or cannot be reached.
        FileUtils.saveBooleanPref("stream_protocol", isIntranet);
        if(isIntranet){
            mIntranetTV.setTextColor(getResources().getColor(R.color.theme_color));
            mOutNetTV.setTextColor(getResources().getColor(R.color.gray_33));
        } else {
            mIntranetTV.setTextColor(getResources().getColor(R.color.gray_33));
            mOutNetTV.setTextColor(getResources().getColor(R.color.theme_color));
        }
        checkNetStatus(isIntranet);
    }

    private void checkNetStatus(boolean isIntranet) {
        // The dialog opened here is closed in the request's onFinish.
        showDialog(getString(R.string.stream_net_server_checking));
        String ip;
        int port;
        if(isIntranet){
            ip = ThingsAgent.getInstance().getArguments().getIntranetIP();
            port = ThingsAgent.getInstance().getArguments().getIntranetPort();
        } else {
            ip = ThingsAgent.getInstance().getArguments().getOutIP();
            port = ThingsAgent.getInstance().getArguments().getOutPort();
        }
        String siteUrl = ip + ":" + port;
        String url = "http://" + siteUrl + "/cms/status?token=" + getUserArguments().getSession();
        loadApiStatus(url);
    }

    private void loadApiStatus(String url) {
        new ApiRequest<Status>(url){

            @Override
            protected void onSuccess(Status data) {
                super.onSuccess(data);
                // The callback can arrive after the fragment has left its activity, and getString
                // needs an attached fragment, so the toast is skipped in that case. A null body or
                // null status also shows nothing.
                if(isAdded() && getContext() != null && data != null && data.getStatus() != null){
                    // Only fault, paused and normal have messages; any other status text produces
                    // no toast.
                    switch (data.getStatus()){
                        case "fault":
                            showToast(getString(R.string.stream_net_server_status_fault));
                            break;
                        case "paused":
                            showToast(getString(R.string.stream_net_server_status_paused));
                            break;
                        case "normal":
                            showToast(getString(R.string.stream_net_server_status_normal));
                            break;
                    }
                }
            }

            @Override
            protected void onFailed(int code, String msg, Object result, Exception e, int connectTime, long netTime) {
                super.onFailed(code, msg, result, e, connectTime, netTime);
                if(isAdded() && getContext() != null){
                    showToast(getString(R.string.stream_net_server_check_failed));
                }
            }

            @Override
            protected void onFinish(int code) {
                super.onFinish(code);
                hideDialog();
            }
        }.get();
    }

    /**
     * Type that the response data is read into; only its status string is used.
     */
    private class Status{
        private String status;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
