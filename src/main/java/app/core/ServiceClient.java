package app.core;

/**
 * A client that follows its activity's resume, pause and destroy.
 */
public interface ServiceClient {
    void onResume();

    void onPause();

    void destroy();
}
