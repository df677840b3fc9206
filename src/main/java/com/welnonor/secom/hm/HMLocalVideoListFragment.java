/*
 * Lists the recordings stored for one device on external storage and opens the chosen one for
 * playback. newInstance puts the device serial into the arguments, onCreate reads it back, and
 * onActivityCreated runs init, which wires the click listener, builds the adapter and then starts
 * the load. The load scans the device folder on an io thread and hands the File array to the
 * adapter on the main thread, with a progress dialog shown while it runs. mDisposable links a
 * running load to onDestroyView, which cancels it and hides the dialog.
 */
package com.welnonor.secom.hm;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonor.secom.R;
import com.welnonor.secom.frame.annotation.Id;
import com.welnonor.secom.frame.base.BaseFragment;
import com.welnonor.secom.frame.view.BaseToolBar;
import com.welnonor.secom.utils.TimeUtils;
import com.lyx.frame.adapter.abs.CommonAdapter;
import com.lyx.frame.adapter.abs.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class HMLocalVideoListFragment extends BaseFragment {


    /**
     * Argument key for the device serial, which is also the last path segment of the folder
     * scanned in loadLocalRecord.
     */
    public static final String DEVICE_SN = "mDeviceSn";

    @Id(id = R.id.tb_hm_record_list)
    private BaseToolBar mToolbar;
    @Id(id = R.id.lv_hm_record_list)
    private ListView mListView;
    @Id(id = R.id.view_hm_record_empty)
    private View mEmptyView;

    private CommonAdapter<File> mAdapter;

    private String mDeviceSn;

    /**
     * Set in onSubscribe of the load, so it is non-null once a load has started and until
     * onDestroyView clears it.
     */
    private Disposable mDisposable;

    @Override
    public void onDestroyView() {
        // A load still running when the view goes away is disposed so its callbacks no longer
        // reach the adapter, and the dialog it opened is hidden here because onComplete and
        // onError will not be delivered.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            hideDialog();
        }
        mDisposable = null;
        super.onDestroyView();
    }

    public static HMLocalVideoListFragment newInstance(String deviceSn) {
        HMLocalVideoListFragment fragment = new HMLocalVideoListFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_SN,deviceSn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceSn = getArguments().getString(DEVICE_SN);
            mLog.i("  mDeviceSn = " + mDeviceSn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hm_local_video_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();

        setTitle(getString(R.string.hm_play_local_plist_title));
    }

    @Override
    public BaseToolBar getToolbar() {
        return mToolbar;
    }

    /**
     * Order matters: the adapter must exist before loadLocalRecord starts, because its onNext adds
     * the files to mAdapter.
     */
    private void init() {
        setOnListener();
        setAdapter();
        loadLocalRecord();
    }

    private void setOnListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the adapter's File list directly, and only the file's
                // path is handed to the player fragment.
                getBase().switchFragment(HMLocalVideoFragment.newInstance(mAdapter.getItem(position).getPath()), true);
            }
        });
    }

    private void setAdapter() {
        mAdapter = new CommonAdapter<File>(getBase(),new ArrayList<File>(),R.layout.item_hm_record_list) {
            @Override
            protected void convert(ViewHolder holder, File item, int position) {
                String name = item.getName();
                // The part of the name before the first dot must parse as a long, for example
                // "12345.mp4" gives 12345. A name with no dot makes substring throw, and a
                // non-numeric prefix throws NumberFormatException; such a row shows the name only.
                String label = name;
                try {
                    String date = TimeUtils.showTime(TimeUtils.longToDatetime(Long.parseLong(name.substring(0, name.indexOf(".")))));
                    label = name + "（" + date + "）";
                } catch (RuntimeException ex) {
                    mLog.i("  unparsed record name = " + name);
                }
                holder.setText(R.id.tv_item_hm_record_list,label);
            }
        };
        // With no files the adapter stays empty and the ListView shows mEmptyView in place of the
        // rows.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
    }

    private void loadLocalRecord() {
        showDialog();
        Observable.create(new ObservableOnSubscribe<File[]>() {
            @Override
            public void subscribe(ObservableEmitter<File[]> e) throws Exception {
                // Folder is external storage root, then the package name, then hm/record, then the
                // serial; for serial ABC123 it ends in /hm/record/ABC123/.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                        + getBase().getPackageName() + "/hm/record/"
                        + mDeviceSn + "/" );
                if (!file.exists()) {
                    e.onError(new Throwable("The file of list is not exists"));
                }
                // Only a non-empty array is emitted; an empty folder goes straight to onComplete
                // and the empty view stays visible.
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    e.onNext(files);
                }
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File[]>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(File[] files) {
                // Runs on the main thread because of observeOn, and the whole array is added in a
                // single call.
                mAdapter.addAll(files);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // Both terminal callbacks close the dialog that loadLocalRecord opened.
                hideDialog();
            }

            @Override
            public void onComplete() {
                hideDialog();
            }
        });
    }
}
