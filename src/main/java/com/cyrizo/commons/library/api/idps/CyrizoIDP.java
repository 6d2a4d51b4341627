package com.cyrizo.commons.library.api.idps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;

import com.cyrizo.commons.library.api.results.BasicResult;
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.http.HttpDefaultClass;
import com.cyrizo.commons.library.models.User;
import com.cyrizo.commons.library.models.internal.Result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email and password identity provider that posts to "/authenticate". Every public constructor
 * chains into the private no-argument one, so the provider key is always "cyrizo".
 */
public class CyrizoIDP extends IDP {
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private boolean sendConfirmationEmail;

    private final static String AUTHENTICATE_ENDPOINT = "/authenticate";
    private static final String SEND_CONFIRMATION = "/sso/auth/sendConfirmEmail";
    private static final String RESET_PASSWORD_ENDPOINT = "/sso/auth/sendResetPasswordEmail";

    /**
     * Reads in the same order writeToParcel writes: provider (via super), first name, last name,
     * email, password, confirmation flag. Changing the order on one side without the other shifts every field.
     */
    private CyrizoIDP(Parcel in) {
        super(in);
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        password = in.readString();
        sendConfirmationEmail = in.readInt() != 0;
    }

    /**
     * Instantiation for Cyrizo simple IDP.
     *
     * @param email Your email, this is required.
     * @param password Your password, this is required.
     * @param firstName Your first name.
     * @param lastName Your last name.
     * @param sendConfirmationEmail If true, once a user has signed in, they will be sent a validation
     *                              email.
     */
    public CyrizoIDP(@NonNull final String email, @NonNull final String password,
                      final String firstName, final String lastName, final boolean sendConfirmationEmail) {
        // Chains through the four-argument constructor, so the confirmation flag is the only field
        // set here.
        this(email, password, firstName, lastName);
        this.sendConfirmationEmail = sendConfirmationEmail;
    }

    /**
     * Instantiation for Cyrizo simple IDP.
     * NOTE: When using this constructor, the first name and last name are not set.
     *
     * @param email Your email, this is required.
     * @param password Your password, this is required.
     */
    public CyrizoIDP(@NonNull final String email, @NonNull final String password) {
        // Runs first so the provider key is set before the credentials are assigned.
        this();
        this.email = email;
        this.password = password;
    }

    /**
     * Instantiation for Cyrizo simple IDP.
     * @param email Your email, this is required.
     * @param password Your password, this is required.
     * @param firstName Your first name.
     * @param lastName Your last name.
     */
    public CyrizoIDP(@NonNull final String email, @NonNull final String password,
                      final String firstName, final String lastName) {
        this(email, password);
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Every public constructor ends up here, so no instance can carry another provider key.
     */
    private CyrizoIDP() {
        super("cyrizo");
    }

    public String getEmail() {return this.email;}

    public boolean isSendConfirmationEmail() {
        return sendConfirmationEmail;
    }

    /**
     * Returns the authentication end point.
     *
     * @return {@code String}
     * @see IDP#getAuthenticationEndPoint()
     */
    @Override
    public String getAuthenticationEndPoint() {
        return AUTHENTICATE_ENDPOINT;
    }

    /**
     * Creates a JSON object with necessary email, password, first name, and last name.
     * NOTE: If first or last name are null, they will not be added. This is specifically
     * important for newer login methods where the user has only a username and password.
     *
     * @return {@code JSONObject} body
     * @see IDP#getBody()
     */
    @Override
    public JSONObject getBody() {
        JSONObject bodyObject = new JSONObject();
        try {
            // org.json removes the key when put is given a null value, so a null email or password
            // leaves that key out instead of sending JSON null.
            bodyObject.put("email", this.email);
        } catch (JSONException e) {
            // Do nothing.
        }
        try {
            bodyObject.put("password", this.password);
        } catch (JSONException e) {
            // Do nothing.
        }
        // Names are sent only as a pair. With firstName "Ana" and a null lastName, the body holds
        // only email and password.
        if (this.firstName != null && this.lastName != null) {
            try {
                bodyObject.put("firstName", this.firstName);
            } catch (JSONException e) {
                //Do nothing.
            }
            try {
                bodyObject.put("lastName", this.lastName);
            } catch (JSONException e) {
                //Do nothing.
            }
        }
        return bodyObject;
    }

    /**
     * ADVANCED:
     * Use this method to trigger an internal Cyrizo email to reset a user's password.
     * This method triggers a POST request sending an email to the user given as a parameter.
     * If the result returns successful, then you need to wait for the user to reset their password
     * using the email sent to their inbox.
     *
     * @param context the context
     * @param emailToResetPasswordFor the email to reset
     * @param callback the callback result
     * @param handler the handler
     * @return the result returned
     */
    public static BasicResult requestNewPassword(@NonNull final Context context, @NonNull final String emailToResetPasswordFor, @NonNull final BasicResultCallback callback, @NonNull final Handler handler) {
        // Each call creates its own single-thread executor and hands it to the BasicResult. The
        // result is returned at once, before the request has run.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, executorService);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote escapes and wraps the address, so a quote or backslash cannot
                // break the hand-built body; a"b is sent as "a\"b".
                String bodyForRequest = "{\"email\" : " + JSONObject.quote(emailToResetPasswordFor) + "}";
                try {
                    Result result = new HttpDefaultClass.Builder(context, false, RESET_PASSWORD_ENDPOINT)
                            .post(bodyForRequest).getResponse();
                    request.setResult(result);
                } catch (Exception e) {
                    // Non-Cyrizo exceptions are wrapped, so the failure path always receives a
                    // CyrizoException.
                    if (e instanceof CyrizoException)
                        request.setFailed((CyrizoException)e);
                    else
                        request.setFailed(new CyrizoException(e));
                }
            }
        });
        return request;
    }

    /**
     * ADVANCED:
     * Use this method to trigger an internal Cyrizo email to reset a user's password.
     * This method triggers a POST request sending an email to the user given as a parameter.
     * If the result returns successful, then you need to wait for the user to reset their password
     * using the email sent to their inbox.
     *
     * @param context the context
     * @param emailToResetPasswordFor the email to reset
     * @param callback the callback result
     * @return the result returned
     */
    public static BasicResult requestNewPassword(@NonNull final Context context, @NonNull final String emailToResetPasswordFor, @NonNull final BasicResultCallback callback) {
        // Uses the main looper, so the callback is delivered on the UI thread.
        return requestNewPassword(context, emailToResetPasswordFor, callback,  new Handler(Looper.getMainLooper()));
    }

    /**
     * Triggers a POST request that sends a confirmation email to the given address.
     *
     * @param context the context
     * @param emailToSendConfirmationTo the email to send the confirmation to
     * @param callback the callback result, may be null
     * @return the result returned
     */
    public static BasicResult sendConfirmationEmail(@NonNull final Context context, @NonNull final String emailToSendConfirmationTo, BasicResultCallback callback) {
        // There is no overload taking a Handler; results are always posted to the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, executorService);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                String bodyForRequest = "{\"email\" : " + JSONObject.quote(emailToSendConfirmationTo) + "}";
                try {
                    Result result = new HttpDefaultClass.Builder(context, false, SEND_CONFIRMATION)
                            .post(bodyForRequest).getResponse();
                    request.setResult(result);
                } catch (Exception e) {
                    if (e instanceof CyrizoException)
                        request.setFailed((CyrizoException)e);
                    else
                        request.setFailed(new CyrizoException(e));
                }
            }
        });
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(email);
        out.writeString(password);
        out.writeInt(sendConfirmationEmail ? 1 : 0);
    }

    /**
     * Required by Parcelable; createFromParcel goes through the private Parcel constructor above.
     */
    public static final Parcelable.Creator<CyrizoIDP> CREATOR = new Parcelable.Creator<CyrizoIDP>() {
        public CyrizoIDP createFromParcel(Parcel in) {
            return new CyrizoIDP(in);
        }

        public CyrizoIDP[] newArray(int size) {
            return new CyrizoIDP[size];
        }
    };

    @Override
    public void onAuthenticated(Context context, @NotNull User sdkUser) {
        // Only sends when the flag is set. A null callback is passed and the returned BasicResult
        // is dropped, so the outcome is not reported to the caller.
        if (this.sendConfirmationEmail) {
            sendConfirmationEmail(context, this.getEmail(), null);
        }
    }
}
