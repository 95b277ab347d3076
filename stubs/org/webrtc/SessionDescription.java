/* Stand-in for the WebRTC Android library (org.webrtc): an offer or answer with its SDP text.
   Only the two fields are stored, so a POJO mapper writes {type, description}. */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        /**
         * This stub lacks the library's fromCanonicalForm.
         */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
