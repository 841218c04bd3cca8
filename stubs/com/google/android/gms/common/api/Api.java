// A small stand-in for Google Play services' Api, written for this project; it is not the real library.
// It only names a service for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
