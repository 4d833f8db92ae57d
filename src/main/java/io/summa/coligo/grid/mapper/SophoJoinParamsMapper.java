/*
 * Turns settings into SophoJoinParams, then turns those params into the JSON join body.
 * mapSettingsToParams is the step that fills the user, domain and version that mapParamsToJsonNode
 * later writes.
 */
package io.summa.coligo.grid.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.model.SophoJoinParams;
import io.summa.coligo.grid.settings.SettingsState;

public class SophoJoinParamsMapper {

    public static JsonNode mapParamsToJsonNode(SophoJoinParams params) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("domain", params.getSoftphoneDomain());
        node.put("user", params.getSoftphoneUser());
        node.put("version", params.getVersion());
        // Registration persistence is requested in every body, whatever the params hold.
        node.put("persist_registration", true);
        return node;
    }

    /**
     * A null settingsState returns params with nothing set, whereas an empty endpoint throws
     * instead.
     */
    public static SophoJoinParams mapSettingsToParams(SettingsState settingsState, String androidAppVersion) {
        SophoJoinParams params = new SophoJoinParams();

        if (settingsState == null) {
            return params;
        }

        String sipEndpoint = settingsState.getValue(SettingsState.SOFTPHONE_ENDPOINT);
        if (TextUtils.isEmpty(sipEndpoint)) {
            throw new RuntimeException("Settings state has no softphone endpoint. Abort.");
        }
        // The endpoint must contain an "@": "1001@pbx" gives user 1001 and domain pbx, and any
        // text after a second "@" is dropped.
        String[] parts = sipEndpoint.split("@");
        params.setSoftphoneUser(parts[0]);
        params.setSoftphoneDomain(parts[1]);

        params.setVersion(androidAppVersion);
        return params;
    }
}
