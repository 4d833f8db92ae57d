package io.summa.coligo.softphone.adapter.chatlist;

import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.softphone.utils.RosterUtils;

import java.util.Iterator;
import java.util.Objects;

/**
 * Static roster lookups. Each returns null when RosterProvider has no roster or no user matches,
 * and the first matching user wins over later duplicates.
 */
public class ChatUtils {

    /**
     * Gets chat member number by providing his roster ID.
     *
     * @param id Roster ID of chat member.
     *
     * @return Number of chat member, or {@code null} if not found.
     */
    public static String findNumberOfChatMember(String id) {
        final Roster roster = RosterProvider.INSTANCE.get();
        if (roster != null) {
            Iterator<RosterUser> iterator = roster.getUsers().iterator();
            while (iterator.hasNext()) {
                RosterUser user = iterator.next();
                final String userId = user.getFieldValue(RosterUser.ID);
                // A null id never matches here, unlike resolveRosterUser, where Objects.equals
                // lets a null id match a user whose ID field is null.
                if (userId != null && userId.equals(id)) {
                    return RosterUtils.extractNumberFromExtension(user.getFieldValue(RosterUser.EXTENSION));
                }
            }
        }
        return null;
    }

    /**
     * Gets chat (or user) presence (status).
     *
     * @return Presence of user.
     */
    public static String getChatPresence(ChatRoom chatRoom) {
        return chatRoom.getChatPresence();
    }

    /**
     * Gets {@link RosterUser} from roster by given ID if it's present.
     * If there is no such user in the roster {@code null} will be returned.
     *
     * @param userId   {@link RosterUser#ID} of user that we are looking for
     *
     * @return a roster user or {@code null}
     */
    public static RosterUser resolveRosterUser(String userId) {
        final Roster roster = RosterProvider.INSTANCE.get();
        if (roster != null) {
            for (RosterUser rosterUser : roster.getUsers()) {
                if (Objects.equals(rosterUser.getFieldValue(RosterUser.ID), userId)) {
                    return rosterUser;
                }
            }
        }
        return null;
    }
}
