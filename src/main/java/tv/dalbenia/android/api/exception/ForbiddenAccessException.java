/*
 * ApiException subtype with only the default constructor and no added state.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

@SuppressWarnings("serial")
public class ForbiddenAccessException extends ApiException {
}
