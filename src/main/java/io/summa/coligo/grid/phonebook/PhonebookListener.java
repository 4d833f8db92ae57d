/*
 * A ChannelListener subtype that adds no methods of its own.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.channel.ChannelListener;

public interface PhonebookListener extends ChannelListener {
}
