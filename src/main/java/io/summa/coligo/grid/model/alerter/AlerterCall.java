/*
 * Groups a list of AlerterCallMeta entries under one rcId; both stay null until their setters run.
 */
package io.summa.coligo.grid.model.alerter;

import java.util.List;

public class AlerterCall {
    private List<AlerterCallMeta> metas;
    private String rcId; //call id

    public String getRcId() {
        return rcId;
    }

    public void setRcId(String rcId) {
        this.rcId = rcId;
    }

    public List<AlerterCallMeta> getMetas() {
        return metas;
    }

    public void setMetas(List<AlerterCallMeta> metas) {
        this.metas = metas;
    }


}
