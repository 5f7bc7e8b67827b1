// Stand-in for Google Play services (the client library talks only to the Play services app of a phone, which no
// machine here has): only the members that this program calls.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        interface NoOptions extends NotRequiredOptions {
        }
    }
}
