/*
 * Broad category carried by every GridError; the envelope-based transforms in ErrorBuilder always
 * assign SERVER_ERROR.
 */
package io.summa.coligo.grid.error;

public enum ErrorType {
	SERVER_ERROR,
	CLIENT_ERROR,
	CHANNEL_ERROR,
	SOCKET_ERROR
}
