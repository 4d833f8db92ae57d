/*
 * Binds a MainActivity's tabs, view pager, drawer, toolbar, option list, connection-state row,
 * expandable status list and user-info header to its fields, and nulls them again on unbind. No
 * listeners are attached, so unbinding only clears fields. Every lookup is required, so the layout
 * must contain all twelve ids with the expected view classes, or construction throws.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Null once unbound; this is the marker that rejects a second unbind.
     */
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target) {
        // The decor view is the search root, so this must run after the activity has set its
        // content view.
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // Each call throws if the id is missing under source or the view is not of the given
        // class.
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
        target.viewPager =  Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
        target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
        target.lvOptions = Utils.findRequiredViewAsType(source, R.id.optionsList, "field 'lvOptions'", ListView.class);
        target.llConnectionState = Utils.findRequiredViewAsType(source, R.id.llConnectionState, "field 'llConnectionState'", LinearLayout.class);
        target.tvConnectionState = Utils.findRequiredViewAsType(source, R.id.tvConnectionState, "field 'tvConnectionState'", TextView.class);
        target.expendableList = Utils.findRequiredViewAsType(source, R.id.expendable_status_list, "field 'expendableList'", ExpandableListView.class);

        target.tvUserInfoName = Utils.findRequiredViewAsType(source, R.id.tvUserInfoName, "field 'tvUserInfoName'", TextView.class);
        target.tvUserInfoNumber = Utils.findRequiredViewAsType(source, R.id.tvUserInfoNumber, "field 'tvUserInfoNumber'", TextView.class);
        // The view with this id must be a PresenceImageView; a plain ImageView in the layout makes
        // this lookup throw.
        target.ivUserIfoAvatar = Utils.findRequiredViewAsType(source, R.id.ivUserInfoAvatar, "field 'ivUserIfoAvatar'", PresenceImageView.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // unbind may run only once per binding.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tabLayout = null;
        target.viewPager = null;
        target.mDrawerLayout = null;
        target.toolbar = null;
        target.tvToolbarTitle = null;
        target.lvOptions = null;
        target.llConnectionState = null;
        target.tvConnectionState = null;
        target.expendableList = null;

        target.tvUserInfoName = null;
        target.tvUserInfoNumber = null;
        target.ivUserIfoAvatar = null;
    }
}
