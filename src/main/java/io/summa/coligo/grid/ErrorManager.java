/*
 * Builds GridError objects through ErrorBuilder, using the Context given at construction. It works
 * either from a server envelope or from an existing error, keeping that error's type and code and
 * replacing only its message.
 */
package io.summa.coligo.grid;

import android.content.Context;

import androidx.annotation.NonNull;

import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.phoenix.Envelope;

public class ErrorManager {

    public final String TAG = this.getClass().getSimpleName();

    private Context context;

    ErrorManager(@NonNull Context context) {
        this.context = context;
    }

    public GridError prepareGridError(@NonNull Envelope envelope) {
        return ErrorBuilder.transform(envelope, context);
    }

    public GridError prepareGridError(@NonNull GridError error) {
        String errorMessage = ErrorBuilder.extractErrorCodeMessage(error.getErrorMessage(),
                error.getErrorCode(), context);
        return new GridError(error.getErrorType(), error.getErrorCode(), errorMessage);
    }
}
