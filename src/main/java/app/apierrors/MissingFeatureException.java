/*
 * UnsupportedOperationException whose message is "Missing " followed by String.valueOf of the
 * feature, so a null feature would read "Missing null".
 */
package app.apierrors;

import androidx.annotation.RecentlyNonNull;

import services.RequiredFeature;

public final class MissingFeatureException extends UnsupportedOperationException {
    private final RequiredFeature feature;

    public MissingFeatureException(@RecentlyNonNull RequiredFeature feature) {
        this.feature = feature;
    }

    @Override
    @RecentlyNonNull
    public String getMessage() {
        String s1 = String.valueOf(feature);
        int l = s1.length();
        StringBuilder sb = new StringBuilder(l + 8);
        sb.append("Missing ");
        sb.append(s1);
        return sb.toString();
    }
}
