package com.selbetia.toolkit.network;

/**
 * Status and body of one HTTP exchange. A request that gets no answer carries CONNECTION_ERROR and
 * a null body.
 */
public class iM3HttpResponse {

    public enum iM3HttpStatus {
        OK(200),
        CREATED(201),
        FOUND(302),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        FORBIDDEN(403),
        CONNECTION_ERROR(0),
        UNKNOWN(-1);

        private final int mCode;

        iM3HttpStatus(int code) {
            mCode = code;
        }

        /** The status code, or 0 and -1 for CONNECTION_ERROR and UNKNOWN. */
        public int getCode() {
            return mCode;
        }

        /** Codes with no constant of their own map to UNKNOWN. */
        public static iM3HttpStatus getByCode(int code) {
            for (iM3HttpStatus status : values()) {
                if (status.mCode == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    private final iM3HttpStatus mStatusCode;
    private final String mBody;

    iM3HttpResponse(iM3HttpStatus statusCode, String body) {
        mStatusCode = statusCode;
        mBody = body;
    }

    public iM3HttpStatus getStatusCode() {
        return mStatusCode;
    }

    public String getBody() {
        return mBody;
    }
}
