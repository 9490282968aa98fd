/*
 * Carries an error code and a message; the code is stored as the enum constant's name and
 * converted back to the enum when read. The nested ErrorCodes enum maps each code to a string
 * resource and resolves that resource to text through a Context.
 */
package sedi.android.http_server_client.tansfer_objects;

import android.content.Context;

import ru.taxioptimal.driver.R;

public class ErrorResult {
    private String ErrorCode;
    private String Message;

    public ErrorResult() {
    }

    /**
     * Stores errorCode.name(), so errorCode must not be null.
     */
    public ErrorResult(ErrorCodes errorCode, String message) {
        ErrorCode = errorCode.name();
        Message = message;
    }

    public ErrorCodes getErrorCode() {
        // valueOf needs the stored string to match a constant name exactly, case included;
        // tryParseOrDefault is the lenient way to parse a name.
        return ErrorCodes.valueOf(ErrorCode);
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public enum ErrorCodes {
        Ok,
        IncorrectPhoneNumber,
        InvalidActivationKey,
        CheckPhone,
        CarNotFound,
        NeedFrontSideOfDocument,
        CarNumberIsEmpty,
        BadRequest,
        Other,
        Hide,
        ConnectedError;

        /**
         * Any unknown or null name returns Other after the stack trace is printed. For example,
         * "CarNotFound" gives CarNotFound, while "carnotfound" gives Other.
         */
        public static ErrorCodes tryParseOrDefault(String name) {
            ErrorCodes result = ErrorCodes.Other;

            try {
                result = ErrorCodes.valueOf(name);
            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Only six codes have their own text. Ok, CheckPhone, Other, Hide and ConnectedError all
         * fall through to the generic unknown-error string. code must not be null, because a
         * switch on a null enum throws.
         */
        public static int getMessageId(ErrorCodes code) {
            switch (code) {
                case CarNotFound:
                    return R.string.car_not_found;
                case CarNumberIsEmpty:
                    return R.string.empty_car_number;
                case NeedFrontSideOfDocument:
                    return R.string.need_front_document;
                case IncorrectPhoneNumber:
                    return R.string.IncorrerctPhoneNumber;
                case InvalidActivationKey:
                    return R.string.invalid_activation_key;
                case BadRequest:
                    return R.string.bad_request;
                default:
                    return R.string.unknown_exception;
            }
        }

        /**
         * Resolves the resource id from getMessageId using the given Context, so the text follows
         * that Context's locale.
         */
        public static String getMessage(Context context, ErrorCodes code) {
            String message = context.getString(getMessageId(code));
            return message;
        }
    }
}
