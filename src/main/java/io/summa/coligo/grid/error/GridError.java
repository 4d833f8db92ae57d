package io.summa.coligo.grid.error;

/**
 * Grid error container class.
 */
public class GridError extends Throwable {

    private ErrorType mErrorType;
    private String mErrorCode;
    private String mErrorMessage;

    /**
     * Constructor.
     *
     * @param errorType    type of the error
     * @param errorCode    code of the error
     * @param errorMessage message of the error
     */
    public GridError(ErrorType errorType, String errorCode, String errorMessage) {
        // Passing the message to Throwable makes getMessage() match getErrorMessage() at
        // construction; setErrorMessage later changes only the field, not getMessage().
        super(errorMessage);

        this.mErrorType = errorType;
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }

    /**
     * Returns error type.
     *
     * @return error type
     */
    public ErrorType getErrorType() {
        return mErrorType;
    }

    /**
     * Sets error type.
     *
     * @param errorType type of the error
     */
    public void setErrorType(ErrorType errorType) {
        this.mErrorType = errorType;
    }

    /**
     * Returns error code.
     *
     * @return error code
     */
    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * Sets error code.
     *
     * @param errorCode code of the error
     */
    public void setErrorCode(String errorCode) {
        this.mErrorCode = errorCode;
    }

    /**
     * Returns error message.
     *
     * @return error message
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Sets error message.
     *
     * @param errorMessage message of the error
     */
    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        String errorType;
        // mErrorType must be non-null here, because a switch on a null enum throws
        // NullPointerException.
        switch (mErrorType) {
            case SERVER_ERROR:
                errorType = "SERVER_ERROR";
                break;
            case CLIENT_ERROR:
                errorType = "CLIENT_ERROR";
                break;
            case CHANNEL_ERROR:
                errorType = "CHANNEL_ERROR";
                break;
            case SOCKET_ERROR:
                errorType = "SOCKET_ERROR";
                break;
            // Any ErrorType constant without its own case prints as UNCOVERED_ERROR, so a new
            // constant needs a case to show its name.
            default:
                errorType = "UNCOVERED_ERROR";
                break;
        }

        // Gives three lines joined by the platform line separator; a null code or message prints
        // as "null".
        return "Error type: [ " + errorType + " ]," + System.lineSeparator()
                + "Error code: [ " + mErrorCode + " ]," + System.lineSeparator()
                + "Error message: [ " + mErrorMessage + " ]";
    }
}
