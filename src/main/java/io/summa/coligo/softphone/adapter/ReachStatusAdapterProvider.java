/*
 * Holds the lists behind ReachStatusAdapter and keeps them in step with the reach manager obtained
 * from GridProvider. The constructor builds the data before creating the adapter and setting it on
 * the ExpandableListView, so the lists exist by the time the list reads counts and groups. Header
 * 0 carries the current status, and header 1 exists only while there are forwards. The status
 * children end with a remove-manual-override entry whenever any status is listed. The update
 * methods are synchronized and notify the adapter after changing the lists, while startStatus and
 * removeManualOverride pass the user's choice to the manager and collapse the status group.
 */
package io.summa.coligo.softphone.adapter;

import android.content.Context;
import android.widget.ExpandableListView;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.model.ReachForwardModel;
import io.summa.coligo.grid.reach.IReachStatusManager;
import io.summa.coligo.softphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for storing informations for
 * our custom adapter for displaying reach statuses and forwards and
 * also refreshing this adapter.
 */

public class ReachStatusAdapterProvider {
    private List<ReachGroupItemModel> listDataHeader;
    private List<String> listStatusChild;
    private List<ReachForwardModel> listForwardsChild;

    private Context mContext;
    private ReachStatusAdapter listAdapter;

    /**
     * Kept so that starting a status or clearing the override can collapse group 0.
     */
    ExpandableListView expendableList;

    private IReachStatusManager mReachManager;

    public ReachStatusAdapterProvider(Context context, ExpandableListView expListView) {
        this.mContext = context;

        mReachManager = GridProvider.INSTANCE.obtain(mContext).getReachManager();

        expendableList = expListView;

        prepareListData();

        listAdapter = new ReachStatusAdapter(this.mContext, this);

        expListView.setAdapter(listAdapter);
    }

    /**
     * Replaces all three lists with new ones and does not notify the adapter itself; refreshData
     * adds the notification. Example: statuses Available and Busy with two forwards give the
     * headers default and forwarding, the status children Available, Busy and the override entry,
     * and both forwards as the forward list.
     */
    public synchronized void prepareListData() {
        listDataHeader = new ArrayList<ReachGroupItemModel>();
        listStatusChild = new ArrayList<String>();
        listForwardsChild = new ArrayList<ReachForwardModel>();

        String defaultTitle = mContext.getString(R.string.navigation_reach_default_text);
        String defaultStatus = mReachManager.getCurrentStatus();
        ReachGroupItemModel defatultHeaderItem = new ReachGroupItemModel(defaultTitle, defaultStatus);
        // Adding header data
        listDataHeader.add(defatultHeaderItem);

        if (!mReachManager.getForwards().isEmpty()) {
            String forwardText = mContext.getString(R.string.navigation_reach_forwarding);
            ReachGroupItemModel headerForwarding = new ReachGroupItemModel(forwardText, "");

            listDataHeader.add(headerForwarding);
        }

        listStatusChild.addAll(mReachManager.getAvailableStatuses());
        // The override entry is added only when at least one status exists, so an empty status
        // list stays empty.
        if (listStatusChild.size() > 0) {
            listStatusChild.add(mContext.getString(R.string.reach_remove_manual_override));
        }

        listForwardsChild.addAll(mReachManager.getForwards());
    }

    /**
     * Refresh all data in polymorphic adapter.
     */
    public synchronized void refreshData() {
        prepareListData();

        listAdapter.notifyDataSetChanged();
    }

    public synchronized void setCurrentStatus() {
        if (mReachManager != null && listDataHeader != null) {
            // Only header 0's status is replaced, and the model is edited in place.
            listDataHeader.get(0).setStatus(mReachManager.getCurrentStatus());

            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Update forwarding
     */
    public synchronized void updateForwardingStatuses() {
        if (mReachManager != null) {
            listForwardsChild.clear();
            listForwardsChild.addAll(mReachManager.getForwards());

            // Header 1 follows the forward list: with no forwards and two headers it is removed,
            // and with forwards and only one header it is added back.
            if (listForwardsChild.size() == 0 && listDataHeader.size() > 1) {
                listDataHeader.remove(1);
            }

            if (listForwardsChild.size() > 0 && listDataHeader.size() == 1) {
                String forwardText = mContext.getString(R.string.navigation_reach_forwarding);
                ReachGroupItemModel headerForwarding = new ReachGroupItemModel(forwardText, "");

                listDataHeader.add(headerForwarding);
            }

            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the first matching entry. If a single entry is left, it is the override row, so that
     * row is dropped too; for example, removing Away from Away plus override leaves an empty list.
     */
    public synchronized void removeStatus(String status) {
        listStatusChild.remove(status);

        if (listStatusChild.size() == 1) {
            listStatusChild.clear();
        }

        listAdapter.notifyDataSetChanged();
    }

    public synchronized void addStatus(String status) {
        // Inserting at the front keeps the override entry last, which ReachStatusAdapter relies
        // on. When the list was empty, the override entry is appended after the new status.
        listStatusChild.add(0, status);

        if (listStatusChild.size() == 1) {
            listStatusChild.add(mContext.getString(R.string.reach_remove_manual_override));
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Group 1 returns the whole forward list as its one child, matching getChildrenCount; any
     * other group gives null.
     */
    public synchronized Object getChild(int groupPosition, int childPosititon) {

        switch (groupPosition) {
            case 0:
                return this.listStatusChild.get(childPosititon);
            case 1:

                return this.listForwardsChild;

        }

        return null;
    }

    public synchronized int getChildrenCount(int groupPosition) {
        switch (groupPosition) {
            case 0:
                return listStatusChild.size();
            case 1:
                return 1;
        }

        return 0;
    }

    public synchronized int getGroupCount() {
        return this.listDataHeader.size();
    }

    public synchronized Object getGroup(int groupPosition) {


        return this.listDataHeader.get(groupPosition);
    }


    public void startStatus(String value) {
        mReachManager.startStatus(value);

        // Group 0 is collapsed once the manager has been told which status to start.
        expendableList.collapseGroup(0);
    }

    public void removeManualOverride() {
        mReachManager.removeManualOverride();
        expendableList.collapseGroup(0);
    }

    /**
     * Header row data read by ReachStatusAdapter.getGroupView; the status of header 0 is replaced
     * through setStatus by setCurrentStatus.
     */
    public class ReachGroupItemModel {
        public String title;
        public String status;

        public ReachGroupItemModel(String title, String status) {
            this.title = title;
            this.status = status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
