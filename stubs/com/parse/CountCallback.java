// Stand-in for com.parse.CountCallback (Parse Android SDK). Not the real library.
// Called on the main thread with the number of matching objects, or with the error (count -1).
package com.parse;

public interface CountCallback {
    void done(int count, ParseException e);
}
