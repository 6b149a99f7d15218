/*
 * Maps a requested link to itself only when it is https on service-portal.example, with no user
 * info and port 443 or none; otherwise it returns HOME.
 */
package in.tvk.sankarankovil;

import java.net.URI;

final class DestinationPolicy {
    static final String HOME = "https://service-portal.example/";

    static String validate(String value) {
        if (value == null) return HOME;
        try {
            // Malformed syntax throws here and falls through to HOME.
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                !"service-portal.example".equalsIgnoreCase(uri.getHost()) ||
                uri.getUserInfo() != null ||
                (uri.getPort() != -1 && uri.getPort() != 443)) return HOME;
            return value;
        } catch (IllegalArgumentException ignored) {
            return HOME;
        }
    }
}
