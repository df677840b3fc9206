/*
 * Builds an AccountMorePanel of two strings on a Robolectric activity, shows it, lays out its list
 * by hand, then clicks a row and checks what the SelectListener reports. getTitle supplies each
 * row's text and onSelect receives the item and its position.
 */
package com.welnonor.secom.frame.widget;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonor.secom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** The account "more" panel lists edit and delete and reports the chosen one with its index. */
@RunWith(RobolectricTestRunner.class)
public class AccountMorePanelTest {

    private String mSelected;
    /**
     * Starts at -1 so the final assertion fails if onSelect never fires.
     */
    private int mIndex = -1;

    @Test
    public void offersEditAndDelete() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View anchor = activity.getWindow().getDecorView();
        // the order LoginActivity uses: items first, then the listener, then show
        AccountMorePanel<String> panel = new AccountMorePanel<String>(activity);
        panel.addAll(Arrays.asList("修改", "删除"));
        panel.setSelectListener(new AccountMorePanel.SelectListener<String>() {
            @Override
            public String getTitle(String s) {
                return s;
            }

            @Override
            public void onSelect(String s, int index) {
                mSelected = s;
                mIndex = index;
            }
        });
        panel.showAtLocation(anchor, 300, 100, 40, 40);
        // Runs the work queued on the main looper by showing the panel before its list is
        // inspected.
        ShadowLooper.idleMainLooper();

        ListView listView = (ListView) panel.findViewById(R.id.lv_panel_account_more);
        // A ListView builds its row views only during layout, so it is measured and laid out by
        // hand; without this getChildCount would stay at 0.
        listView.measure(0, 0);
        listView.layout(0, 0, 300, 400);
        assertEquals(2, listView.getChildCount());
        assertEquals("修改", ((TextView) listView.getChildAt(0).findViewById(R.id.tv_item_panel_account_more)).getText().toString());
        assertEquals("删除", ((TextView) listView.getChildAt(1).findViewById(R.id.tv_item_panel_account_more)).getText().toString());

        // Clicking row 1 passes the second item and index 1 to onSelect.
        listView.performItemClick(listView.getChildAt(1), 1, 1);
        assertEquals("删除", mSelected);
        assertEquals(1, mIndex);
    }
}
