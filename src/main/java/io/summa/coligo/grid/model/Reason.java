/*
 * Pairs a Reason.Event (BUSY, CANCELED or BYE) with a free-text phrase, both replaceable through
 * setters.
 */
package io.summa.coligo.grid.model;

public class Reason {

	private Event mEvent;
	private String mPhrase;
	
	public enum Event {

        BUSY,
        CANCELED,
        BYE;

        private Event() {
        }
    }

    public Reason(Event event) {
        mEvent = event;
        // The one-argument form sets an empty phrase rather than null, so getPhrase from this path
        // needs no null check.
        mPhrase = "";
    }

    public Reason(Event event, String phrase) {
        mEvent = event;
        mPhrase = phrase;
    }

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public void setPhrase(String phrase) {
        mPhrase = phrase;
    }
}
