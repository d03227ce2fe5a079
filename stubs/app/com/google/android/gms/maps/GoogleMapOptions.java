// Stand-in for Google Maps' GoogleMapOptions (com.google.android.gms.maps): the callers set no
// option, so a map made with it starts as any other.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
