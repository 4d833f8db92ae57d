/*
 * Integer-coded channel event: ERROR is 0 and JOINED is 1, and subclasses add codes from 2 upward.
 * GridChannel compares events by code, not by identity.
 */
package io.summa.coligo.grid.channel;

public class ChannelEvent {
  public static final ChannelEvent ERROR = new ChannelEvent(0);
  public static final ChannelEvent JOINED = new ChannelEvent(1);

  private int event;

  ChannelEvent(){

  }

  ChannelEvent(final int event) {
    this.event = event;
  }

  public int getEvent() {
    return event;
  }
}
