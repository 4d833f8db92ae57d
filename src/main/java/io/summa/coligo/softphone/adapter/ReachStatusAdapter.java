/*
 * Renders reach statuses and call forwards in an ExpandableListView, reading all groups and
 * children from a ReachStatusAdapterProvider, which builds this adapter and sets it on the list.
 * Group 0 holds one String child per status plus a trailing remove-manual-override entry. Group 1,
 * when present, holds a single child that is the whole forward list. Children are told apart by
 * type: a String becomes a tappable status row, and anything else is cast to a forward list and
 * drawn as a vertical stack of forward rows. Tapping a status row calls back into the provider,
 * which updates the reach manager and collapses the status group.
 */
package io.summa.coligo.softphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.model.ReachForwardModel;
import io.summa.coligo.softphone.R;

import java.util.ArrayList;

/**
 * This class is responsible to display our custom adapter with
 * reach statuses and forwards.
 */

public class ReachStatusAdapter extends BaseExpandableListAdapter {
    private final String TAG = ReachStatusAdapter.class.getSimpleName();
    /**
     * Used both to look up the layout inflater service and to build the container that holds the
     * forward rows.
     */
    private Context context;

    private ReachStatusAdapterProvider provider;

    /**
     * Create adapter with provider.
     *
     * @param context  context used to inflate the item layouts
     * @param provider provider of the groups and children
     */
    public ReachStatusAdapter(Context context, ReachStatusAdapterProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {

        return provider.getChild(groupPosition, childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false: the provider's
        // addStatus inserts at index 0 and shifts every later id.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {

        // The provider returns a String only for group 0 and the forward list for group 1, so the
        // type check decides which kind of row to build.
        if (getChild(groupPosition, childPosition) instanceof String) {
            final String childText = (String) getChild(groupPosition, childPosition);

            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (infalInflater != null) {
                // A new status row is inflated on every call, so a recycled convertView is
                // replaced rather than reused, and the click listener is attached to the new view.
                convertView = infalInflater.inflate(R.layout.status_item_layout, null);
            }


            TextView txtListChild = null;

            if (convertView != null) {
                txtListChild = convertView.findViewById(R.id.lblListItem);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
                        // The last child of the status group is the remove-manual-override entry
                        // the provider appends, so tapping it clears the override instead of
                        // starting a status named by its text. Both provider calls also collapse
                        // group 0.
                        if (isLastChild) {
                            provider.removeManualOverride();
                        } else {
                            provider.startStatus(childText);
                        }
                    }
                });
            }

            if (txtListChild != null)
                HeapInternal.suppress_android_widget_TextView_setText(txtListChild, childText);
        } else {
            // Group 1 has exactly one child, the provider's whole forward list, so all forwards
            // share one child row. A fresh vertical LinearLayout is built each time and filled in
            // list order.
            final ArrayList<ReachForwardModel> childModels = (ArrayList<ReachForwardModel>) getChild(groupPosition, childPosition);
            convertView = new LinearLayout(context);
            LinearLayout mainLayout = (LinearLayout) convertView;
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            for (ReachForwardModel reachForward : childModels) {
                LayoutInflater infalInflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (infalInflater != null) {
                    View forwardItemLayout = infalInflater.inflate(
                            R.layout.status_forward_item_layout, null);

                    ImageView ivForwardIcon = forwardItemLayout.findViewById(R.id.ivForwardIcon);
                    TextView tvForwardText = forwardItemLayout.findViewById(R.id.tvForwardText);
                    TextView tvForwardNumber = forwardItemLayout.findViewById(R.id.tvForwardNumber);

                    // Each of the three forward types gets its own icon and label, with the
                    // forward's value shown as the number. A forward of any other type is still
                    // added, showing the layout's default content.
                    if (reachForward.getType() == ReachForwardModel.FORWARD_TYPE.FORWARD_ON_BUSY_EXTERNAL) {
                        ivForwardIcon.setImageResource(R.drawable.icon_forward_busy);
                        HeapInternal.suppress_android_widget_TextView_setText(tvForwardText, R.string.reach_forward_on_busy);
                        HeapInternal.suppress_android_widget_TextView_setText(tvForwardNumber, reachForward.getValue());
                    }

                    if (reachForward.getType() == ReachForwardModel.FORWARD_TYPE.FORWARD_ON_NO_ANSWER_EXTERNAL) {
                        ivForwardIcon.setImageResource(R.drawable.icon_forward_no_answer);
                        HeapInternal.suppress_android_widget_TextView_setText(tvForwardText, R.string.reach_forward_no_answer);
                        HeapInternal.suppress_android_widget_TextView_setText(tvForwardNumber, reachForward.getValue());
                    }

                    if (reachForward.getType() == ReachForwardModel.FORWARD_TYPE.FORWARD_ON_UNCONDITIONAL) {
                        ivForwardIcon.setImageResource(R.drawable.icon_forward_unconditional);
                        HeapInternal.suppress_android_widget_TextView_setText(tvForwardText, R.string.reach_forward_unconditional);
                        HeapInternal.suppress_android_widget_TextView_setText(tvForwardNumber, reachForward.getValue());
                    }

                    mainLayout.addView(forwardItemLayout);
                }
            }
        }


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return provider.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return provider.getGroup(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return provider.getGroupCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Both texts come from the provider's ReachGroupItemModel. The forwarding header is
        // created with an empty status, so its status line shows nothing.
        String headerTitle = ((ReachStatusAdapterProvider.ReachGroupItemModel) getGroup(groupPosition)).title;
        String headerStatus = ((ReachStatusAdapterProvider.ReachGroupItemModel) getGroup(groupPosition)).status;


        // Unlike child rows, group headers reuse convertView and inflate only when none is
        // supplied.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (infalInflater != null) {
                convertView = infalInflater.inflate(R.layout.status_group_layout,
                        null);
            }
        }

        TextView lblListTitle = null;

        if (convertView != null) {
            lblListTitle = convertView.findViewById(R.id.tvReachTitle);
        }

        if (lblListTitle != null)
            HeapInternal.suppress_android_widget_TextView_setText(lblListTitle, headerTitle);

        TextView tvReachStatus = null;


        if (convertView != null) {
            tvReachStatus = convertView.findViewById(R.id.tvReachStatus);
        }

        if (tvReachStatus != null)
            HeapInternal.suppress_android_widget_TextView_setText(tvReachStatus, headerStatus);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions that shift when the provider edits its lists.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
