package io.summa.coligo.softphone.adapter;

import android.view.View;

/**
 * General interface for all events that are triggered in adapter items
 */
public interface IAdapterExtraActions {

    /**
     * Perform action when item is clicked
     *
     * @param item on which the action is performed
     */
    void performDefaultAction(View item);

    /**
     * Call button pressed event
     * @param item on which the button is pressed
     */
    void callClicked(View item);

    /**
     * Favourite button pressed event
     * @param item on which the button is pressed
     */
    void favouriteClicked(View item);

    /**
     * Info button pressed event
     * @param item on which the button is pressed
     */
    void infoClicked(View item);

    /**
     * The item was expanded
     * @param item that was expanded
     */
    void expandItem(View item);

    /**
     * The item was collapsed
     * @param item that was collapsed
     */
    void collapseItem(View item);
}
