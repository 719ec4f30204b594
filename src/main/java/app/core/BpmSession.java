package app.core;

/**
 * The session that BpmSessionFactory creates.
 */
public class BpmSession {
}
