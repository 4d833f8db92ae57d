/*
 * List adapter for the navigation drawer's text entries. Each row binds its label and a click
 * listener. The listener compares the label with localized string resources and calls the matching
 * method on the hosting context, which must implement DrawerClickInterface. Every click then asks
 * that host to close the drawer. Rows are recycled through a ViewHolder kept in the view tag.
 */
package io.summa.coligo.softphone.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.summa.coligo.softphone.R;

import java.util.Objects;

public class DrawerItemsAdapter extends ArrayAdapter<String> {

    private static final String TAG = DrawerItemsAdapter.class.getSimpleName();

    /**
     * Caches the text view so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView tvDrawerOption;
    }

    private int listItemLayout;
    private DrawerClickInterface mClickCallback;

    private Context context;

    public DrawerItemsAdapter(Context context, int resourceId, String[] items) {
        super(context, resourceId, items);
        listItemLayout = resourceId;
        this.context = context;
        // Runs in the constructor, so an adapter built with a context that lacks the interface
        // fails at once with ClassCastException.
        initializeCallback();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        DrawerItemsAdapter.ViewHolder holder;

        final String item = getItem(position);

        View result;

        if (convertView == null) {
            holder = new DrawerItemsAdapter.ViewHolder();
            result = LayoutInflater.from(getContext()).inflate(listItemLayout, parent, false);
            holder.tvDrawerOption = (TextView) result.findViewById(R.id.tvDrawerOption);
            result.setTag(holder);
        } else {
            // A recycled row already carries its holder in the tag, set when it was first
            // inflated.
            holder = (DrawerItemsAdapter.ViewHolder) convertView.getTag();
            result = convertView;
        }

        holder.tvDrawerOption.setText(item);
        // The listener is replaced on every bind so a recycled row acts for its current item, not
        // the one it showed before.
        holder.tvDrawerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: item:" + item);
                // Because matching is by displayed text, the items array must hold these exact
                // localized strings; an item that matches none of them only closes the drawer.
                if (Objects.equals(item, context.getString(R.string.navigation_settings))) {
                    mClickCallback.settingsClicked();
                } else if (Objects.equals(item, (context.getString(R.string.navigation_my_profile)))) {
                    mClickCallback.profileClicked();
                } else if (Objects.equals(item, (context.getString(R.string.navigation_my_meeting_room)))) {
                    mClickCallback.meetingRoomClicked();
                } else if (Objects.equals(item, (context.getString(R.string.navigation_share_my_meeting_room)))) {
                    mClickCallback.shareMeetingRoomClicked();
                }
                mClickCallback.closeDrawer();
            }
        });

        return result;
    }


    /**
     * Initialize the callback variable as a DrawerClickInterface
     */
    private void initializeCallback() {
        try {
            mClickCallback = (DrawerClickInterface) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "initializeCallback: ", e);
            throw new ClassCastException(context.toString() + " must implement ToolbarClickInterface");
        }
    }

    public interface DrawerClickInterface{
        void settingsClicked();
        void profileClicked();
        void meetingRoomClicked();
        void shareMeetingRoomClicked();
        void closeDrawer();
    }
}
