/*
 * Join settings for the drive channel that turn cache persistence off and request a refresh.
 */
package io.summa.coligo.grid.drive;

import io.summa.coligo.grid.base.CommonJoinParams;

public class DriveJoinParams extends CommonJoinParams{

    public DriveJoinParams(String channel) {
        super(channel);
        this.setPersistCache(false);
        this.setRefresh(true);
    }

}
