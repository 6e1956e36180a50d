package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.responses.LoginResponse;

/**
 * Holds the user id and PIN for login. LoginCallback adds waiting states, beyond the plain
 * response, in which login can continue through the Session it is given.
 */
public final class SubmitLoginRequest extends RequestBase {

    /**
     * Handler interface for login callbacks
     */
    @SuppressWarnings("UnusedDeclaration")
    public interface LoginCallback extends ResponseCallback<LoginResponse> {

        /**
         * Called when PIN change is required.
         *
         * @param session The session used to continue the login process.
         */
        void onWaitForChangePIN(Session session);

        /**
         * Called when the user has not been activated.
         *
         * @param session The session used to continue the login process.
         */
        void onWaitForUserActivation(Session session);

        /**
         * Called when the user has not accepted terms and conditions.
         *
         * @param session The session used to continue the login process.
         */
        void onWaitForTerms(Session session);
    }

    private String userId;

    public String getUserID() {
        return userId;
    }

    public void setUserID(String text) {
        userId = text;
    }

    private String userPin;

    public String getUserPin() {
        return userPin;
    }

    public void setUserPin(String text) {
        userPin = text;
    }

    public SubmitLoginRequest() {

    }

    /**
     * The base fields come first, then the user id, then the PIN, matching writeToParcel. The PIN
     * is stored and sent as plain text.
     */
    public SubmitLoginRequest(Parcel in) {
        super(in);
        this.setUserID(in.readString());
        this.setUserPin(in.readString());
    }

    /**
     * No describeContents override here, so the one from RequestBase, which returns 0, is used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.getUserID());
        dest.writeString(this.getUserPin());
    }

    public static final Parcelable.Creator<SubmitLoginRequest> CREATOR = new Parcelable.Creator<SubmitLoginRequest>() {

        @Override
        public SubmitLoginRequest createFromParcel(Parcel in) {
            return new SubmitLoginRequest(in);
        }

        @Override
        public SubmitLoginRequest[] newArray(int size) {
            return new SubmitLoginRequest[size];
        }
    };
}
