// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (AdMob). Not the real library.
// Answers: only the type; the AdMob stand-in is never initialised, so none is ever returned.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
