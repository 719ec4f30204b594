package app.core;

/**
 * A result of a Wearable API call (ViewContracts.SessionResult extends it).
 */
public interface ApiResult {
}
