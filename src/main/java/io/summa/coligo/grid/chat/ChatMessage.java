/*
 * Models one chat message and converts it to and from a GridEntityDTO row for the chat_message_db
 * entity. instantiate writes the persisted fields under the DB_ keys. populateWithData reads them
 * back, turning the stored lowercase enum text into Direction, Status and State values. Identity
 * rests on localId alone: equals compares it and hashCode parses it as a UUID. compareTo orders
 * messages by createdAt converted to milliseconds and puts undated messages last.
 */
package io.summa.coligo.grid.chat;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.helper.JodaTimeHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class ChatMessage extends PersistableModel implements Comparable<ChatMessage> {

  /**
   * Entity name returned by getIdentifier; the provider selects stored rows by this value.
   */
  public static final String CHAT_MESSAGE_DB = "chat_message_db";

  /**
   * Keys for values inside the DTO; DB_ROOM_ID is also used by the provider's room query.
   */
  public static final String DB_ROOM_ID = "room_id";
  private static final String DB_TO = "to";
  private static final String DB_ID = "id";
  private static final String DB_FROM = "from";
  private static final String DB_STATUS = "status";
  private static final String DB_FLAGS = "flags";
  public static final String DB_CREATED_AT = "created_at";
  private static final String DB_LOCAL_ID = "local_id";
  private static final String DB_MESSAGE_TYPE = "message_type";
  private static final String DB_MESSAGE_DATA = "message_data";
  private static final String DB_DIRECTION = "direction";
  private static final String DB_STATE = "state";
  private static final String DB_DURATION = "duration";

  public static final String SENDING = "sending";
  public static final String SENT = "sent";

  public static final String SEEN = "seen";

  public static final String MESSAGE_TYPE_TEXT = "text";
  public static final String MESSAGE_TYPE_IMAGE = "image";
  public static final String MESSAGE_TYPE_VIDEO = "video";
  public static final String MESSAGE_TYPE_FILE = "file";
  public static final String MESSAGE_TYPE_LOCATION = "location";
  public static final String MESSAGE_TYPE_AUDIO = "audio";

  public static final String MESSAGE_FLAG_DELETED = "deleted";
  public static final String MESSAGE_FLAG_EDITED = "edited";

  // general keys
  public static final String TYPE = "type";
  /**
   * Key names for other code, several with the same text as the DB_ keys.
   */
  public static final String CREATED_AT = "created_at";
  public static final String FLAGS = "flags";
  public static final String TO = "to";
  public static final String FROM = "from";
  public static final String STATUS = "status";
  public static final String DATA = "data";
  public static final String MESSAGE_DATA = "message_data";
  public static final String CONTENT = "content";
  public static final String MESSAGE_TYPE = "message_type";
  public static final String LOCAL_ID = "local_id";
  public static final String ID = "id";


  public static final String TYPE_MESSAGE = "message";
  public static final String MESSAGE_TYPE_KEY = "message";

  /**
   * For each of the three enums, toString gives the lowercase text that instantiate stores.
   * populateWithData uppercases that text with Locale.ROOT and passes it to valueOf, so the text
   * and the constant names must stay in step.
   */
  public enum Direction {INCOMING("incoming"), OUTGOING("outgoing");
    private final String text;

    Direction(final String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  };

  public enum Status {SENDING("sending"), SENT("sent"), SEEN("seen"), ERROR("error");
    private final String text;

    Status(final String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  };

  public enum State {
    /**
     * Example: WAITING_FOR_DOWNLOAD is stored as waiting_for_download and uppercased back to the
     * same constant on load.
     */
    DEFAULT("default"), WAITING_FOR_DOWNLOAD("waiting_for_download"),
    DOWNLOADING("downloading"), UPLOADING("uploading"), COMPLETE("complete"), PLAYING("playing");
    private final String text;

    State(final String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /**
   * Server-assigned id, stored under the id key; equality uses localId instead.
   */
  private String serverId;
  private String roomId;
  private String messageType;
  /**
   * Identity of the message: equals compares it and hashCode parses it with UUID.fromString, so it
   * must hold a UUID string.
   */
  private String localId;
  private String fromId;
  private String to;
  private String createdAt;
  private Direction direction;
  private Status status;
  /**
   * Starts at DEFAULT; a loaded message takes the stored state instead.
   */
  private State state = State.DEFAULT;
  /**
   * Transfer progress kept only in memory; instantiate never writes it, so a reloaded message has
   * 0.
   */
  private int progress;
  private int fileDuration;
  private ChatMessageData chatMessageData;
  private List<String> flags;

  /**
   * Adds these fields to the DTO built by the superclass. status, direction and state must be
   * non-null because toString is called on each of them.
   */
  @Override
  public GridEntityDTO instantiate() {
    final GridEntityDTO gridDTO = super.instantiate();
    gridDTO.putDataString(DB_ROOM_ID, roomId);
    gridDTO.putDataString(DB_TO, to);
    gridDTO.putDataString(DB_ID, serverId);
    gridDTO.putDataString(DB_FROM, fromId);
    gridDTO.putDataString(DB_STATUS, status.toString());
    gridDTO.putDataStringList(DB_FLAGS, flags);
    gridDTO.putDataString(DB_CREATED_AT, createdAt);
    gridDTO.putDataString(DB_LOCAL_ID, localId);
    gridDTO.putDataString(DB_MESSAGE_TYPE, messageType);
    // A message without data stores a null map, which isDeleted reports as deleted after reload.
    gridDTO.putDataStringMap(
        DB_MESSAGE_DATA,
        chatMessageData == null ? null : chatMessageData.serialize());
    gridDTO.putDataString(DB_DIRECTION, direction.toString());
    gridDTO.putDataString(DB_STATE, state.toString());
    gridDTO.putDataInt(DB_DURATION, fileDuration);
    return gridDTO;
  }

  @Override
  public ChatMessage populateWithData(final GridEntityDTO gridEntityDTO) {
    super.populateWithData(gridEntityDTO);
    setRoomId(gridEntityDTO.getDataString(DB_ROOM_ID));
    setTo(gridEntityDTO.getDataString(DB_TO));
    setServerId(gridEntityDTO.getDataString(DB_ID));
    setFromId(gridEntityDTO.getDataString(DB_FROM));
    // Example: a stored value of sent becomes Status.SENT.
    setStatus(Status.valueOf(gridEntityDTO.getDataString(DB_STATUS).toUpperCase(Locale.ROOT)));
    setFlags(gridEntityDTO.getDataStringList(DB_FLAGS));
    setCreatedAt(gridEntityDTO.getDataString(DB_CREATED_AT));
    setLocalId(gridEntityDTO.getDataString(DB_LOCAL_ID));
    setMessageType(gridEntityDTO.getDataString(DB_MESSAGE_TYPE));
    final Map<String, String> serializedData = gridEntityDTO.getDataStringMap(DB_MESSAGE_DATA);
    setChatMessageData(serializedData == null ? null : ChatMessageData.deserialize(serializedData));
    setDirection(Direction.valueOf(gridEntityDTO.getDataString(DB_DIRECTION).toUpperCase(Locale.ROOT)));
    setState(State.valueOf(gridEntityDTO.getDataString(DB_STATE).toUpperCase(Locale.ROOT)));
    setFileDuration(gridEntityDTO.getDataInteger(DB_DURATION));
    return this;
  }

  @Override
  public String getIdentifier() {
    return CHAT_MESSAGE_DB;
  }

  public String getRoomId() {
    return roomId;
  }

  public void setRoomId(String roomId) {
    this.roomId = roomId;
  }

  public String getServerId() {
    return serverId;
  }

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  public String getLocalId() {
    return localId;
  }

  public void setLocalId(String localId) {
    this.localId = localId;
  }

  public String getMessageType() {
    return messageType;
  }

  public void setMessageType(String messageType) {
    this.messageType = messageType;
  }

  public ChatMessageData getChatMessageData() {
    return chatMessageData;
  }

  public void setChatMessageData(ChatMessageData chatMessageData) {
    this.chatMessageData = chatMessageData;
  }

  public String getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  public String getFromId() {
    return fromId;
  }

  public void setFromId(String fromId) {
    this.fromId = fromId;
  }

  public void setFlags(List<String> flags) {
    this.flags = flags;
  }

  public List<String> getFlags() {
    return flags;
  }

  public String getTo() {
    return to;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public Direction getDirection() {
    return direction;
  }

  public void setDirection(Direction direction) {
    this.direction = direction;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public int getProgress() {
    return progress;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public int getFileDuration() {
    return fileDuration;
  }

  public void setFileDuration(int fileDuration) {
    this.fileDuration = fileDuration;
  }

  /**
   * True for image, video, audio and file messages and false for text and location; messageType
   * must be non-null.
   */
  public boolean isMultimediaMessage() {
    return messageType.equals(ChatMessage.MESSAGE_TYPE_IMAGE) ||
        messageType.equals(ChatMessage.MESSAGE_TYPE_VIDEO) ||
        messageType.equals(ChatMessage.MESSAGE_TYPE_AUDIO) ||
        messageType.equals(ChatMessage.MESSAGE_TYPE_FILE);
  }

  /**
   * A playing message counts as downloaded, just like a complete one.
   */
  public boolean hasBeenDownloaded() {
    return (state == State.COMPLETE || state == State.PLAYING);
  }

  /**
   * Scans the flags for the edited marker; null flags mean the message is not edited.
   */
  public boolean hasBeenEdited() {
    if (flags != null) {
      for (String flag : flags) {
        if (MESSAGE_FLAG_EDITED.equals(flag)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * status must be non-null.
   */
  public boolean hasFailedToSend() {
    return status.equals(Status.ERROR);
  }

  /**
   * A message counts as deleted when it has no data.
   */
  public boolean isDeleted() {
    return chatMessageData == null;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || getClass() != obj.getClass())
      return false;
    else
      return (((ChatMessage) obj).getLocalId()).equals(getLocalId());
  }

  @Override
  public int hashCode() {
    return UUID.fromString(getLocalId()).hashCode();
  }

  @Override
  public int compareTo(ChatMessage msg) {
    String date1 = getCreatedAt();
    String date2 = msg.getCreatedAt();

    if (date1 == null && date2 == null) {
      return 0;
    } else if (date1 == null) {
      return 1;
    } else if (date2 == null) {
      return -1;
    } else {
      // Compares parsed millisecond values, not the raw strings.
      long d1Millis = JodaTimeHelper.parseDateToMillis(date1);
      long d2Millis = JodaTimeHelper.parseDateToMillis(date2);
      return Long.compare(d1Millis, d2Millis);
    }
  }
}
