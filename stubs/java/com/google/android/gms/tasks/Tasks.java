// Stand-in for Play services' Tasks (Play services, not to be had here): already finished Tasks.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return finished(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return finished(null, e);
    }

    private static <TResult> Task<TResult> finished(TResult result, Exception e) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return e == null;
            }

            @Override
            public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
                if (e == null) {
                    return result;
                }
                if (exceptionType.isInstance(e)) {
                    throw exceptionType.cast(e);
                }
                // Play services throws RuntimeExecutionException here, wrapping the failure; this
                // stub uses IllegalStateException.
                throw new IllegalStateException(e);
            }
        };
    }
}
