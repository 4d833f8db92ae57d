/*
 * Empty interface in the meetings package; it declares no methods.
 */
package io.summa.coligo.grid.meetings;

public interface MeetingsListener {}
