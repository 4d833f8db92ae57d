/*
 * Builds one-field JSON objects for the job title and the presence-hide flag, each from a new
 * ObjectMapper.
 */
package io.summa.coligo.grid.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SettingsPresenceMapper {

  private static final String tag = "SettingsPresenceMapper";

  public static final String JOB_TITLE = "job_title";

  public static final String PRESENCE_HIDE = "presence_hide";

  public static JsonNode mapPresenceState(final String presenceHide) {
    final ObjectMapper mapper = new ObjectMapper();
    // put returns the same ObjectNode, so the result holds only that one field.
    return mapper.createObjectNode().put(PRESENCE_HIDE, presenceHide);
  }

  public static JsonNode mapJobTitle(final String jobTitle) {
    final ObjectMapper mapper = new ObjectMapper();
    return mapper.createObjectNode().put(JOB_TITLE, jobTitle);
  }

}
