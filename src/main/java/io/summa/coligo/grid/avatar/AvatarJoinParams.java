package io.summa.coligo.grid.avatar;

import io.summa.coligo.grid.base.CommonJoinParams;

public class AvatarJoinParams extends CommonJoinParams {

    /**
     * Join parameters that always refresh the avatar data on join.
     *
     * @param peerId The identifier passed on to {@link CommonJoinParams}.
     */
    public AvatarJoinParams(String peerId) {
        super(peerId);
        // Refresh already defaults to true; persistCache keeps its default.
        setRefresh(true);
    }

}
